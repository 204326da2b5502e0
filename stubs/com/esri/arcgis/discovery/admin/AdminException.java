/* Stand-in for the host's administration error. */
package com.esri.arcgis.discovery.admin;

public class AdminException extends Exception
{
  private static final long serialVersionUID = 1L;

  public AdminException(String message)
  {
    super(message);
  }
}
