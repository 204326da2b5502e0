/* Stand-in for the host's error for a token it does not know. */
package com.esri.arcgis.discovery.admin.security;

public class InvalidTokenException extends AGSSecurityException
{
  private static final long serialVersionUID = 1L;

  public InvalidTokenException(String message)
  {
    super(message);
  }
}
