/*
 * Builds the X_Yeastar_GetAlarm request. It has no arguments, so its body element is written empty
 * and nothing is parsed into it.
 */
package com.ys.acs.tr069.rpc;

import com.ys.acs.tr069.MessageBody;
import com.ys.acs.tr069.cwmp.ArgumentFactory;
import com.ys.acs.tr069.cwmp.CwmpMessage;

/**
 * @description X_Yeastar_GetAlarm 请求, it has no arguments
 */
public class X_Yeastar_GetAlarm extends CwmpMessage {
  private static final long serialVersionUID = 1L;

  public X_Yeastar_GetAlarm() {
    super("X_Yeastar_GetAlarm");
  }

  @Override
  protected void configureBody(MessageBody bodyPart, ArgumentFactory argumentFactory) {
  }

  @Override
  protected void configureParse(MessageBody messageBody) {
  }
}
