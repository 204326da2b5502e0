/* Stand-in for the host's network utility. */
package com.esri.arcgis.discovery.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AGSIPUtil
{
  /** This machine's fully qualified name. */
  public static String getFQLocalHost() throws UnknownHostException
  {
    return InetAddress.getLocalHost().getCanonicalHostName();
  }
}
