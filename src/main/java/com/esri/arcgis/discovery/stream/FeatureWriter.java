/*
 * Parses a JSON array of features, queries the layer for rows whose track id appears in the batch,
 * then sends the matched features to updateFeatures with the stored object id copied in, and the
 * rest to addFeatures. Each request goes through request(), which posts a form to the layer URL
 * plus the operation name and turns an error reply into an IOException. The first failure
 * therefore ends the batch and is logged. removeFeaturesOlderThan takes the same path for one
 * deleteFeatures call, and instances keep no state beyond their constructor arguments.
 */
package com.esri.arcgis.discovery.stream;

import com.esri.ges.core.http.GeoEventHttpClientService;
import com.esri.ges.framework.i18n.BundleLogger;
import com.esri.ges.framework.i18n.BundleLoggerFactory;
import com.esri.ges.manager.datastore.agsconnection.ArcGISServerConnection;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Writes features to a feature layer so that it keeps one feature per track id, the newest: the
 * track ids the layer holds already are updated, the others added. A failed request is logged, and
 * the caller goes on.
 */
public class FeatureWriter
{
  private static final BundleLogger LOGGER = BundleLoggerFactory.getLogger(FeatureWriter.class, "StreamContainer");
  private static final ObjectMapper MAPPER = new ObjectMapper();
  /**
   * Formats in UTC, so the cutoff text does not depend on the machine's time zone.
   */
  private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
  private final String url;
  private final String trackIdField;
  private final String timestampField;
  private final GeoEventHttpClientService httpService;

  public FeatureWriter(ArcGISServerConnection connection, String url, String trackIdField, String timestampField,
      GeoEventHttpClientService httpService)
  {
    this.url = url;
    this.trackIdField = trackIdField;
    this.timestampField = timestampField;
    this.httpService = httpService;
  }

  public void writeToFeatureService(String features)
  {
    try
    {
      JsonNode batch = MAPPER.readTree(features);
      StringJoiner trackIds = new StringJoiner(",");
      for( JsonNode feature: batch )
        trackIds.add(literal(feature.path("attributes").path(trackIdField)));
      // One query covers the whole batch, and outFields * makes the reply carry both the track id
      // and the object id of each stored row.
      JsonNode existing = request("query", Map.of("where", trackIdField + " IN (" + trackIds + ")", "outFields", "*",
          "returnGeometry", "false"));
      // The object id field's name is taken from the reply rather than configured.
      String objectIdField = existing.path("objectIdFieldName").asText();
      Map<String, JsonNode> objectIds = new HashMap<>();
      for( JsonNode feature: existing.path("features") )
        objectIds.put(feature.path("attributes").path(trackIdField).asText(), feature.path("attributes").path(objectIdField));
      ArrayNode adds = MAPPER.createArrayNode();
      ArrayNode updates = MAPPER.createArrayNode();
      for( JsonNode feature: batch )
      {
        JsonNode objectId = objectIds.get(feature.path("attributes").path(trackIdField).asText());
        if( objectId == null )
          adds.add(feature);
        else
        {
          ((ObjectNode) feature.get("attributes")).set(objectIdField, objectId);
          updates.add(feature);
        }
      }
      // Updates go first, so if that request fails the exception skips the adds as well.
      if( updates.size() > 0 )
        request("updateFeatures", Map.of("features", updates.toString()));
      if( adds.size() > 0 )
        request("addFeatures", Map.of("features", adds.toString()));
    }
    catch( IOException | RuntimeException e )
    {
      // RuntimeException is caught too, such as a cast failure when a feature's attributes is not
      // an object.
      LOGGER.error("FEATURE_WRITER_REQUEST_FAILED", url, e.getMessage());
    }
  }

  /**
   * Deletes the features whose timestamp is older than now less the given minutes; does nothing
   * for 0 minutes or without a timestamp field.
   */
  public void removeFeaturesOlderThan(int minutes)
  {
    // A negative count also returns here.
    if( minutes <= 0 || timestampField == null )
      return;
    String cutoff = DATE_FORMAT.format(Instant.now().minus(minutes, ChronoUnit.MINUTES));
    try
    {
      request("deleteFeatures", Map.of("where", timestampField + " < '" + cutoff + "'"));
    }
    catch( IOException | RuntimeException e )
    {
      LOGGER.error("FEATURE_WRITER_REQUEST_FAILED", url, e.getMessage());
    }
  }

  private static String literal(JsonNode value)
  {
    // Numbers go in bare and anything else as quoted text with each quote doubled: 42 stays 42,
    // and it's becomes 'it''s'.
    return value.isNumber() ? value.asText() : "'" + value.asText().replace("'", "''") + "'";
  }

  private JsonNode request(String operation, Map<String, String> parameters) throws IOException
  {
    // Copied because Map.of gives an immutable map and f=json still has to be added.
    Map<String, String> form = new HashMap<>(parameters);
    form.put("f", "json");
    JsonNode reply = MAPPER.readTree(httpService.post(url + "/" + operation, form));
    // The service reports failures inside a normal reply, so the error object is checked and its
    // message becomes the exception's.
    if( reply.has("error") )
      throw new IOException(reply.path("error").path("message").asText());
    return reply;
  }
}
