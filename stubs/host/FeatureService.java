/*
 * Stand-in for a feature service, holding one layer in memory, for the keep-latest writer and the
 * related-features cache. Its layer takes the fields of a stream service definition:
 *   FeatureService <port> <stream service definition file>
 * The layer answers at http://localhost:<port>/arcgis/rest/services/<any name>/FeatureServer/0/:
 * query (where, an envelope geometry the features intersect, outFields), addFeatures,
 * updateFeatures and deleteFeatures (where), in JSON. Where clauses are read by the container's
 * own where-clause language.
 */
package host;

import com.esri.arcgis.discovery.stream.FeatureSchema;
import com.esri.arcgis.discovery.stream.StreamService;
import com.esri.arcgis.discovery.stream.parser.JsonFilter;
import com.esri.arcgis.discovery.stream.parser.Query;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.ges.util.GeometryUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps one layer's features in a map keyed by object id, serves query, add, update and delete
 * requests over HTTP with URL and form-body parameters merged, and always replies in JSON, unlike
 * ArcGIS Server, whose REST endpoints return HTML unless f=json is requested.
 */
public class FeatureService
{
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final String OBJECT_ID = "objectid";
  private final FeatureSchema schema = new FeatureSchema();
  private final Map<Long, ObjectNode> features = new ConcurrentHashMap<>();
  private final AtomicLong nextObjectId = new AtomicLong(1);

  private FeatureService(JsonNode definition)
  {
    for( JsonNode field: definition.path("properties").path("fields") )
      schema.addField(new StreamService.FieldDescription(field.path("type").asText(), true, field.path("name").asText(), field.path("name").asText()));
  }

  public static HttpServer start(int port, File definition) throws IOException
  {
    FeatureService layer = new FeatureService(MAPPER.readTree(definition));
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/arcgis/rest/services/", layer::handle);
    server.start();
    return server;
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    Map<String, String> parameters = parse(exchange.getRequestURI().getRawQuery());
    parameters.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
    String path = exchange.getRequestURI().getPath();
    ObjectNode reply = MAPPER.createObjectNode();
    try
    {
      switch( path.substring(path.lastIndexOf('/') + 1) )
      {
        case "query":
          reply.put("objectIdFieldName", OBJECT_ID);
          ArrayNode found = reply.putArray("features");
          for( ObjectNode feature: features.values() )
          {
            if( matches(feature, parameters) )
              found.add(select(feature, parameters));
          }
          break;
        case "addFeatures":
          for( JsonNode feature: MAPPER.readTree(parameters.get("features")) )
          {
            long objectId = nextObjectId.getAndIncrement();
            ((ObjectNode) feature.path("attributes")).put(OBJECT_ID, objectId);
            features.put(objectId, (ObjectNode) feature);
            reply.withArray("addResults").addObject().put("objectId", objectId).put("success", true);
          }
          break;
        case "updateFeatures":
          for( JsonNode feature: MAPPER.readTree(parameters.get("features")) )
          {
            long objectId = feature.path("attributes").path(OBJECT_ID).asLong();
            boolean success = features.replace(objectId, (ObjectNode) feature) != null;
            reply.withArray("updateResults").addObject().put("objectId", objectId).put("success", success);
          }
          break;
        case "deleteFeatures":
          for( ObjectNode feature: features.values() )
          {
            if( matches(feature, parameters) )
            {
              long objectId = feature.path("attributes").path(OBJECT_ID).asLong();
              features.remove(objectId);
              reply.withArray("deleteResults").addObject().put("objectId", objectId).put("success", true);
            }
          }
          break;
        default:
          throw new IOException("Unsupported operation: " + path);
      }
    }
    catch( IOException | RuntimeException e )
    {
      reply.removeAll().putObject("error").put("code", 400).put("message", String.valueOf(e.getMessage()));
    }
    byte[] body = MAPPER.writeValueAsBytes(reply);
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, body.length);
    try( OutputStream out = exchange.getResponseBody() )
    {
      out.write(body);
    }
  }

  private boolean matches(JsonNode feature, Map<String, String> parameters) throws IOException
  {
    String where = parameters.get("where");
    if( where != null && !where.isEmpty() && !where.equals("1=1") )
    {
      JsonFilter filter = new Query(where).buildFilter(schema);
      if( !filter.evaluate(feature) )
        return false;
    }
    // The spatial test ignores spatialRel, inSR and the other spatial parameters and keeps only
    // features whose geometry is within or crosses the given geometry, while ArcGIS Server applies
    // the requested spatialRel, which defaults to intersects.
    String geometry = parameters.get("geometry");
    if( geometry == null || !feature.hasNonNull("geometry") )
      return geometry == null;
    Geometry area = GeometryUtil.fromJson(geometry).getGeometry();
    Geometry location = GeometryUtil.fromJson(feature.get("geometry").toString()).getGeometry();
    return GeometryEngine.within(location, area, null) || GeometryEngine.crosses(location, area, null);
  }

  private static JsonNode select(ObjectNode feature, Map<String, String> parameters)
  {
    ObjectNode copy = feature.deepCopy();
    String outFields = parameters.getOrDefault("outFields", "*");
    if( !outFields.equals("*") )
      ((ObjectNode) copy.path("attributes")).retain((OBJECT_ID + "," + outFields).split(","));
    if( "false".equals(parameters.get("returnGeometry")) )
      copy.remove("geometry");
    return copy;
  }

  private static Map<String, String> parse(String form)
  {
    Map<String, String> parameters = new HashMap<>();
    if( form == null || form.isEmpty() )
      return parameters;
    for( String pair: form.split("&") )
    {
      int equals = pair.indexOf('=');
      if( equals > 0 )
        parameters.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
    }
    return parameters;
  }

  public static void main(String[] args) throws IOException
  {
    int port = start(Integer.parseInt(args[0]), new File(args[1])).getAddress().getPort();
    System.out.println("Feature layer at http://localhost:" + port + "/arcgis/rest/services/Tracks/FeatureServer/0");
  }
}
