/*
 * Stand-in for the host's big data store service. The stand-in store never creates or deletes a
 * data source by itself, so it keeps no listeners to tell.
 */
package com.esri.ges.datastore.bds;

import com.esri.arcgis.bds.BDSClient;
import com.esri.arcgis.bds.DataSourcesListener;
import com.fasterxml.jackson.databind.JsonNode;

public class BDSService
{
  /** Null when the connection manages no big data store. */
  public BDSClient createClient(String label, JsonNode managedDatabases)
  {
    return managedDatabases == null ? null : new BDSClient(label);
  }

  public void registerListener(String dataSourceName, DataSourcesListener listener)
  {
  }

  public void unregisterListener(String dataSourceName, DataSourcesListener listener)
  {
  }
}
