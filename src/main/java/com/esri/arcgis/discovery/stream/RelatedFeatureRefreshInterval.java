package com.esri.arcgis.discovery.stream;

/**
 * The container-wide interval, in seconds, at which related features are queried again.
 */
public class RelatedFeatureRefreshInterval
{
  private static final RelatedFeatureRefreshInterval INSTANCE = new RelatedFeatureRefreshInterval();
  /**
   * Volatile, so refresher threads see a change on their next wait. The default is 600 seconds,
   * that is, 10 minutes.
   */
  private volatile Integer refreshInterval = 600;

  public static RelatedFeatureRefreshInterval getInstance()
  {
    return INSTANCE;
  }

  public Integer getRefreshInterval()
  {
    return refreshInterval;
  }

  /**
   * Must not be null, because refreshers unbox it for every sleep.
   */
  public void setRefreshInterval(Integer refreshInterval)
  {
    this.refreshInterval = refreshInterval;
  }
}
