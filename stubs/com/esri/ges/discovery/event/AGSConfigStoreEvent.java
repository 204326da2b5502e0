/* Stand-in for the host's event on the config store changing. */
package com.esri.ges.discovery.event;

public class AGSConfigStoreEvent
{
}
