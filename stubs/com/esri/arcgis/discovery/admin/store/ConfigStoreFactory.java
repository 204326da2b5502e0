/* Stand-in for the host's config store factory: the site folder is the system property site.dir. */
package com.esri.arcgis.discovery.admin.store;

import java.io.File;

public class ConfigStoreFactory
{
  public static ConfigStore getConfigStore()
  {
    return new ConfigStore(new File(System.getProperty("site.dir", "stubs/site")));
  }
}
