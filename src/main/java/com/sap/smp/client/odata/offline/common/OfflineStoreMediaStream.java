package com.sap.smp.client.odata.offline.common;

import com.sap.smp.client.odata.offline.lodata.Response;
import com.sap.smp.client.odata.offline.lodata.StreamResult;

import java.io.IOException;
import java.io.InputStream;

/**
 * A media resource read from the offline store. It owns the engine response it is read from and
 * releases it when it is closed.
 */
public class OfflineStoreMediaStream extends InputStream {
  private final Response response;
  private final StreamResult streamResult;
  private final InputStream in;

  public OfflineStoreMediaStream(Response response) {
    this.response = response;
    this.streamResult = response.getStreamResult();
    this.in = streamResult.getInputStream();
  }

  public String getContentType() {
    return streamResult.getContentType();
  }

  public String getContentLength() {
    return String.valueOf(streamResult.getContentLength());
  }

  @Override
  public int read() throws IOException {
    return in.read();
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    return in.read(buffer, offset, length);
  }

  @Override
  public void close() throws IOException {
    try {
      in.close();
    } finally {
      response.close();
    }
  }
}
