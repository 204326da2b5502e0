/*
 * Plain stand-in for the host's administrator token generator: a fresh random token, which the
 * site's own admin API accepts (the stand-in site checks no administrator tokens).
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.util.UUID;

public class AdminTokenUtil
{
  public static String generateAdminToken(ConfigStore configStore)
  {
    return UUID.randomUUID().toString();
  }

  public static String generateAdminToken(ConfigStore configStore, String referer)
  {
    return generateAdminToken(configStore);
  }
}
