/* Stand-in for a secured resource of the site: a service in a folder ("/" for the root). */
package com.esri.arcgis.discovery.admin.security;

public class Resource
{
  final String folder;
  final String service;

  public Resource(String folder, String service, String type)
  {
    this.folder = folder;
    this.service = service;
  }
}
