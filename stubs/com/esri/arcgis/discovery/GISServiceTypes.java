/* Stand-in for the host's list of GIS service types: only the stream server type is used. */
package com.esri.arcgis.discovery;

public enum GISServiceTypes
{
  StreamServer
}
