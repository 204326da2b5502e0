/*
 * Stand-in for the host's token manager: the tokens the site has issued are site.json's "tokens",
 * each with "expires" (epoch ms) and "info" ("<folder>_<service>,[<capability>,...]").
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.fasterxml.jackson.databind.JsonNode;

public class TokenManager
{
  public TokenParams validateToken(String token, RequestParams requestParams) throws AGSSecurityException
  {
    JsonNode issued = ConfigStoreFactory.getConfigStore().read("site.json").path("tokens").path(token);
    if( issued.isMissingNode() )
      throw new InvalidTokenException("Invalid token.");
    return new TokenParams(issued.path("expires").asText(), issued.path("info").asText());
  }
}
