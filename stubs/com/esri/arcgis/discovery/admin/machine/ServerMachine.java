/* Stand-in for a server machine of the host site, as site.json's "machines" lists it. */
package com.esri.arcgis.discovery.admin.machine;

public class ServerMachine
{
  private final String adminURL;

  ServerMachine(String adminURL)
  {
    this.adminURL = adminURL;
  }

  public String getAdminURL()
  {
    return adminURL;
  }
}
