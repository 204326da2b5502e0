/* Stand-in for the parameters of a request whose token is checked. */
package com.esri.arcgis.discovery.admin.security;

public class RequestParams
{
  private String referer;

  public void setReferer(String referer)
  {
    this.referer = referer;
  }
}
