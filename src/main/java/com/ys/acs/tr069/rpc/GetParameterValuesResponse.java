/*
 * Reads a device's GetParameterValuesResponse into name and value pairs, kept in the order of the
 * ParameterList children.
 */
package com.ys.acs.tr069.rpc;

import com.ys.acs.tr069.MessageArgument;
import com.ys.acs.tr069.struct.ParameterValueStruct;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import com.ys.acs.tr069.MessageBody;
import com.ys.acs.tr069.cwmp.ArgumentFactory;
import com.ys.acs.tr069.cwmp.CwmpMessage;

/**
 * @description GetParameterValuesResponse 响应
 */
public class GetParameterValuesResponse extends CwmpMessage {
  private static final long serialVersionUID = 1L;

  private final List<ParameterValueStruct> parameterValueStructs = new ArrayList<>();

  public GetParameterValuesResponse() {
    super("GetParameterValuesResponse");
  }

  @Override
  protected void configureBody(MessageBody bodyPart, ArgumentFactory argumentFactory) {
  }

  @Override
  protected void configureParse(MessageBody messageBody) {
    // ParameterList is required; if it is absent, getChild returns null and the call throws
    // NullPointerException.
    Iterator<MessageArgument> params = messageBody.getChild("ParameterList").childIterator();
    while (params.hasNext()) {
      MessageArgument param = params.next();
      // Value may be missing, giving a pair such as ("Device.X", null). Name is required, or the
      // next line throws.
      MessageArgument value = param.getChild("Value");
      parameterValueStructs.add(
          new ParameterValueStruct(param.getChild("Name").getValue(), value == null ? null : value.getValue()));
    }
  }

  public List<ParameterValueStruct> getParameterValueStructs() {
    return parameterValueStructs;
  }
}
