/* Stand-in for the host's HTTP client service: a form POST that answers the reply's body. */
package com.esri.ges.core.http;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

public class GeoEventHttpClientService
{
  private final HttpClient client = HttpClient.newHttpClient();

  public String post(String url, Map<String, String> parameters) throws IOException
  {
    String form = parameters.entrySet().stream()
        .map(entry -> entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8))
        .collect(Collectors.joining("&"));
    HttpRequest request = HttpRequest.newBuilder(URI.create(url))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form)).build();
    try
    {
      HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
      if( response.statusCode() != 200 )
        throw new IOException("HTTP " + response.statusCode() + " from " + url);
      return response.body();
    }
    catch( InterruptedException e )
    {
      Thread.currentThread().interrupt();
      throw new IOException(e);
    }
  }
}
