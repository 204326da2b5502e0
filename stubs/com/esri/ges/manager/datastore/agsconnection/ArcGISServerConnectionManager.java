/* Stand-in for the host's registry of server connections: site.json's "connections". */
package com.esri.ges.manager.datastore.agsconnection;

import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ArcGISServerConnectionManager
{
  public Collection<ArcGISServerConnection> getArcGISServerConnections()
  {
    List<ArcGISServerConnection> connections = new ArrayList<>();
    for( JsonNode connection: ConfigStoreFactory.getConfigStore().read("site.json").path("connections") )
      connections.add(new ArcGISServerConnection(connection));
    return connections;
  }

  /** Null when no connection has that name. */
  public ArcGISServerConnection getArcGISServerConnection(String name)
  {
    for( ArcGISServerConnection connection: getArcGISServerConnections() )
    {
      if( connection.getName().equals(name) )
        return connection;
    }
    return null;
  }
}
