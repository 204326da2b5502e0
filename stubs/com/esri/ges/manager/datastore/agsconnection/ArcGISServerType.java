/* Stand-in for the types of server a connection reaches: only stream servers are asked for. */
package com.esri.ges.manager.datastore.agsconnection;

public enum ArcGISServerType
{
  StreamServer
}
