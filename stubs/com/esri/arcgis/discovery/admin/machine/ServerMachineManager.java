/* Stand-in for the host's machine manager: the machines are site.json's "machines". */
package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.fasterxml.jackson.databind.JsonNode;

public class ServerMachineManager
{
  /** Returns null when the site lists no machine of that name. */
  public ServerMachine getServerMachine(String machineName)
  {
    JsonNode machine = ConfigStoreFactory.getConfigStore().read("site.json").path("machines").path(machineName);
    if( machine.isMissingNode() )
      return null;
    return new ServerMachine(machine.path("adminURL").asText());
  }
}
