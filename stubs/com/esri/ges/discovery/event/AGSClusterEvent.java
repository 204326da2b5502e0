/* Stand-in for the host's event on a machine joining or leaving a cluster. */
package com.esri.ges.discovery.event;

public class AGSClusterEvent
{
  private final String machineName;

  public AGSClusterEvent(String machineName)
  {
    this.machineName = machineName;
  }

  public String getMachineName()
  {
    return machineName;
  }
}
