/* Stand-in for the host's security manager. */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;

public class SecurityManager
{
  public SecurityConfig getSecurityConfig() throws AdminException
  {
    return new SecurityConfig(ConfigStoreFactory.getConfigStore().read("site.json").path("security"));
  }
}
