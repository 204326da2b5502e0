/* Stand-in for the host's listener on site events. */
package com.esri.ges.discovery.event;

public interface AGSSiteEventListener
{
  void machineStopped(AGSMachineEvent event);

  void machineStarted(AGSMachineEvent event);

  void machineConnected(AGSMachineEvent event);

  void machineDisconnected(AGSMachineEvent event);

  void serviceStarted(AGSServiceEvent event);

  void serviceStopped(AGSServiceEvent event);

  void serviceDeleted(AGSServiceEvent event);

  void configStoreChanged(AGSConfigStoreEvent event);

  void machineJoinedCluster(AGSClusterEvent event);

  void machineLeftCluster(AGSClusterEvent event);

  void platformServiceStopped(AGSPlatformServiceEvent event);

  void platformServiceStarted(AGSPlatformServiceEvent event);
}
