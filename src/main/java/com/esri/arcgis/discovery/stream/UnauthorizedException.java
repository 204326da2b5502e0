package com.esri.arcgis.discovery.stream;

/**
 * A request without a valid token for the service.
 */
public class UnauthorizedException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * A checked exception, so callers must handle the missing token.
   */
  public UnauthorizedException(String message)
  {
    super(message);
  }
}
