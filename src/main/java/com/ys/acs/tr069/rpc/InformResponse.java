/*
 * Builds the InformResponse that the ACS sends. Its only argument is MaxEnvelopes, fixed when the
 * object is built.
 */
package com.ys.acs.tr069.rpc;

import com.ys.acs.tr069.MessageBody;
import com.ys.acs.tr069.cwmp.ArgumentFactory;
import com.ys.acs.tr069.cwmp.CwmpMessage;

/**
 * @description InformResponse 响应
 */
public class InformResponse extends CwmpMessage {
  private static final long serialVersionUID = 1L;

  private final int maxEnvelopes;

  public InformResponse(int maxEnvelopes) {
    super("InformResponse");
    this.maxEnvelopes = maxEnvelopes;
  }

  @Override
  protected void configureBody(MessageBody bodyPart, ArgumentFactory argumentFactory) {
    // Written as decimal text, so 1 becomes "1".
    bodyPart.addMessageArgument(argumentFactory.createMessageArgument("MaxEnvelopes"))
        .setValue(String.valueOf(maxEnvelopes));
  }

  @Override
  protected void configureParse(MessageBody messageBody) {
  }
}
