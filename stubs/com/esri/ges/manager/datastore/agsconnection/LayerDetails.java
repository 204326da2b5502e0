/* Stand-in for the details of a service's layer: the callers only test that there is one. */
package com.esri.ges.manager.datastore.agsconnection;

public class LayerDetails
{
}
