/* Stand-in for this machine's local configuration. */
package com.esri.arcgis.discovery.admin.machine;

public class ServerMachineConfig
{
  private final String machineName;

  ServerMachineConfig(String machineName)
  {
    this.machineName = machineName;
  }

  public String getMachineName()
  {
    return machineName;
  }
}
