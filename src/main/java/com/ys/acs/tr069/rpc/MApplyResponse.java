/*
 * Reads a device's MApplyResponse or writes one with an empty body. Neither direction carries any
 * arguments.
 */
package com.ys.acs.tr069.rpc;

import com.ys.acs.tr069.MessageBody;
import com.ys.acs.tr069.cwmp.ArgumentFactory;
import com.ys.acs.tr069.cwmp.CwmpMessage;

/**
 * @description MApplyResponse 响应
 */
public class MApplyResponse extends CwmpMessage {
  private static final long serialVersionUID = 1L;

  public MApplyResponse() {
    super("MApplyResponse");
  }

  @Override
  protected void configureBody(MessageBody bodyPart, ArgumentFactory argumentFactory) {
  }

  @Override
  protected void configureParse(MessageBody messageBody) {
  }
}
