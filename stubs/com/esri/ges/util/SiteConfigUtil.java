/* Stand-in for the host's site utility. */
package com.esri.ges.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;

public class SiteConfigUtil
{
  /** Whether this machine belongs to a cluster of the site. */
  public static boolean isClusterMember()
  {
    try
    {
      ConfigStoreFactory.getConfigStore().getClusterForMachine(ServerMachineConfigurator.getServerMachineConfig().getMachineName());
      return true;
    }
    catch( AdminException e )
    {
      return false;
    }
  }
}
