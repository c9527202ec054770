/*
 * Reads a device's X_Yeastar_TunnelResponse: the Status that StatusResponse parses, plus an
 * optional Description.
 */
package com.ys.acs.tr069.rpc;

import com.ys.acs.tr069.MessageArgument;
import com.ys.acs.tr069.MessageBody;

/**
 * @description X_Yeastar_TunnelResponse 响应: Status 0 when the tunnel is up, and a Description
 */
public class X_Yeastar_TunnelResponse extends StatusResponse {
  private static final long serialVersionUID = 1L;

  private String description;

  public X_Yeastar_TunnelResponse() {
    super("X_Yeastar_TunnelResponse");
  }

  @Override
  protected void configureParse(MessageBody messageBody) {
    // Status is parsed first and is required. Description gives null when it is absent.
    super.configureParse(messageBody);
    MessageArgument desc = messageBody.getChild("Description");
    description = desc == null ? null : desc.getValue();
  }

  public String getDescription() {
    return description;
  }
}
