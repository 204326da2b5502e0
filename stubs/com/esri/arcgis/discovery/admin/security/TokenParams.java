/* Stand-in for what the host knows of a valid token: its expiry (epoch ms) and service info. */
package com.esri.arcgis.discovery.admin.security;

public class TokenParams
{
  private final String expires;
  private final String info;

  TokenParams(String expires, String info)
  {
    this.expires = expires;
    this.info = info;
  }

  public String getExpires()
  {
    return expires;
  }

  public String getInfo()
  {
    return info;
  }
}
