package com.esri.arcgis.discovery.stream.api;

/**
 * Sends messages to a stream service from inside the server, as a broadcaster would.
 */
public interface StreamMessageSender
{
  /**
   * One message per call.
   */
  void send(String message);
}
