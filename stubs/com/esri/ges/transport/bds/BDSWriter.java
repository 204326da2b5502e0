/*
 * Stand-in for the host's big data store writer: each feature is upserted at once through the
 * client by its id; a stopped writer refuses writes.
 */
package com.esri.ges.transport.bds;

import com.esri.arcgis.bds.BDSClient;
import com.esri.arcgis.bds.SaveMode;

import java.util.Date;

public class BDSWriter
{
  private final BDSClient client;
  private final String dataSourceName;
  private volatile boolean stopped;

  public BDSWriter(BDSClient client, String dataSourceName, String idFieldName, SaveMode saveMode, int flushInterval,
      int maxTransactionSize, int writeConcurrencyLevel, String geometryFieldName)
  {
    this.client = client;
    this.dataSourceName = dataSourceName;
  }

  public void writeFeature(String id, Date timestamp, String feature)
  {
    if( stopped )
      throw new IllegalStateException("The writer to " + dataSourceName + " is stopped.");
    client.upsert(dataSourceName, id, timestamp == null ? System.currentTimeMillis() : timestamp.getTime(), feature);
  }

  public void stop()
  {
    stopped = true;
  }

  public BDSClient getClient()
  {
    return client;
  }
}
