package com.esri.arcgis.discovery.stream;

/**
 * Keeps the latest message of each track of a stream service.
 */
public interface StreamArchiver
{
  /**
   * The message replaces whatever was kept before for trackID.
   */
  boolean archive(String message, String trackID);

  int getBacklog();
}
