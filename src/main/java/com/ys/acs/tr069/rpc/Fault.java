/*
 * Carries a CWMP fault in both directions. For sending, the two-argument constructor sets code and
 * string, and the builder places them in a cwmp:Fault inside a SOAP Fault's detail. For reading,
 * the parser hands over the detail's Fault element, and configureParse copies its code, string and
 * each per-parameter fault. A device fault without a detail element leaves all three empty,
 * because the parser then skips configureParse.
 */
package com.ys.acs.tr069.rpc;

import com.ys.acs.tr069.MessageArgument;
import com.ys.acs.tr069.cwmp.SetParameterValuesFault;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import com.ys.acs.tr069.MessageBody;
import com.ys.acs.tr069.cwmp.ArgumentFactory;
import com.ys.acs.tr069.cwmp.CwmpMessage;

/**
 * @description CWMP Fault: sent by the ACS (e.g. 8003), or read from a device's SOAP Fault with
 * the SetParameterValuesFault entries of its detail
 */
public class Fault extends CwmpMessage {
  private static final long serialVersionUID = 1L;

  private String faultCode;
  private String faultString;
  private final List<SetParameterValuesFault> detailFault = new ArrayList<>();

  public Fault() {
    super("Fault");
  }

  /**
   * Used when the ACS itself replies with a fault; the detail list stays empty.
   */
  public Fault(String faultCode, String faultString) {
    this();
    this.faultCode = faultCode;
    this.faultString = faultString;
  }

  @Override
  protected void configureBody(MessageBody bodyPart, ArgumentFactory argumentFactory) {
    // FaultCode is written before FaultString; a null value becomes an empty element.
    bodyPart.addMessageArgument(argumentFactory.createMessageArgument("FaultCode")).setValue(faultCode);
    bodyPart.addMessageArgument(argumentFactory.createMessageArgument("FaultString")).setValue(faultString);
  }

  @Override
  protected void configureParse(MessageBody messageBody) {
    // Children with other names are ignored. If a name repeats, the last FaultCode or FaultString
    // wins.
    Iterator<MessageArgument> args = messageBody.childIterator();
    while (args.hasNext()) {
      MessageArgument arg = args.next();
      if ("FaultCode".equals(arg.getName())) {
        faultCode = arg.getValue();
      } else if ("FaultString".equals(arg.getName())) {
        faultString = arg.getValue();
      } else if ("SetParameterValuesFault".equals(arg.getName())) {
        // Each SetParameterValuesFault element must hold ParameterName, FaultCode and FaultString
        // children; if one is absent, getChild returns null and this line throws
        // NullPointerException.
        detailFault.add(new SetParameterValuesFault(arg.getChild("ParameterName").getValue(),
            arg.getChild("FaultCode").getValue(), arg.getChild("FaultString").getValue()));
      }
    }
  }

  public String getFaultCode() {
    return faultCode;
  }

  public String getFaultString() {
    return faultString;
  }

  /**
   * Returns the field's own list in parse order, not a copy.
   */
  public List<SetParameterValuesFault> getDetailFault() {
    return detailFault;
  }
}
