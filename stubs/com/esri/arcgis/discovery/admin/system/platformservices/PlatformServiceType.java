/* Stand-in for the host's platform service types: only the message bus is used. */
package com.esri.arcgis.discovery.admin.system.platformservices;

public enum PlatformServiceType
{
  MESSAGE_BUS
}
