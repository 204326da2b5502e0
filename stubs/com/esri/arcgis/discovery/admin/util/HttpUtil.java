/* Stand-in for the host's HTTP utility: a form POST whose reply is read as JSON. */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.ges.core.http.GeoEventHttpClientService;

import java.io.IOException;
import java.util.Map;

public class HttpUtil
{
  public static JSONObject postPropsToURL(String url, Map<String, String> properties, String referer, Integer timeout) throws IOException
  {
    return new JSONObject(new GeoEventHttpClientService().post(url, properties));
  }
}
