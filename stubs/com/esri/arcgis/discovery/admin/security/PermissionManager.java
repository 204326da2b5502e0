/*
 * Stand-in for the host's permission manager: site.json's "permissions" maps a role to the
 * resources it may use, each a folder ("/" for the root) or a "folder/service" path.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.fasterxml.jackson.databind.JsonNode;

public class PermissionManager
{
  public boolean checkPermission(String role, Resource resource, String privilege) throws AGSSecurityException
  {
    for( JsonNode granted: ConfigStoreFactory.getConfigStore().read("site.json").path("permissions").path(role) )
    {
      String path = granted.asText();
      if( path.equals(resource.folder) || path.equals(resource.folder + "/" + resource.service) )
        return true;
    }
    return false;
  }
}
