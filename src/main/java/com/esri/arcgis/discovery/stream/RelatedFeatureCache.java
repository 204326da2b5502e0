/*
 * The constructor first checks whether a configured server connection's URL is a case-insensitive
 * prefix of the related features URL. Only then does it read the subscriber's geometry, query once
 * on the calling thread, and start a daemon thread that sleeps the shared interval and queries
 * again. Each successful query builds a new set of join values and swaps it in through a volatile
 * field, so isInCache always sees one whole set. A failed query is logged and the previous set
 * stays.
 */
package com.esri.arcgis.discovery.stream;

import com.esri.ges.framework.i18n.BundleLogger;
import com.esri.ges.framework.i18n.BundleLoggerFactory;
import com.esri.ges.manager.datastore.agsconnection.ArcGISServerConnectionManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds the join field values of the related features that intersect a subscriber's geometry. When
 * a server connection serves the related features URL, the related layer is queried at once and
 * again every RelatedFeatureRefreshInterval seconds until stop().
 */
public class RelatedFeatureCache
{
  private static final BundleLogger LOGGER = BundleLoggerFactory.getLogger(RelatedFeatureCache.class, "StreamContainer");
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private final HttpClient client = HttpClient.newHttpClient();
  private final String url;
  private final String joinField;
  private final Duration timeout;
  private final boolean foundConnection;
  private String geometry;
  private Thread refresher;
  /**
   * Replaced and never changed after publication; it stays empty until the first successful query.
   */
  private volatile Set<String> joinValues = new HashSet<>();
  private volatile boolean stopped;

  /**
   * @param timeoutMillis How long one query of the related layer may take.
   */
  public RelatedFeatureCache(String url, String joinField, String joinFieldType,
      ArcGISServerConnectionManager connectionManager, Map<String, String> properties, int timeoutMillis)
  {
    this.url = url;
    this.joinField = joinField;
    this.timeout = Duration.ofMillis(timeoutMillis);
    // A connection URL that differs from the start of the related URL only in letter case still
    // matches.
    foundConnection = connectionManager.getArcGISServerConnections().stream()
        .anyMatch(connection -> connection.getUrl() != null && url.toLowerCase().startsWith(connection.getUrl().toLowerCase()));
    if( !foundConnection )
      return;
    geometry = properties.get(StreamWebSocket.GEOMETRY_PARAM);
    // The first query finishes before the constructor returns.
    refresh();
    refresher = new Thread(this::refreshUntilStopped, "Related-Features-Refresh");
    refresher.setDaemon(true);
    refresher.start();
  }

  private void refreshUntilStopped()
  {
    // The interval is read on every turn, so a new value applies from the next sleep; 600 seconds
    // waits 600000 ms.
    while( !stopped )
    {
      try
      {
        // Multiplying by a long keeps large intervals from overflowing int.
        Thread.sleep(RelatedFeatureRefreshInterval.getInstance().getRefreshInterval() * 1000L);
        refresh();
      }
      catch( InterruptedException e )
      {
        // stop() interrupts the wait
      }
    }
  }

  private void refresh()
  {
    String query = "f=json&returnGeometry=false&spatialRel=esriSpatialRelIntersects&geometryType=esriGeometryEnvelope"
        + "&outFields=" + URLEncoder.encode(joinField, StandardCharsets.UTF_8)
        + "&geometry=" + URLEncoder.encode(geometry, StandardCharsets.UTF_8);
    try
    {
      HttpRequest request = HttpRequest.newBuilder(URI.create(url + "/query?" + query)).timeout(timeout).build();
      JsonNode reply = MAPPER.readTree(client.send(request, HttpResponse.BodyHandlers.ofString()).body());
      if( reply.has("error") )
        throw new IOException(reply.path("error").path("message").asText());
      Set<String> values = new HashSet<>();
      for( JsonNode feature: reply.path("features") )
        values.add(feature.path("attributes").path(joinField).asText());
      joinValues = values;
    }
    catch( IOException | InterruptedException | RuntimeException e )
    {
      LOGGER.warn("RELATED_FEATURE_CACHE_QUERY_FAILED", url, e.getMessage());
    }
  }

  public boolean isFoundRelatedFeaturesConnection()
  {
    return foundConnection;
  }

  public boolean isInCache(String trackId)
  {
    // An exact, case-sensitive text match.
    return joinValues.contains(trackId);
  }

  public void stop()
  {
    stopped = true;
    // refresher is null when no connection was found, so in that case only the flag is set.
    if( refresher != null )
      refresher.interrupt();
  }
}
