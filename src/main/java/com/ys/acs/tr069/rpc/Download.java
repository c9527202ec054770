/*
 * Builds the Download request that the ACS sends. Lombok setters fill the fields before the SOAP
 * builder calls configureBody. Nothing is parsed into it.
 */
package com.ys.acs.tr069.rpc;

import com.ys.acs.tr069.MessageBody;
import com.ys.acs.tr069.cwmp.ArgumentFactory;
import com.ys.acs.tr069.cwmp.CwmpMessage;

import lombok.Setter;

/**
 * @description Download 请求, written with TR-069's Download arguments
 */
@Setter
public class Download extends CwmpMessage {
  private static final long serialVersionUID = 1L;

  private String commandKey;
  private String fileType;
  private String url;
  private String userName;
  private String password;
  private int delaySeconds;

  public Download() {
    super("Download");
  }

  @Override
  protected void configureBody(MessageBody bodyPart, ArgumentFactory argumentFactory) {
    // The arguments are written in this order. FileSize is fixed at "0", and TargetFileName,
    // SuccessURL and FailureURL are empty. A field left null gives an empty element, because the
    // builder adds no text for a null value.
    String[][] args = {{"CommandKey", commandKey}, {"FileType", fileType}, {"URL", url},
        {"Username", userName}, {"Password", password}, {"FileSize", "0"}, {"TargetFileName", ""},
        {"DelaySeconds", String.valueOf(delaySeconds)}, {"SuccessURL", ""}, {"FailureURL", ""}};
    for (String[] arg : args) {
      bodyPart.addMessageArgument(argumentFactory.createMessageArgument(arg[0])).setValue(arg[1]);
    }
  }

  @Override
  protected void configureParse(MessageBody messageBody) {
  }
}
