/* Stand-in for the host's event on a service of a folder (null for the root). */
package com.esri.ges.discovery.event;

public class AGSServiceEvent
{
  private final String folder;
  private final String service;

  public AGSServiceEvent(String folder, String service)
  {
    this.folder = folder;
    this.service = service;
  }

  public String getFolder()
  {
    return folder;
  }

  public String getService()
  {
    return service;
  }
}
