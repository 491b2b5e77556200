package com.talveren.marketing.exception;

import org.json.JSONException;

/**
 * Thrown when the marketing server's response can't be read.
 */
public class GreeMarketingApiException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * Wraps the JSON error.
   *
   * @param cause the cause
   */
  public GreeMarketingApiException(JSONException cause)
  {
    super(cause);
  }
}
