/*
 * Builds the Upload request that the ACS sends, filled through Lombok setters. Note that the
 * setter here is setUsername, not Download's setUserName. Nothing is parsed into it.
 */
package com.ys.acs.tr069.rpc;

import com.ys.acs.tr069.MessageBody;
import com.ys.acs.tr069.cwmp.ArgumentFactory;
import com.ys.acs.tr069.cwmp.CwmpMessage;

import lombok.Setter;

/**
 * @description Upload 请求, written with TR-069's Upload arguments
 */
@Setter
public class Upload extends CwmpMessage {
  private static final long serialVersionUID = 1L;

  private String commandKey;
  private String fileType;
  private String url;
  private String username;
  private String password;
  private int delaySeconds;

  public Upload() {
    super("Upload");
  }

  @Override
  protected void configureBody(MessageBody bodyPart, ArgumentFactory argumentFactory) {
    // Six arguments are written in this order. A null field gives an empty element, and an unset
    // delaySeconds is written as "0".
    String[][] args = {{"CommandKey", commandKey}, {"FileType", fileType}, {"URL", url},
        {"Username", username}, {"Password", password}, {"DelaySeconds", String.valueOf(delaySeconds)}};
    for (String[] arg : args) {
      bodyPart.addMessageArgument(argumentFactory.createMessageArgument(arg[0])).setValue(arg[1]);
    }
  }

  @Override
  protected void configureParse(MessageBody messageBody) {
  }
}
