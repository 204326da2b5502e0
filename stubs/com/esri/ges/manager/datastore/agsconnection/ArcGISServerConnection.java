/*
 * Stand-in for a registered server connection, as site.json's "connections" lists it: "name",
 * "label", "url", "referer" and, for one that reaches a big data store, "managedDatabases". Service
 * and layer details are answered from this site's own services.
 */
package com.esri.ges.manager.datastore.agsconnection;

import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ArcGISServerConnection
{
  private final JsonNode connection;

  ArcGISServerConnection(JsonNode connection)
  {
    this.connection = connection;
  }

  String getName()
  {
    return connection.path("name").asText();
  }

  public String getLabel()
  {
    return connection.path("label").asText(getName());
  }

  public String getUrl()
  {
    return connection.path("url").asText(null);
  }

  public String getReferer()
  {
    return connection.path("referer").asText(null);
  }

  public boolean supportsBDS()
  {
    return connection.has("managedDatabases");
  }

  public JsonNode getManagedDatabasesDetails()
  {
    return connection.get("managedDatabases");
  }

  /** A service's single layer, 0; null when there is no such service. */
  public LayerDetails getLayerDetails(String folder, String service, int layerId, ArcGISServerType type)
  {
    if( layerId != 0 || ConfigStoreFactory.getConfigStore().getService(folder, service, type.toString()) == null )
      return null;
    return new LayerDetails();
  }

  /** The folder's services of that type, by name, each with its definition (whose "id" is its portal item). */
  public Map<String, JsonNode> getServiceDetails(String folder, ArcGISServerType type)
  {
    ConfigStore configStore = ConfigStoreFactory.getConfigStore();
    Map<String, JsonNode> services = new HashMap<>();
    String suffix = "." + type + ".json";
    String[] files = configStore.servicesFolder(folder).list();
    for( String file: files == null ? new String[0] : files )
    {
      if( file.endsWith(suffix) )
        services.put(file.substring(0, file.length() - suffix.length()), configStore.read(new File(configStore.servicesFolder(folder), file)));
    }
    return services;
  }
}
