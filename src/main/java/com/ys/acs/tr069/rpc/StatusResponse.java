package com.ys.acs.tr069.rpc;

import com.ys.acs.tr069.MessageBody;
import com.ys.acs.tr069.cwmp.ArgumentFactory;
import com.ys.acs.tr069.cwmp.CwmpMessage;

/**
 * A device's answer that carries a Status, e.g. 1 for a transfer that it will report later.
 */
public abstract class StatusResponse extends CwmpMessage {
  private static final long serialVersionUID = 1L;

  private int status;

  public StatusResponse(String name) {
    super(name);
  }

  @Override
  protected void configureBody(MessageBody bodyPart, ArgumentFactory argumentFactory) {
  }

  @Override
  protected void configureParse(MessageBody messageBody) {
    status = Integer.parseInt(messageBody.getChild("Status").getValue().trim());
  }

  public int getStatus() {
    return status;
  }
}
