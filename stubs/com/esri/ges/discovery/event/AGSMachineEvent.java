/* Stand-in for the host's event on this machine stopping or starting. */
package com.esri.ges.discovery.event;

public class AGSMachineEvent
{
}
