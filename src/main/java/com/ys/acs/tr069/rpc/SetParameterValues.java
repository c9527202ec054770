/*
 * Builds a SetParameterValues request from pairs added before the builder runs. They are written
 * as one ParameterList array, followed by an empty ParameterKey.
 */
package com.ys.acs.tr069.rpc;

import com.ys.acs.tr069.MessageArgument;
import com.ys.acs.tr069.struct.ParameterValueStruct;

import java.util.ArrayList;
import java.util.List;
import com.ys.acs.tr069.MessageBody;
import com.ys.acs.tr069.cwmp.ArgumentFactory;
import com.ys.acs.tr069.cwmp.CwmpMessage;

/**
 * @description SetParameterValues 请求, values written as xsd:string
 */
public class SetParameterValues extends CwmpMessage {
  private static final long serialVersionUID = 1L;

  /**
   * Insertion order is kept and becomes the element order.
   */
  private final List<ParameterValueStruct> parameterValueStructs = new ArrayList<>();

  public SetParameterValues() {
    super("SetParameterValues");
  }

  public void addParameterValueStruct(ParameterValueStruct struct) {
    parameterValueStructs.add(struct);
  }

  @Override
  protected void configureBody(MessageBody bodyPart, ArgumentFactory argumentFactory) {
    // The count is taken at write time, so two added pairs give "cwmp:ParameterValueStruct[2]";
    // pairs added after building are not in this message.
    MessageArgument list = bodyPart.addMessageArgument(argumentFactory.createMessageArgument("ParameterList"))
        .setAttribute("soap-enc:arrayType", "cwmp:ParameterValueStruct[" + parameterValueStructs.size() + "]");
    for (ParameterValueStruct pvs : parameterValueStructs) {
      MessageArgument struct = list.addMessageArgument(argumentFactory.createMessageArgument("ParameterValueStruct"));
      struct.addMessageArgument(argumentFactory.createMessageArgument("Name")).setValue(pvs.getName());
      // setAttribute returns the Value element itself, so setValue applies to it. Every value is
      // typed xsd:string whatever it holds, and a null value leaves the element empty.
      struct.addMessageArgument(argumentFactory.createMessageArgument("Value"))
          .setAttribute("xsi:type", "xsd:string").setValue(pvs.getValue());
    }
    // ParameterKey is always empty and follows the list.
    bodyPart.addMessageArgument(argumentFactory.createMessageArgument("ParameterKey")).setValue("");
  }

  @Override
  protected void configureParse(MessageBody messageBody) {
  }
}
