/* Stand-in for the host's cluster of server machines. */
package com.esri.arcgis.discovery.admin.cluster;

public class Cluster
{
  private final String clusterName;

  public Cluster(String clusterName)
  {
    this.clusterName = clusterName;
  }

  public String getClusterName()
  {
    return clusterName;
  }
}
