/*
 * Reads a device's UploadResponse; it holds only the Status from StatusResponse.
 */
package com.ys.acs.tr069.rpc;

/**
 * @description UploadResponse 响应
 */
public class UploadResponse extends StatusResponse {
  private static final long serialVersionUID = 1L;

  public UploadResponse() {
    super("UploadResponse");
  }
}
