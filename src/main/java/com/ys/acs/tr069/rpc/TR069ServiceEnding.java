package com.ys.acs.tr069.rpc;

import com.ys.acs.tr069.Message;

/**
 * Marks the end of a session's request queue; it is never sent to the device.
 */
public class TR069ServiceEnding extends Message {
  private static final long serialVersionUID = 1L;

  public TR069ServiceEnding() {
    super("TR069ServiceEnding");
  }
}
