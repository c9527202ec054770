/*
 * Reads a device's SetParameterValuesResponse, which carries only the Status read by
 * StatusResponse.
 */
package com.ys.acs.tr069.rpc;

/**
 * @description SetParameterValuesResponse 响应
 */
public class SetParameterValuesResponse extends StatusResponse {
  private static final long serialVersionUID = 1L;

  public SetParameterValuesResponse() {
    super("SetParameterValuesResponse");
  }
}
