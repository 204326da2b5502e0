/* Stand-in for the host's machine configurator: this machine's name is site.json's "machineName". */
package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;

public class ServerMachineConfigurator
{
  public static ServerMachineConfig getServerMachineConfig()
  {
    return new ServerMachineConfig(ConfigStoreFactory.getConfigStore().read("site.json").path("machineName").asText(null));
  }
}
