/*
 * Plain stand-in for the portal a federated site signs in with: site.json's "portal", when
 * present, makes the site federated; its "items" map an item id to the tokens that may see it.
 */
package com.esri.arcgis.discovery.admin.security.portal;

import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.json.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class ArcGISPortal
{
  private final JsonNode portal;

  private ArcGISPortal(JsonNode portal)
  {
    this.portal = portal;
  }

  /** Null when the site is not federated. */
  public static ArcGISPortal getArcGISPortal(SecurityConfig securityConfig)
  {
    JsonNode portal = ConfigStoreFactory.getConfigStore().read("site.json").path("portal");
    return portal.isObject() ? new ArcGISPortal(portal) : null;
  }

  /** Answers the items that a query of the form "id:<item id>" finds for the token. */
  public JSONObject search(String query, int num, boolean sortAscending, String token, String referer) throws IOException
  {
    int total = 0;
    for( JsonNode allowed: portal.path("items").path(query.substring(query.indexOf(':') + 1)) )
    {
      if( allowed.asText().equals(token) && total < num )
        total++;
    }
    return new JSONObject("{\"total\":" + total + "}");
  }
}
