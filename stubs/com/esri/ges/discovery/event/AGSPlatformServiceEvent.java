/* Stand-in for the host's event on a platform service (such as the message bus) stopping or starting. */
package com.esri.ges.discovery.event;

public class AGSPlatformServiceEvent
{
  private final String type;
  private final String name;

  public AGSPlatformServiceEvent(String type, String name)
  {
    this.type = type;
    this.name = name;
  }

  public String getType()
  {
    return type;
  }

  public String getName()
  {
    return name;
  }
}
