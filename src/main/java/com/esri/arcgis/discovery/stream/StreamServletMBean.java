package com.esri.arcgis.discovery.stream;

/**
 * A JMX interface for managing the StreamServlet object.
 *
 */
public interface StreamServletMBean {


  /**
   * Get the setting for the Buffer Size parameter.
   * @return Buffer Size in bytes.
   */
  public Integer getBufferSize();

  /**
   * Set the value for the Buffer Size parameter.
   * @param size Buffer Size in bytes.
   */
  public void setBufferSize(Integer size);

  /**
   * Get the setting for the Max Idle Time field.
   * @return seconds a connection can remain idle before being closed.
   */
  public Integer getMaxIdleTimeSeconds();

  /**
   * Set the value for the Max Idle Time parameter.
   * @param seconds number of seconds a connection can remain idle before being closed.
   */
  public void setMaxIdleTimeSeconds(Integer seconds);

  /**
   * Get the setting for the Max Text Message Size field.
   * @return Text Message Size in bytes.
   */
  public Integer getMaxTextMessageSize();

  /**
   * Set the value for the Max Text Message Size parameter.
   * @param size Text Message Size in bytes.
   */
  public void setMaxTextMessageSize(Integer size);

  /**
   * Get the setting for the Max Cluster Message TTL field.
   * @return Number of seconds a cluster message should be queued before being discarded.
   */
  public Integer getClusterMessageTTLSeconds();

  /**
   * Set the value for the Max Cluster Message TTL parameter.
   * @param value The maximum amount of time, in seconds, that a cluster message should remain
   * queued.
   */
  public void setClusterMessageTTLSeconds(Integer value);

  /**
   * Get the setting for the Worker Threads parameter.
   * @return The number of worker threads.
   */
  public Integer getWorkerThreadCount();

  /**
   * Set the value for the Worker Threads parameter.
   * @param value The number of worker threads.
   */
  public void setWorkerThreadCount(Integer value);
}
