/*
 * Answers a device's GetRPCMethods with a fixed method list. Both the list's order and its length
 * come from METHODS.
 */
package com.ys.acs.tr069.rpc;

import com.ys.acs.tr069.MessageArgument;
import com.ys.acs.tr069.MessageBody;
import com.ys.acs.tr069.cwmp.ArgumentFactory;
import com.ys.acs.tr069.cwmp.CwmpMessage;

/**
 * @description GetRPCMethodsResponse 响应: the methods that this ACS answers
 */
public class GetRPCMethodsResponse extends CwmpMessage {
  private static final long serialVersionUID = 1L;

  private static final String[] METHODS = {"Inform", "GetRPCMethods", "TransferComplete", "MApply"};

  public GetRPCMethodsResponse() {
    super("GetRPCMethodsResponse");
  }

  @Override
  protected void configureBody(MessageBody bodyPart, ArgumentFactory argumentFactory) {
    // The count comes from METHODS, so its four names give "xsd:string[4]", and adding a name
    // updates the count with it.
    MessageArgument list = bodyPart.addMessageArgument(argumentFactory.createMessageArgument("MethodList"))
        .setAttribute("soap-enc:arrayType", "xsd:string[" + METHODS.length + "]");
    for (String method : METHODS) {
      list.addMessageArgument(argumentFactory.createMessageArgument("string")).setValue(method);
    }
  }

  @Override
  protected void configureParse(MessageBody messageBody) {
  }
}
