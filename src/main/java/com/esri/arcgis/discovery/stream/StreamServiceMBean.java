package com.esri.arcgis.discovery.stream;

/**
 * A JMX interface for monitoring a StreamService.
 */
public interface StreamServiceMBean
{
  /**
   * Under JMX naming, the getters become read-only attributes and remove() becomes an operation.
   */
  public String getName();

  public int getSubscriberCount();

  public int getBroadcasterCount();

  /**
   * @return The number of messages sent in the current second.
   */
  public long getMessageRate();

  public boolean getKeepLatest();

  public String getArchiveUrl();

  /**
   * @return The number of messages queued for the next keep-latest write.
   */
  public int getArchivingBacklog();

  /**
   * Remove the service from the container.
   */
  public void remove();
}
