/* Stand-in for the big data store's listener on a data source being created or deleted. */
package com.esri.arcgis.bds;

public interface DataSourcesListener
{
  void onCreation(String dataSourceName);

  void onDeletion(String dataSourceName);
}
