/* Stand-in for the site's security configuration: site.json's "security". */
package com.esri.arcgis.discovery.admin.security;

import com.fasterxml.jackson.databind.JsonNode;

public class SecurityConfig
{
  private final JsonNode security;

  SecurityConfig(JsonNode security)
  {
    this.security = security;
  }

  public boolean isSslEnabled()
  {
    return security.path("sslEnabled").asBoolean();
  }

  public boolean isHttpEnabled()
  {
    return security.path("httpEnabled").asBoolean(true);
  }
}
