/* Stand-in for the host's built-in roles. */
package com.esri.arcgis.discovery.admin.security;

public enum SpecialRoles
{
  esriEveryone
}
