/*
 * Reads a device's DownloadResponse, whose only content is the Status parsed by StatusResponse.
 */
package com.ys.acs.tr069.rpc;

/**
 * @description DownloadResponse 响应
 */
public class DownloadResponse extends StatusResponse {
  private static final long serialVersionUID = 1L;

  public DownloadResponse() {
    super("DownloadResponse");
  }
}
