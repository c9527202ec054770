/*
 * Outgoing reply that writes four body arguments in a fixed order: the command key, the apply
 * value as text, the action and the type. configureParse does nothing, so this class only sends.
 * Action and type stay "unknown" unless the four-argument constructor or the setters change them.
 */
package com.ys.acs.tr069.rpc;

import com.ys.acs.tr069.MessageBody;
import com.ys.acs.tr069.cwmp.ArgumentFactory;
import com.ys.acs.tr069.cwmp.CwmpMessage;

/**
 * @description TransferCompleteResponse 响应
 */
public class TransferCompleteResponse extends CwmpMessage {

  private static final long serialVersionUID = -5617584079717915222L;

  private String commandKey;
  private int apply;

  private String action = "unknown";
  private String type = "unknown";

  public TransferCompleteResponse() {
    super("TransferCompleteResponse");
  }

  public TransferCompleteResponse(String commandKey, int apply) {
    // Calling this() first sets the message name before the fields are assigned.
    this();
    this.commandKey = commandKey;
    this.apply = apply;
  }

  public TransferCompleteResponse(String commandKey, int apply, String action, String type) {
    this();
    this.commandKey = commandKey;
    this.apply = apply;
    this.action = action;
    this.type = type;
  }

  @Override
  protected void configureBody(MessageBody bodyPart, ArgumentFactory argumentFactory) {
    bodyPart.addMessageArgument(argumentFactory.createMessageArgument("CommandKey")).setValue(commandKey);
    // The int is written as decimal text, so an apply value of 1 is sent as "1".
    bodyPart.addMessageArgument(argumentFactory.createMessageArgument("Apply")).setValue(String.valueOf(apply));
    bodyPart.addMessageArgument(argumentFactory.createMessageArgument("Action")).setValue(action);
    bodyPart.addMessageArgument(argumentFactory.createMessageArgument("Type")).setValue(type);
  }

  @Override
  protected void configureParse(MessageBody messageBody) {
  }

  public String getCommandKey() {
    return commandKey;
  }

  public int getApply() {
    return apply;
  }

  public String getAction() {
    return action;
  }

  public String getType() {
    return type;
  }

  public void setCommandKey(String commandKey) {
    this.commandKey = commandKey;
  }

  public void setApply(int apply) {
    this.apply = apply;
  }

  public void setAction(String action) {
    this.action = action;
  }

  public void setType(String type) {
    this.type = type;
  }
}
