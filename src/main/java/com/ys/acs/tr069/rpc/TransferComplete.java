/*
 * Reads a device's TransferComplete. The device's task id comes back as CommandKey, along with an
 * optional fault and an optional checksum. A field that the message lacks stays null.
 */
package com.ys.acs.tr069.rpc;

import com.ys.acs.tr069.MessageArgument;
import com.ys.acs.tr069.MessageBody;
import com.ys.acs.tr069.cwmp.ArgumentFactory;
import com.ys.acs.tr069.cwmp.CwmpMessage;

/**
 * @description TransferComplete 请求: the task id as CommandKey, the FaultStruct and the MD5Sum of
 * the transferred file
 */
public class TransferComplete extends CwmpMessage {
  private static final long serialVersionUID = 1L;

  private String commandKey;
  private String faultCode;
  private String faultString;
  private String md5sum;

  public TransferComplete() {
    super("TransferComplete");
  }

  @Override
  protected void configureBody(MessageBody bodyPart, ArgumentFactory argumentFactory) {
  }

  @Override
  protected void configureParse(MessageBody messageBody) {
    // CommandKey is required; if it is absent, this throws NullPointerException.
    commandKey = messageBody.getChild("CommandKey").getValue();
    MessageArgument fault = messageBody.getChild("FaultStruct");
    // FaultStruct is optional, so faultCode and faultString stay null without it. When it is
    // present, both of its children are required.
    if (fault != null) {
      faultCode = fault.getChild("FaultCode").getValue();
      faultString = fault.getChild("FaultString").getValue();
    }
    // MD5Sum is optional and gives null when it is absent.
    MessageArgument md5 = messageBody.getChild("MD5Sum");
    md5sum = md5 == null ? null : md5.getValue();
  }

  public String getCommandKey() {
    return commandKey;
  }

  public String getFaultCode() {
    return faultCode;
  }

  public String getFaultString() {
    return faultString;
  }

  public String getMd5sum() {
    return md5sum;
  }
}
