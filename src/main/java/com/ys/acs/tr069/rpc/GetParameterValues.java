/*
 * Builds a GetParameterValues request for exactly one parameter name. The builder writes it as a
 * ParameterNames array with a single string child. Nothing is parsed into it.
 */
package com.ys.acs.tr069.rpc;

import com.ys.acs.tr069.MessageArgument;
import com.ys.acs.tr069.MessageBody;
import com.ys.acs.tr069.cwmp.ArgumentFactory;
import com.ys.acs.tr069.cwmp.CwmpMessage;

/**
 * @description GetParameterValues 请求 for one name; a name ending in '.' asks for the subtree
 */
public class GetParameterValues extends CwmpMessage {
  private static final long serialVersionUID = 1L;

  private final String parameterName;

  public GetParameterValues(String parameterName) {
    super("GetParameterValues");
    this.parameterName = parameterName;
  }

  @Override
  protected void configureBody(MessageBody bodyPart, ArgumentFactory argumentFactory) {
    // The arrayType count is fixed at 1 and matches the single string child added below. Writing
    // more names would need this count to change with them.
    MessageArgument names = bodyPart.addMessageArgument(argumentFactory.createMessageArgument("ParameterNames"))
        .setAttribute("soap-enc:arrayType", "xsd:string[1]");
    names.addMessageArgument(argumentFactory.createMessageArgument("string")).setValue(parameterName);
  }

  /**
   * Left empty because a request of this type is only sent, never read.
   */
  @Override
  protected void configureParse(MessageBody messageBody) {
  }
}
