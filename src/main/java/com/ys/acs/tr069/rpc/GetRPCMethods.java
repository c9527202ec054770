/*
 * Carries a device's GetRPCMethods request, which has no arguments, so both hooks are empty. The
 * parser creates it by name through its no-argument constructor.
 */
package com.ys.acs.tr069.rpc;

import com.ys.acs.tr069.MessageBody;
import com.ys.acs.tr069.cwmp.ArgumentFactory;
import com.ys.acs.tr069.cwmp.CwmpMessage;

/**
 * @description GetRPCMethods 请求 (from the device; it has no arguments)
 */
public class GetRPCMethods extends CwmpMessage {
  private static final long serialVersionUID = 1L;

  public GetRPCMethods() {
    super("GetRPCMethods");
  }

  @Override
  protected void configureBody(MessageBody bodyPart, ArgumentFactory argumentFactory) {
  }

  @Override
  protected void configureParse(MessageBody messageBody) {
  }
}
