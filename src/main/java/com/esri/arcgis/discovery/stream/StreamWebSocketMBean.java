package com.esri.arcgis.discovery.stream;

import com.esri.core.geometry.SpatialReference;

/**
 * Access the settings of an active web socket.
 * 
 *
 */
public interface StreamWebSocketMBean {

  /**
   * Forcefully close the websocket.
   */
  public void close();

  /**
   * Determine whether the web socket is currently open.
   * 
   * @return true if the socket is still open, or false if the socket has been closed.
   */
  public boolean isOpen();

  /**
   * Get the where clause in use by this web socket.
   * 
   * @return The where clause in use by this web socket.
   */
  public String getWhereClause();

  /**
   * Get the spatial filter in use by this web socket.
   * 
   * @return The spatial filter in use by this web socket.
   */
  public String getSpatialFilter();

  /**
   * Get the outFields filter in use by this web socket.
   * 
   * @return The outFields filter in use by this web socket.
   */
  public String getoutFields();

  /**
   * Get the spatial reference in use by this web socket.
   * 
   * @return The outSR, if any, in use by this web socket. If an outSR was not specified, then this
   * will be the same spatial reference that will be used by the StreamService.
   */
  public SpatialReference getSr();

  /**
   * Get the WKID in use by this web socket.
   *
   */
  public int getWkid();

  /**
   * Get the idle timeout for this socket.
   * 
   * @return The idle timeout of the session, in milliseconds.
   */
  public long getMaxIdleTime();

}
