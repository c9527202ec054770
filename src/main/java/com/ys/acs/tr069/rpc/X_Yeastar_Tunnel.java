/*
 * Builds the X_Yeastar_Tunnel request. Its arguments are copied from the TunnelStruct given to
 * setTunnel.
 */
package com.ys.acs.tr069.rpc;

import com.ys.acs.tr069.struct.TunnelStruct;
import com.ys.acs.tr069.MessageBody;
import com.ys.acs.tr069.cwmp.ArgumentFactory;
import com.ys.acs.tr069.cwmp.CwmpMessage;

/**
 * @description X_Yeastar_Tunnel 请求: the TunnelStruct's fields as arguments
 */
public class X_Yeastar_Tunnel extends CwmpMessage {
  private static final long serialVersionUID = 1L;

  private TunnelStruct tunnel;

  public X_Yeastar_Tunnel() {
    super("X_Yeastar_Tunnel");
  }

  /**
   * Must be called before the message is built; with no tunnel set, configureBody throws
   * NullPointerException.
   */
  public void setTunnel(TunnelStruct tunnel) {
    this.tunnel = tunnel;
  }

  @Override
  protected void configureBody(MessageBody bodyPart, ArgumentFactory argumentFactory) {
    // The arguments are written in this order. The port and duration fields pass through
    // String.valueOf. A null string field gives an empty element.
    String[][] args = {{"User", tunnel.getUser()}, {"Password", tunnel.getPassword()},
        {"RemoteIP", tunnel.getRemoteIP()}, {"RemotePort", String.valueOf(tunnel.getRemotePort())},
        {"BindPort", String.valueOf(tunnel.getBindPort())}, {"Duration", String.valueOf(tunnel.getDuration())},
        {"Device_n2n_ip", tunnel.getDevice_n2n_ip()}};
    for (String[] arg : args) {
      bodyPart.addMessageArgument(argumentFactory.createMessageArgument(arg[0])).setValue(arg[1]);
    }
  }

  @Override
  protected void configureParse(MessageBody messageBody) {
  }
}
