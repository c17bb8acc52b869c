/*
 * Passes every Result call through to the wrapped result, except getOutputStream. That method
 * hands back a ByteCounterOutputStream so the caller can ask afterwards how many bytes were
 * written. The count is only available once getOutputStream has been called.
 */
package com.alvator.report2.engine;

import com.alvator.arch.MimeType;
import com.alvator.report2.util.ByteCounterOutputStream;

import java.io.IOException;
import java.io.OutputStream;

public class ResultWrapper implements Result {
  public final Result result;
  private ByteCounterOutputStream m_OutputStream;
  
  public ResultWrapper(Result result) {
    this.result = result;
  }
  
  @Override
  public String getFeature(String feature) {
    return result.getFeature(feature);
  }

  @Override
  public MimeType getMimeType() {
    return result.getMimeType();
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    OutputStream origOut = result.getOutputStream();
    // A stream that already counts bytes is reused rather than wrapped again, so no second
    // counting layer is nested around it.
    if (origOut instanceof ByteCounterOutputStream) {
      m_OutputStream = (ByteCounterOutputStream)origOut;
    } else {
      m_OutputStream = new ByteCounterOutputStream(origOut);
    }
    return m_OutputStream;
  }

  @Override
  public void progress(int percent, String detail) {
    result.progress(percent, detail);
  }

  @Override
  public void setFeature(String feature, String value) {
    result.setFeature(feature, value);
  }

  @Override
  public void setResult(Object result) {
    this.result.setResult(result);
  }
  
  public boolean hasByteCount() {
    return (m_OutputStream != null);
  }
  
  /**
   * Call hasByteCount first, because m_OutputStream is still null until getOutputStream has run.
   */
  public long getByteCount() {
    return m_OutputStream.getByteCount();
  }  
}
