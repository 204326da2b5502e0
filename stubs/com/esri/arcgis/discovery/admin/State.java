/* Stand-in for the host's configured state of a service or platform service. */
package com.esri.arcgis.discovery.admin;

public enum State
{
  STARTED, STOPPED
}
