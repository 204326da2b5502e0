/*
 * Stand-in for a client of the site's big data store: the data sources are site.json's
 * "dataSources", read at each call; the records live in memory, the newest per id, and each write
 * is logged.
 */
package com.esri.arcgis.bds;

import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class BDSClient
{
  private static final Logger LOGGER = Logger.getLogger(BDSClient.class.getName());
  private static final Map<String, Map<String, Map.Entry<Long, String>>> STORE = new ConcurrentHashMap<>();
  private final String label;

  public BDSClient(String label)
  {
    this.label = label;
  }

  public DataSource[] getDataSources()
  {
    JsonNode dataSources = ConfigStoreFactory.getConfigStore().read("site.json").path("dataSources");
    DataSource[] result = new DataSource[dataSources.size()];
    for( int i = 0; i < result.length; i++ )
      result[i] = new DataSource(dataSources.get(i));
    return result;
  }

  /** Keeps the record unless the store holds a newer one for the id. */
  public void upsert(String dataSourceName, String id, long time, String record)
  {
    Map<String, Map.Entry<Long, String>> records = STORE.computeIfAbsent(dataSourceName, name -> new ConcurrentHashMap<>());
    Map.Entry<Long, String> kept = records.merge(id, Map.entry(time, record),
        (old, offered) -> offered.getKey() >= old.getKey() ? offered : old);
    if( kept.getValue() == record )
      LOGGER.info("Upsert into " + label + "/" + dataSourceName + " of id " + id + ": " + record);
  }
}
