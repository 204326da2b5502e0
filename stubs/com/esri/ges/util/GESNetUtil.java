/* Stand-in for the host's URL utility. */
package com.esri.ges.util;

import java.net.URI;

public class GESNetUtil
{
  /** True when both URLs name the same host, ignoring case; false when either has none. */
  public static boolean haveSameHost(String url, String otherUrl)
  {
    try
    {
      String host = URI.create(url).getHost();
      return host != null && host.equalsIgnoreCase(URI.create(otherUrl).getHost());
    }
    catch( IllegalArgumentException e )
    {
      return false;
    }
  }
}
