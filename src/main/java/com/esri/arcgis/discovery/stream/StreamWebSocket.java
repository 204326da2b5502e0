package com.esri.arcgis.discovery.stream;

import com.esri.arcgis.bds.SpatialReferenceWrapper;
import com.esri.arcgis.discovery.stream.parser.JsonFilter;
import com.esri.arcgis.discovery.stream.parser.Query;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.ges.framework.i18n.BundleLogger;
import com.esri.ges.framework.i18n.BundleLoggerFactory;
import com.esri.ges.util.GeometryUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.management.ObjectName;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;

/**
 * A web socket for a client connected to a StreamService parent.
 * 
 *
 */
public class StreamWebSocket implements StreamWebSocketMBean, WebSocketListener {

  private static final BundleLogger LOGGER = 
      BundleLoggerFactory.getLogger(StreamWebSocket.class,
      "StreamContainer");
     

  /** Constant for the type value of a broadcasting web socket. */
  public static final String BROADCAST = "broadcast";
  /** Constant for the type value of a subscribing web socket. */
  public static final String SUBSCRIBE = "subscribe";

  /** Constant for the name of the query parameter used to define a spatial filter. */
  protected static final String GEOMETRY_PARAM = "geometry";

  /** Constant for the name of the query parameter used to define a spatial relationship. */
  private static final String SPATIAL_RELATIONSHIP_PARAM = "spatialRel";

  /** Constant for the name of the JSON object key for a filter object. */
  protected static final String FILTER = "filter";

  /** Constant for the name of the JSON object key for an error object. */
  protected static final String ERROR = "error";

  /** Constant for the name of the query parameter used to define a spatial reference. */
  protected static final String OUT_SPATIAL_REFERENCE_PARAM = "outSR";

  /** Constant for the name of the query parameter used to define a where clause. */
  protected static final String WHERE_CLAUSE_PARAM = "where";

  /** Constant for the name of the query parameter used to define out fields. */
  protected static final String OUT_FIELDS_PARAM = "outFields";

  private static final byte CLOSE_OP_CODE = 0x8;

  private static final byte PING_OP_CODE = 0x9;

  private static final int BACKLOG_CAPACITY = 60000;

  private static final int MAX_CONTROL_FRAME_PAYLOAD = 125;

  /**
   * Volatile because the session is assigned on connect and is read by service threads that call
   * send, sendPing and closeWithError.
   */
  private volatile Session session;

  /** The StreamService with which this WebSocket is associated. */
  private StreamService service;

  /** Indicates whether this WebSocket should broadcast to its parent service. */
  private boolean broadcasting = false;

  /** Indicates whether this WebSocket should subscribe to its parent service. */
  private boolean subscribed = false;

  /** The spatial filter to use when returning client results. */
  private MapGeometry spatialFilter = null;

  /** The Spatial Reference for the client. */
  private SpatialReference clientSR;

  /** The Where Clause filter that has been constructed for this WebSocket. */
  private JsonFilter whereFilter;

  /** The Out Fields filter that has been constructed for this WebSocket. */
  private OutFieldFilter outFields = null;

  /** The Where Clause String that was passed into the URL query. */
  private String whereClauseString;

  /** The Geometry String describing the area of interest. Null if none. */
  private String geometryFilterString = null;

  /**
   * A misuse limiting logger for messages posted by this WebSocket.
   */
  private ThrottledLogger serviceLog = null;

  /**
   * An object for checking errors raised by client messages for possible misuse.
   */
  private InjectionChecker injectionChecker = null;

  /** The IP address of the client connected to this WebSocket. */
  private String remoteAddress;

  /** The name of this client's management bean. */
  private ObjectName objectName;

  /**
   * The idle timeout of the session, in milliseconds.
   */
  private long maxIdleTime;

  /**
   * A message describing an error that occurred and needs to be sent to the client.
   */
  private volatile CloseFrameMessage failFastMessage = null;

  /**
   * The ID for a web socket.
   */
  private String guid;

  /**
   * If a related feature service URL is configured, this is the cache of features that should
   * be allowed to match the Geometry filter criteria.
   */
  private RelatedFeatureCache relatedFeatureCache = null;

  /**
   * The URL from which to read related features.
   */
  private String relatedFeaturesUrl = "";

  /**
   * The field name to use to join related rows against incoming features.
   */
  private String relatedFeatureJoinField = "";


  /**
   * Construct a WebSocket for a given service.
   * 
   * @param service The parent StreamService.
   * @param clientConnectionType The type of connection being established with the service.
   * @param properties Map of String-to-String query properties used to define the WebSocket
   * behavior.
   * @param remoteAddress The IP address of the client.
   * @param on The name of this client's JMX bean.
   */
  public StreamWebSocket(StreamService service, String clientConnectionType,
      Map<String, String> properties, String remoteAddress, ObjectName on) {

    this.service = service;
    this.remoteAddress = remoteAddress;
    this.objectName = on;
    guid = UUID.randomUUID().toString();
    // With no service, construction stops here. serviceLog, injectionChecker and the filters stay
    // null, and the stored 4404 message closes the socket on connect.
    if (service == null) {
      failFastMessage = new CloseFrameMessage(4404,
          "Could not find to the requested stream service.");
      return;
    } else {
      // The service log is throttled, and InjectionChecker reports through it as well.
      serviceLog = new ThrottledLogger(
          BundleLoggerFactory.getLogger(StreamWebSocket.class,
              "StreamService-" + service.getCompleteServiceName()),
          30, 30, 600);
      
    }

    // outSR is resolved before the spatial filter because the filter geometry is projected into
    // clientSR.
    try {
      SpatialReference sr = service.getSpatialReference();
      if (properties.containsKey(OUT_SPATIAL_REFERENCE_PARAM)) {
        sr = constructOutSR(service, properties);
      }

      clientSR = sr;
      applyOutFields(properties);
      applyWhereClause(properties);
      applySpatialFilter(properties);

    } catch (IOException ex) {
      // Any invalid filter parameter fails the whole connection with close code 4400. Filters
      // applied before the failure stay set.
      failFastMessage =
          new CloseFrameMessage(4400, ex.getMessage());
      LOGGER.error(ex.getMessage(), ex);
    }

    if (BROADCAST.equals(clientConnectionType)) {
      broadcasting = true;
    }

    if (SUBSCRIBE.equals(clientConnectionType)) {
      subscribed = true;
    }


    // Registration happens even after a 4400 failure, so the socket receives traffic until the
    // close takes effect and onWebSocketClose removes it.
    if (subscribed) {
      service.addConsumer(this);
    }

    if (broadcasting) {
      service.addBroadcaster(this);
    }
    
    injectionChecker =  new InjectionChecker(serviceLog, 20);

    relatedFeaturesUrl = service.getRelatedFeaturesUrl();
    relatedFeatureJoinField = service.getRelatedFeatureJoinField();
    // A related-feature cache is created only when the service names both a URL and a join field
    // and the client supplied a geometry parameter. The join field must exist in the schema, or fd
    // is null.
    if (relatedFeaturesUrl != null && !relatedFeaturesUrl.isEmpty()
        && relatedFeatureJoinField != null && !relatedFeatureJoinField.isEmpty() 
        && properties.containsKey(GEOMETRY_PARAM)) {
      StreamService.FieldDescription fd = service.getSchema().lookupField(relatedFeatureJoinField);
      relatedFeatureCache = new RelatedFeatureCache(relatedFeaturesUrl,
          relatedFeatureJoinField, fd.typeString, service.getArcGISServerConnectionManagerService(),
          properties, 60000);
   
    }

  }

  /**
   * Send a status message describing the filters in use after the application of a new set of
   * filters for a subscribing client: The message may contain an error in place of the filter
   * parameters if one or more of the criteria could cause a problem.
   * 
   * @param errorList A list of errors to send to the client if only filter-specific problems are
   * detected.
   */
  private void sendStatusWithErrors(ArrayList<String> errorList) {

    String filterJson = "";
    try {
      FilterBuilder builder =
          new FilterBuilder(this.geometryFilterString, this.whereClauseString, this.outFields);
      for (String error : errorList) {
        builder.addError(error);
      }
      filterJson = builder.getOutput();
    } catch (IOException ex) {
      return;
    }

    try {
      // The send is asynchronous with no callback. Only immediate exceptions reach the catch,
      // which then drops the socket from the service.
      session.getRemote().sendString(filterJson, null);
    } catch (Throwable e) {
      serviceLog
          .debug(LOGGER.translate("STREAM_WEB_SOCKET_LOST_CONNECTION", this.remoteAddress));
      // Unsubscribe the web socket
      service.remove(this);
    }
  }


  /**
   * Create a map of String-to-String definitions from a JSON node.
   * 
   * @param filter The node containing key/value pairs.
   * @return A map with all the key/value pairs from the JSON node represented as strings.
   */
  protected static Map<String, String> createStringMapFromJson(JsonNode filter) {

    HashMap<String, String> properties = new HashMap<>();
    Iterator<String> fieldNames = filter.fieldNames();
    while (fieldNames.hasNext()) {
      String propertyName = fieldNames.next();
      JsonNode valueNode = filter.get(propertyName);
      // JSON null and the empty string both map to a null value. The key is kept, so the apply
      // methods still run and clear that filter.
      if (valueNode.isNull()) {
        properties.put(propertyName, null);
      } else if (valueNode.isTextual() && valueNode.asText().length() == 0) {
        properties.put(propertyName, null);
      } else {
        String value = null;
        if (valueNode.isTextual()) {
          value = valueNode.asText();
        } else {
          // Non-text values such as numbers or objects keep their JSON text, so
          // {"outSR":{"wkid":4326}} becomes the string {"wkid":4326}.
          value = valueNode.toString();
        }
        properties.put(propertyName, value);
      }
    }

    return properties;
  }

  /**
   * A missing key leaves the current filter unchanged. A present key that is null, empty or "*"
   * clears it.
   */
  private void applyOutFields(Map<String, String> properties) throws IOException {
    if (!properties.containsKey(OUT_FIELDS_PARAM)) {
      return;
    }

    outFields = constructOutFilter(service, properties);
  }

  private void applyWhereClause(Map<String, String> properties) throws IOException {
    if (!properties.containsKey(WHERE_CLAUSE_PARAM)) {
      return;
    }

    JsonFilter newFilter = constructWhereFilter(service, properties);

    if (newFilter == null) {
      whereClauseString = null;
    } else {
      whereClauseString = properties.get(WHERE_CLAUSE_PARAM);
    }
    // Assign newFilter to whereFilter even when it is null.
    whereFilter = newFilter;
  }

  private void applySpatialFilter(Map<String, String> properties) throws IOException {
    if (!properties.containsKey(GEOMETRY_PARAM)) {
      return;
    }

    MapGeometry newSpatialFilter = constructSpatialFilter(service, properties, clientSR);

    if (newSpatialFilter == null) {
      geometryFilterString = null;
    } else {
      geometryFilterString = properties.get(GEOMETRY_PARAM);
    }
    spatialFilter = newSpatialFilter;
  }


  /**
   * Apply filtering and send the JSON representing a feature.
   * 
   * @param feature A serialized representation of the feature.
   * @throws IOException if the feature cannot be written to the client.
   */
  public synchronized void send(FeatureMessage feature) throws IOException {

    // The where filter runs on the raw message before any projection work, so rejected features
    // cost nothing more.
    if (!passesWhereFilter(feature.getMessage())) {
      return;
    }

    MapGeometry location = feature.getLocation(clientSR);

    // The spatial filter, including the related-feature check, is applied to every feature. The
    // track ID is null when the service defines no track ID field.
    String trackIdField = service.getTrackIdField();
    String trackId = feature.getValueAsStringByField(trackIdField);
    if (!passesSpatialFilter(location, trackId)) {
      return;
    }
    
    String attributeString = feature.getFieldList(outFields);

    String newMessage = "{";
    if (location != null) {
      newMessage += "\"geometry\":" + GeometryUtil.toJson(location) + ",";
    }

    newMessage += "\"attributes\":" + attributeString + "}";

    if (session != null) {
      session.getRemote().sendString(newMessage, null);
    }
  }



  private boolean passesWhereFilter(JsonNode messageAsJson) {
    if (whereFilter == null) {
      return true;
    }
    return whereFilter.evaluate(messageAsJson);
  }

  /**
   * Envelopes are turned into polygons before projection because a projected envelope would no
   * longer be axis-aligned in the target reference.
   */
  private static MapGeometry projectSpatialFilter(MapGeometry location, SpatialReference outSR) {
    MapGeometry resultLocation = location;

    Geometry inputGeometry = location.getGeometry();

    // Convert envelopes to polygons before projecting.
    if (inputGeometry instanceof Envelope) {

      Polygon polygon = new Polygon();
      polygon.addEnvelope((Envelope) inputGeometry, false);

      resultLocation = new MapGeometry(polygon, location.getSpatialReference());
    }

    resultLocation = GeometryUtil.project(resultLocation, outSR);

    return resultLocation;
  }

  private boolean passesSpatialFilter(MapGeometry location, String trackIdValue) {

    // When the related-feature connection is active, membership in the cache replaces the
    // geometric test entirely.
    if (relatedFeatureCache != null && relatedFeatureCache.isFoundRelatedFeaturesConnection()) {
      return relatedFeatureCache.isInCache(trackIdValue);
    }

    // With no filter or no location, the feature passes.
    if (spatialFilter != null && location != null) {
      Geometry locationGeometry = location.getGeometry();

      // A location without geometry is let through.
      if (locationGeometry == null) {
        return true;
      }

      // A feature passes if it lies within the envelope, or, for non-point geometries, if it
      // crosses it. A line partly inside therefore passes.
      if (GeometryEngine.within(locationGeometry, spatialFilter.getGeometry(),
          spatialFilter.getSpatialReference())) {
        return true;
      } else {
        // Points are not capable of crossing, so no use doing the check.
        if (locationGeometry.getType() == Geometry.Type.Point) {
          return false;
        }

        if (GeometryEngine.crosses(locationGeometry, spatialFilter.getGeometry(),
            spatialFilter.getSpatialReference())) {
          return true;
        }
      }

      return false;
    }
    return true;
  }

  /**
   * Build an outFields filter to mask fields as specified by a client query.
   * 
   * @param service The StreamService that defines the schema being generated.
   * @param properties A set of name value pairs to define the filter behavior.
   * @return An OutFieldFilter instance.
   * @throws IOException If there is a problem creating or examining the filter.
   */
  public static OutFieldFilter constructOutFilter(StreamService service,
      Map<String, String> properties) throws IOException {
    if (!properties.containsKey(OUT_FIELDS_PARAM)) {
      return null;
    }

    String outFieldsString = properties.get(OUT_FIELDS_PARAM);

    if (outFieldsString == null) {
      return null;
    }

    if (outFieldsString.length() == 0) {
      return null;
    }

    if (outFieldsString.equals("*")) {
      return null;
    }

    return new OutFieldFilter(outFieldsString, service.getSchema());
  }

  /**
   * Build a spatial filter expression from the geometry and spatialRel query parameters.
   * 
   * @param service The StreamService referencing the fields to filter.
   * @param properties A key-value mapping of property names to property values.
   * @param clientSR The spatial reference of incoming queries.
   * @return A geometry definition representing the spatial filter.
   * @throws IOException If the geometry is not an envelope or the relationship is not supported.
   */
  public static MapGeometry constructSpatialFilter(StreamService service,
      Map<String, String> properties, SpatialReference clientSR) throws IOException {
    if (!properties.containsKey(GEOMETRY_PARAM)) {
      return null;
    }

    String geometryString = properties.get(GEOMETRY_PARAM);
    if (geometryString == null) {
      return null;
    }

    if (geometryString.length() == 0) {
      return null;
    }

    MapGeometry candidateFilter = GeometryUtil.fromJson(geometryString);

    // Only envelope geometries are accepted. Any other type fails with an error.
    if (candidateFilter.getGeometry().getType() != Geometry.Type.Envelope) {
      throw new IOException(LOGGER.translate("STREAM_WEB_SOCKET_INVALID_FILTER_GEOMETRY"));
    }

    // If spatialRel is absent, it defaults to intersects, and intersects is the only value
    // accepted.
    String spatialRelationshipString = "esriSpatialRelIntersects";
    if (properties.containsKey(SPATIAL_RELATIONSHIP_PARAM)) {
      spatialRelationshipString = properties.get(SPATIAL_RELATIONSHIP_PARAM);
    }

    if (!"esriSpatialRelIntersects".equals(spatialRelationshipString)) {
      throw new IOException(LOGGER.translate("STREAM_WEB_SOCKET_INVALID_FILTER_RELATIONSHIP"));
    }

    // The filter is projected into the client's reference so that comparisons in
    // passesSpatialFilter use the same coordinates as the projected feature locations.
    if (!GeometryUtil.doSpatialReferencesMatch(candidateFilter.getSpatialReference(), clientSR)) {
      candidateFilter = projectSpatialFilter(candidateFilter, clientSR);
    }

    return candidateFilter;
  }

  /**
   * Build a where clause filter expression from the where clause query parameter.
   * 
   * @param service The StreamService referencing the fields to filter.
   * @param properties A key-value mapping of property names to property values.
   * @return A filter object that can be used to compare messages against criteria.
   * @throws IOException If a parsing problem occurs or if there is no field matching the name.
   */
  public static JsonFilter constructWhereFilter(StreamService service,
      Map<String, String> properties) throws IOException {
    if (!properties.containsKey(WHERE_CLAUSE_PARAM)) {
      return null;
    }

    String whereClause = properties.get(WHERE_CLAUSE_PARAM);
    if (whereClause == null) {
      return null;
    }

    if (whereClause.length() == 0) {
      return null;
    }

    // Parse the where clause
    Query query = new Query(whereClause);

    return query.buildFilter(service.getSchema());
  }

  /**
   * Return a SpatialReference that matches the criteria in the query properties.
   * 
   * @param service The StreamService that defines the schema being generated.
   * @param properties A set of name value pairs to define the filter behavior.
   * @return A SpatialReference that matches the outSR map.
   * @throws IOException If there is a problem creating the SpatialReference.
   */
  public static SpatialReference constructOutSR(StreamService service,
      Map<String, String> properties) throws IOException {
    if (!properties.containsKey(OUT_SPATIAL_REFERENCE_PARAM)) {
      return null;
    }

    String srString = properties.get(OUT_SPATIAL_REFERENCE_PARAM);

    SpatialReference sr = null;


    try {
      // outSR is first tried as a plain identifier, then parsed as a JSON spatial reference.
      // Anything else raises the same invalid-WKID error.
      sr = GeometryUtil.lookupSpatialReference(srString);
    } catch (IllegalArgumentException error) {
      sr = null;
    }

    if (sr != null) {
      return sr;
    }

    try {
      JsonNode srNode = service.parseJSON(srString);
      SpatialReferenceWrapper srw = SpatialReferenceWrapper.fromJson(srNode.toString());

      sr = srw.toSpatialReference();

      if (sr != null) {
        return sr;
      }

      // If all else fails, throw an exception so this is handled like any other bad input.
    } catch (IOException error) {
      throw new IOException(LOGGER.translate("STREAM_WEB_SOCKET_INVALID_WKID", "outSR"));
    }

    throw new IOException(LOGGER.translate("STREAM_WEB_SOCKET_INVALID_WKID", "outSR"));
  }

  /**
   * Get the JMX ObjectName created for this StreamWebSocket.
   */
  public ObjectName getObjectName() {
    return this.objectName;
  }

  
  @Override
  public boolean isOpen() {
    // Throws before onWebSocketConnect because the session is still null. close does the same.
    return session.isOpen();
  }

  @Override
  public void close() {
    session.close();
    if (relatedFeatureCache != null) {
      relatedFeatureCache.stop();
    }
  }

  @Override
  public String getWhereClause() {
    return whereClauseString;
  }

  @Override
  public String getSpatialFilter() {
    return geometryFilterString;
  }

  @Override
  public String getoutFields() {
    if (outFields == null) {
      return null;
    }
    return outFields.asString();
  }

  @Override
  public SpatialReference getSr() {
    return clientSR;
  }

  @Override
  public int getWkid() {
    // clientSR comes from the service or from outSR. It is null only if the service gives no
    // spatial reference.
    return clientSR.getID();
  }

  public long getMaxIdleTime() {
    return maxIdleTime;
  }

  /**
   * @return The ID associated with the web socket.
   */
  public String getId() {
    return guid;
  }

  /**
   * Send a PingMessage to the client on behalf of the client connection management system.
   */
  public void sendPing() throws IOException {
    // The ping payload is the single byte 0x9, within the 125-byte control-frame limit.
    session.getRemote().sendPing(ByteBuffer.wrap(new byte[] {PING_OP_CODE}));
  }

  /**
   * Send a close frame to the client.
   * @param message The close code and reason to send.
   */
  public void sendCloseFrame(CloseFrameMessage message) {
    if (session != null) {
      if (session.isOpen()) {
        session.close(message.code, message.message);
      }
    }
  }


  /**
   * Close the connection with an error, or remember the error until the connection is
   * established.
   * 
   * @param code The close code to give the client.
   * @param errorMessage A plain-English description to hand to the user.
   */
  public void closeWithError(int code, String errorMessage) {
    // Before connect there is no session, so the error is stored. Only the latest stored error is
    // sent.
    if (session == null) {
      this.failFastMessage = new CloseFrameMessage(code, errorMessage);
    } else {
      sendCloseFrame(new CloseFrameMessage(code, errorMessage));
    }
  }

  /**
   * A closure communication to send to the client.
   * 
   *
   */
  private class CloseFrameMessage {
    public int code;
    public String message;

    public CloseFrameMessage(int code, String message) {
      this.code = code;
      this.message = message;
    }
  }

  @Override
  public void onWebSocketClose(int statusCode, String reason) {
    if (service != null) {
      service.remove(this);
    }
    if (relatedFeatureCache != null) {
      relatedFeatureCache.stop();
    }
  }

  @Override
  public void onWebSocketConnect(Session session) {
    this.session = session;
    // The idle timeout is cached here so the JMX getter works without touching the session.
    this.maxIdleTime = session.getIdleTimeout();
    // A pending failure closes the socket as soon as it connects.
    if(failFastMessage != null) {
      sendCloseFrame(failFastMessage);
    }
  }

  @Override
  public void onWebSocketError(Throwable cause) {
    
  }

  @Override
  public void onWebSocketBinary(byte[] payload, int offset, int len) {
    // Not supported
  }

  @Override
  public synchronized void onWebSocketText(String message) {
    if (broadcasting) {
      try {
        service.publish(message);
      } catch (ValidationException e) {
        // Every client-caused exception is passed to the injection checker, which sees repeated
        // errors.
        injectionChecker.check(e);
        LOGGER.error(e.getMessage(), e);
        try {
          session.getRemote().sendString(
              JsonNodeFactory.instance.objectNode().put(ERROR, e.getMessage()).toPrettyString(), null);
        } catch (Throwable e1) {
          serviceLog.debug(
              LOGGER.translate("STREAM_WEB_SOCKET_LOST_CONNECTION", this.remoteAddress));
          // Unsubscribe the web socket
          service.remove(this);
        }
      }
    }

    // A socket whose connection type is neither broadcast nor subscribe ignores every incoming
    // message.
    if (subscribed) {
      JsonNode node;

      try {
        node = service.parseJSON(message);
      } catch (IOException e) {
        injectionChecker.check(e);
        ArrayList<String> errorList = new ArrayList<>();
        errorList.add(e.getMessage());
        sendStatusWithErrors(errorList);
        return;
      }

      // Do nothing if there is no field called "filter".
      if (node.has(FILTER)) {
        ArrayList<String> errorList = new ArrayList<>();
        JsonNode filter = node.get(FILTER);

        // If "filter" is null, clear all filters.
        if (filter.isNull()) {
          spatialFilter = null;
          geometryFilterString = null;
          whereFilter = null;
          whereClauseString = null;
          outFields = null;
        } else {

          // Filters are applied independently, so a valid part takes effect even when another part
          // fails. All errors are collected into one status reply.
          Map<String, String> properties = createStringMapFromJson(filter);

          try {
            // Spatial comes first, as in the constructor. It uses the clientSR fixed at connect
            // time, and outSR cannot be changed by a message.
            applySpatialFilter(properties);
          } catch (IOException ex) {
            injectionChecker.check(ex);
            // If there is an exception assigning a single part of the filter, continue processing
            // other parts, so that errors in several parts are all reported in the status
            // message.
            errorList.add(ex.getMessage());
          }
          try {
            applyWhereClause(properties);
          } catch (IOException ex) {
            injectionChecker.check(ex);
            errorList.add(ex.getMessage());
          }
          try {
            applyOutFields(properties);
          } catch (IOException ex) {
            injectionChecker.check(ex);
            errorList.add(ex.getMessage());
          }
        }
        sendStatusWithErrors(errorList);
      }
    }
  }
}
