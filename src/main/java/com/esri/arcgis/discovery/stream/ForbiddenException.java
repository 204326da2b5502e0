package com.esri.arcgis.discovery.stream;

/**
 * A request that its token, or the site, does not allow.
 */
public class ForbiddenException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * A checked exception, so every caller must handle the refusal.
   */
  public ForbiddenException(String message)
  {
    super(message);
  }
}
