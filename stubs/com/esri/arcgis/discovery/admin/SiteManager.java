/*
 * Stand-in for the host's site manager: hands out the managers of the site, each reading the site
 * folder (see ConfigStore).
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.security.PermissionManager;
import com.esri.arcgis.discovery.admin.security.SecurityManager;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;

import java.io.UncheckedIOException;

public class SiteManager
{
  private static final SiteManager INSTANCE = new SiteManager();

  public static SiteManager getInstance()
  {
    return INSTANCE;
  }

  public TokenManager getAdminTokenManager()
  {
    return new TokenManager();
  }

  public PermissionManager getPermissionManager()
  {
    return new PermissionManager();
  }

  public SecurityManager getSecurityManager()
  {
    return new SecurityManager();
  }

  public ServerMachineManager getServerMachineManager()
  {
    return new ServerMachineManager();
  }

  /** Nothing is cached, so reinitialising only checks that the site can still be read. */
  public void reinitialize() throws AdminException
  {
    try
    {
      ConfigStoreFactory.getConfigStore().read("site.json");
    }
    catch( UncheckedIOException e )
    {
      throw new AdminException(e.getMessage());
    }
  }
}
