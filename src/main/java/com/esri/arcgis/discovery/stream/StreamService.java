/*
 * Runs one named stream of JSON features. publish validates each feature against the service
 * definition's spatial reference, geometry type and attribute schema, then queueMessage sends it
 * to a broker queue named by completeServiceName. If bypassRabbitMQ is set, queueMessage instead
 * hands the feature straight to sendit. The broker delivers back through receive, and sendit fans
 * each feature out to every consumer websocket as a task on the shared executor. When keepLatest
 * is on, each queued message is also written by a keep-latest writer, which is created on first
 * use: a BDS upsert writer is preferred and a feature service archiver is the fallback. The
 * instance registers itself as an MBean for counts and rate, and most entry points synchronize on
 * it, sharing the bypass flag, producer and writers.
 */
package com.esri.arcgis.discovery.stream;

import com.esri.arcgis.bds.BDSClient;
import com.esri.arcgis.bds.BDSField;
import com.esri.arcgis.bds.BDSFieldType;
import com.esri.arcgis.bds.DataSource;
import com.esri.arcgis.bds.DataSourcesListener;
import com.esri.arcgis.bds.SaveMode;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.stream.api.StreamMessageSender;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.ges.core.http.GeoEventHttpClientService;
import com.esri.ges.datastore.bds.BDSService;
import com.esri.ges.framework.i18n.BundleLogger;
import com.esri.ges.framework.i18n.BundleLoggerFactory;
import com.esri.ges.manager.datastore.agsconnection.ArcGISServerConnection;
import com.esri.ges.manager.datastore.agsconnection.ArcGISServerConnectionManager;
import com.esri.ges.messaging.MessagingException;
import com.esri.ges.messaging.StreamListener;
import com.esri.ges.messaging.StreamMessaging;
import com.esri.ges.messaging.StreamProducer;
import com.esri.ges.transport.bds.BDSWriter;
import com.esri.ges.util.DateUtil;
import com.esri.ges.util.GESNetUtil;
import com.esri.ges.util.GeometryUtil;
import com.esri.ges.util.Validator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as the broker's delivery callback, the monitoring MBean, a listener for the keep-latest
 * data source appearing or disappearing, and a plain message-sender entry point that routes into
 * publish.
 */
public class StreamService implements StreamListener, StreamServiceMBean, DataSourcesListener, StreamMessageSender
{
  /**
   * Holds a description of a field present in Streaming Service
   */
  public static class FieldDescription
  {
    /**
     * typeString holds an Esri field type name. validate switches on it exactly, while
     * validateBDSchema and equals compare it ignoring case.
     */
    public String typeString;
    public boolean nullable;
    public String trueName;
    public String alias;
    /**
     * typeClass is never passed in; the constructor derives it from typeString.
     */
    public String typeClass;

    /**
     * Constructs a new instance of this class
     * @param typeString The type as string.
     * @param nullable Indicates whether this field accepts null values.
     * @param trueName The true/real name of the field
     * @param alias The alias of the field.
     */
    public FieldDescription(String typeString, boolean nullable, String trueName, String alias)
    {
      this.typeString = typeString;
      this.nullable = nullable;
      this.trueName = trueName;
      this.alias = alias;

      // Maps each type to a coarse class. For example, "esriFieldTypeDate" gives "Numeric", and
      // any unlisted type such as "esriFieldTypeGeometry" gives "Unknown". A null typeString
      // throws NullPointerException from the string switch.
      switch( typeString )
      {
        case "esriFieldTypeString":
        case "esriFieldTypeXML":
          this.typeClass = "String";
          break;
        case "esriFieldTypeSmallInteger":
        case "esriFieldTypeInteger":
        case "esriFieldTypeSingle":
        case "esriFieldTypeDouble":
        case "esriFieldTypeDate":
        case "esriFieldTypeOID":
          this.typeClass = "Numeric";
          break;
        default:
          this.typeClass = "Unknown";
          break;
      }
    }

    @Override
    public boolean equals(Object obj)
    {
      if( obj == null )
        return false;
      if( !FieldDescription.class.isAssignableFrom(obj.getClass()) )
        return false;
      final FieldDescription other = (FieldDescription) obj;
      // Equality uses only type and true name, both ignoring case, so nullable and alias are
      // ignored. For example, ("esriFieldTypeInteger", "Speed") equals ("ESRIFIELDTYPEINTEGER",
      // "speed") even when their aliases differ.
      if( (this.typeString.equalsIgnoreCase(other.typeString)) && (this.trueName.equalsIgnoreCase(other.trueName)) )
        return true;
      else
        return false;
    }
  }

  /**
   * Copy-on-write lists let sendit, shutdown and pingAllClientConnections iterate a snapshot while
   * sockets are added, or removed from executor threads through WebSocketServiceRequest.
   */
  private CopyOnWriteArrayList<StreamWebSocket> consumers = new CopyOnWriteArrayList<StreamWebSocket>();
  private CopyOnWriteArrayList<StreamWebSocket> broadcasters = new CopyOnWriteArrayList<StreamWebSocket>();

  private final String name;
  private String folder;
  private String completeServiceName;

  private ObjectMapper validationMapper = new ObjectMapper();
  private ObjectMapper filterMapper = new ObjectMapper();

  /**
   * At most one of these two writers is ever created for a service; the BDS writer is tried first.
   */
  private StreamArchiver keepLatestWriterFS;
  private BDSWriter keepLatestWriterBDS;
  /**
   * Records whether the BDS data source last passed its schema check. onCreation and onDeletion
   * switch on it, and createNewBDSWriter uses it to log a warning only on the first failure.
   */
  private boolean isKeepLatestValid = true;
  /**
   * Keeps a run of keep-latest failures to one logged error; it is cleared by the next successful
   * write.
   */
  private boolean isKeepLatestInError = false;

  private BundleLogger serviceLogger = null;
  private static final BundleLogger CONTAINER_LOGGER = BundleLoggerFactory.getLogger(StreamService.class,
      "StreamContainer");

  /**
   * Counts sendit calls in the current one-second window, which starts at timeOfLastCounterReset.
   */
  private long messageRate;
  private long timeOfLastCounterReset;
  private MBeanServer mBeanServer;
  private ObjectName objectName;
  private Map<String, StreamService> container;
  private String myKey;
  private GeoEventHttpClientService httpService;
  private String exchangeHostName;
  /**
   * Volatile because publishers, reconnect and disconnect read and write it from different
   * threads. When true, features skip the broker and go straight to local consumers.
   */
  private volatile boolean bypassRabbitMQ;
  private ExecutorService executor;
  private ArcGISServerConnectionManager arcGISServerConnectionManagerService;
  private BDSService bdsService;
  private StreamMessaging messagingService;
  private long rabbitMessageTTL;
  /**
   * Throttles reconnectToRabbitMQ to at most one real attempt every 2000 ms.
   */
  private volatile long lastReconnectAttempt;
  private StreamProducer producer;
  private StreamServiceDefinition ssd;

  public StreamService(String folder, String name, String exchangeHostName, MBeanServer mBeanServer, String myKey,
      Map<String, StreamService> container, GeoEventHttpClientService httpService, ConfigStore configStore,
      ExecutorService executor, long rabbitMessageTTL, ArcGISServerConnectionManager arcGISServerConnectionManagerService,
      BDSService bdsService, StreamMessaging messagingService)
          throws AdminException, JsonProcessingException, IOException
  {
    this.myKey = myKey;
    this.container = container;
    this.mBeanServer = mBeanServer;
    this.httpService = httpService;
    this.exchangeHostName = exchangeHostName;
    this.name = name;
    this.folder = folder;
    // With folder "Traffic" and name "Cars" this gives "Traffic/Cars"; a null folder gives just
    // "Cars". The value names the MBean, the logger, the producer and the subscription.
    if( folder != null )
      completeServiceName = folder + "/" + name;
    else
      completeServiceName = name;
    this.executor = executor;
    this.rabbitMessageTTL = rabbitMessageTTL;
    this.arcGISServerConnectionManagerService = arcGISServerConnectionManagerService;
    this.bdsService = bdsService;
    this.messagingService = messagingService;

    try
    {
      objectName = new ObjectName(getClass().getPackage().getName() + ":type=StreamService,name="
          + completeServiceName);
      // An MBean left under the same name is dropped first, so re-creating a service replaces it
      // instead of failing. JMX errors are only logged and construction continues.
      if( mBeanServer.isRegistered(objectName) )
        mBeanServer.unregisterMBean(objectName);
      mBeanServer.registerMBean(this, objectName);
    }
    catch( MBeanRegistrationException | InstanceNotFoundException | InstanceAlreadyExistsException
        | NotCompliantMBeanException | MalformedObjectNameException ex )
    {
      CONTAINER_LOGGER.error("STREAM_SERVICE_JMX_ERROR", ex);
    }

    serviceLogger = BundleLoggerFactory.getLogger(StreamService.class, "StreamService-" + completeServiceName);

    // parse definition
    ssd = new StreamServiceDefinition(configStore, folder, name);

    // Connects last, once ssd is set, because receive leads to sendit, which reads ssd.sr. A
    // connect failure leaves the constructor as IOException.
    connectToRabbitMQ();
  }

  /**
   * Follows the same steps as the other constructor, but takes an already parsed definition, whose
   * folder and name become this service's.
   */
  public StreamService(StreamServiceDefinition ssd, String exchangeHostName, MBeanServer mBeanServer, String myKey,
      Map<String, StreamService> container, GeoEventHttpClientService httpService, ExecutorService executor,
      long rabbitMessageTTL, ArcGISServerConnectionManager arcGISServerConnectionManagerService,
      BDSService bdsService, StreamMessaging messagingService)
          throws AdminException, JsonProcessingException, IOException
  {
    this.ssd = ssd;
    this.myKey = myKey;
    this.container = container;
    this.mBeanServer = mBeanServer;
    this.httpService = httpService;
    this.exchangeHostName = exchangeHostName;
    this.name = ssd.name;
    this.folder = ssd.folder;
    if( folder != null )
      completeServiceName = folder + "/" + name;
    else
      completeServiceName = name;
    this.executor = executor;
    this.rabbitMessageTTL = rabbitMessageTTL;
    this.arcGISServerConnectionManagerService = arcGISServerConnectionManagerService;
    this.bdsService = bdsService;
    this.messagingService = messagingService;

    try
    {
      objectName = new ObjectName(getClass().getPackage().getName() + ":type=StreamService,name="
          + completeServiceName);
      if( mBeanServer.isRegistered(objectName) )
        mBeanServer.unregisterMBean(objectName);
      mBeanServer.registerMBean(this, objectName);
    }
    catch( MBeanRegistrationException | InstanceNotFoundException | InstanceAlreadyExistsException
        | NotCompliantMBeanException | MalformedObjectNameException ex )
    {
      CONTAINER_LOGGER.error("STREAM_SERVICE_JMX_ERROR", ex);
    }

    serviceLogger = BundleLoggerFactory.getLogger(StreamService.class, "StreamService-" + completeServiceName);

    // Connects only after every field is set, for the same reason as the other constructor.
    connectToRabbitMQ();
  }

  // this is called by rabbit MQ when the stream service subscribed to rabbitmq
  @Override
  public synchronized void receive(byte[] bytes)
  {
    // A null or empty delivery is ignored.
    if( bytes != null && bytes.length > 0 )
    {
      try
      {
        // parse message structure
        String message = new String(bytes);
        JsonNode tree = null;
        // Parsing holds the lock of validationMapper, the same lock publish uses around this
        // mapper.
        synchronized (validationMapper)
        {
          tree = validationMapper.readTree(message);
        }
        
        if( tree != null )
        {
          // Deliveries are not validated again here, since publish validated them before queueing.
          // An array such as [{...},{...}] makes two sendit calls and raises messageRate by two.
          if( tree.isArray() )
          {
            for( JsonNode element: tree )
              sendit(element);
          }
          else
          {
            sendit(tree);
          }
        }
      }
      catch( Exception ex )
      {

      }
    }
  }

  private void connectToRabbitMQ() throws IOException
  {
    try
    {
      // A connected producer is reused, and a new one is made only when it is absent or
      // disconnected. The subscription is renewed on every call so the queue picks up the current
      // TTL argument.
      if( producer == null || !producer.isConnected() )
      {
        producer = messagingService.createProducer(completeServiceName);
      }
      Map<String, Object> queueArgs = new HashMap<>();
      queueArgs.put("x-message-ttl", rabbitMessageTTL);
      messagingService.subscribe(completeServiceName, queueArgs, this);
    }
    catch( Exception error )
    {
      // Any failure is wrapped as IOException. reconnectToRabbitMQ relies on that exception to
      // leave bypassRabbitMQ set.
      throw new IOException(error);
    }
  }

  public void setRabbitMessageTTL(long newTTL)
  {
    rabbitMessageTTL = newTTL;
    // While bypassing, only the value is stored, and the next successful connect applies it.
    // Otherwise the subscription is torn down and rebuilt. That rebuild may be throttled, and then
    // bypass stays on until a later queueMessage retries.
    if( !bypassRabbitMQ )
    {
      disconnectFromRabbitMQ();
      reconnectToRabbitMQ();
    }
  }

  public void addConsumer(StreamWebSocket ws)
  {
    consumers.add(ws);
  }

  public void addBroadcaster(StreamWebSocket ws)
  {
    broadcasters.add(ws);
  }

  /**
   * Removes the socket from both lists, so callers need not know its role. MBean unregister errors
   * are ignored.
   */
  public void remove(StreamWebSocket ws)
  {
    try
    {
      consumers.remove(ws);
      broadcasters.remove(ws);
      mBeanServer.unregisterMBean(ws.getObjectName());
    }
    catch( MBeanRegistrationException | InstanceNotFoundException e )
    {
      // ignore
    }
  }

  /**
   * Every element of an array is validated before any is queued, so one bad element rejects the
   * whole batch. For example, [good, bad] throws from the second element and sends nothing. An
   * IOException while parsing is reported as a parse error.
   */
  public synchronized void publish(String message) throws ValidationException
  {
    try
    {
      JsonNode tree = null;
      synchronized (validationMapper)
      {
        tree = validationMapper.readTree(message);
      }

      // A null parse result is treated the same as malformed JSON.
      if( tree == null )
        throw new ValidationException(serviceLogger.translate("STREAM_SERVICE_PARSE_ERROR"));

      if( tree.isArray() )
      {
        for( JsonNode element: tree )
        {
          validate(element);
        }
        for( JsonNode element: tree )
          queueMessage(element.toString(), element); // accept message
      }
      else
      {
        validate(tree); // validate geometry and attributes

        queueMessage(message, tree); // accept message
      }
    }
    catch( IOException ex )
    {
      throw new ValidationException(serviceLogger.translate("STREAM_SERVICE_PARSE_ERROR"));
    }
  }

  /**
   * Delivers one feature, then does keep-latest storage. Every Throwable is caught and logged at
   * the end, so publish never sees delivery or storage errors.
   */
  private synchronized void queueMessage(String message, JsonNode node)
  {
    try
    {
      // While bypassing, the feature goes straight to local consumers, and each call tries a
      // throttled reconnect.
      if( bypassRabbitMQ )
      {
        sendit(node);
        // attempt to reconnect to RabbitMQ
        reconnectToRabbitMQ();
      }
      else
      {
        try
        {
          queueMessageInternal(message);
        }
        catch( MessagingException error )
        {
          // After a failed send the connection is dropped and one reconnect is tried. If that
          // reconnect is throttled or fails, bypass stays set and the feature still reaches local
          // consumers. A second send failure goes to the outer catch, which also skips keep-latest
          // for this message.
          disconnectFromRabbitMQ();
          reconnectToRabbitMQ();
          if( bypassRabbitMQ )
            sendit(node);
          else
            queueMessageInternal(message);
        }
      }

      // Storage runs after delivery, and its errors are caught separately so they never affect
      // delivery.
      if( ssd.keepLatest )
      {
        try
        {
          // obtain track id
          JsonNode attributes = node.get("attributes");
          String trackID = null;
          // trackID stays null when the track field is absent. timestamp stays null when no
          // timestamp field is configured or the message lacks it.
          if( attributes.has(ssd.trackIdFieldName) )
            trackID = attributes.get(ssd.trackIdFieldName).asText();
          Date timestamp = null;
          if( ssd.timestampFieldName != null && attributes.has(ssd.timestampFieldName) )
          {
            String timestampStr = attributes.get(ssd.timestampFieldName).asText();
            if( timestampStr != null )
              timestamp = DateUtil.convert(timestampStr);
          }

          // handle keep latest writer
          if( keepLatestWriterBDS == null && keepLatestWriterFS == null )
          {
            // only one type of keep latest writer is allowed per service, so we should try to
            // create one BDS keep latest archiver if possible.
            if( Validator.isNotBlank(ssd.keepLatestDatastoreUrl)
                && Validator.isNotBlank(ssd.keepLatestDataSourceName) )
            {
              // try to create a BDS keep latest archiver
              try
              {
                keepLatestWriterBDS = createNewBDSWriter(ssd, SaveMode.Upsert);
                if( keepLatestWriterBDS != null )
                {
                  // Unregistering first keeps this listener from being registered twice when the
                  // writer is rebuilt.
                  bdsService.unregisterListener(ssd.keepLatestDataSourceName, this);
                  bdsService.registerListener(ssd.keepLatestDataSourceName, this);
                  isKeepLatestValid = true;
                }
                else
                  isKeepLatestValid = false;
              }
              catch( Exception errorBDS )
              {
                keepLatestWriterBDS = null;
              }
            }

            // create the FS keep latest archiver in case we don't have a BDS one.
            if( keepLatestWriterBDS == null && Validator.isNotBlank(ssd.featuresUrl) )
            {
              // The lookup does not require BDS support and may return null; the null connection
              // is still passed to the archiver.
              ArcGISServerConnection agsConnection = findArcGISServerConnection(ssd.featuresUrl, false);
              keepLatestWriterFS = new FeatureServiceStreamArchiver(agsConnection, httpService, ssd.featuresUrl,
                  ssd.trackIdFieldName, ssd.timestampFieldName, ssd.updateInterval, ssd.maximumFeatureAgeMinutes);
            }
          }

          // send the message if a writer is available
          if( keepLatestWriterBDS != null )
          {
            keepLatestWriterBDS.writeFeature(trackID, timestamp, message);
            isKeepLatestInError = false;
          }
          else if( keepLatestWriterFS != null )
          {
            keepLatestWriterFS.archive(message, trackID);
            isKeepLatestInError = false;
          }
        }
        catch( Exception error )
        {
          // Logs only on the first failure of a run; isKeepLatestInError suppresses the rest until
          // a write succeeds.
          if( !isKeepLatestInError )
          {
            CONTAINER_LOGGER.error("STREAM_SERVICE_KEEP_LATEST_FAILURE",
                new Object[] {error.getMessage()});
            CONTAINER_LOGGER.info(error.getMessage(), error);
          }
          isKeepLatestInError = true;
        }
      }
    }
    catch( Throwable error )
    {
      CONTAINER_LOGGER.error("STREAM_SERVICE_SENDING_FAILURE", error);
    }
  }

  /**
   * Maps BDS types onto the Esri names the schema uses. For example, Boolean gives string, Long
   * gives integer, and GeoPoint gives geometry. Null or unlisted types give "unknown", which
   * matches no schema type, so such a field is reported as a type mismatch.
   */
  private String toEsriFieldType(BDSFieldType bdsFieldType)
  {
    if( bdsFieldType == null )
      return "unknown";

    switch( bdsFieldType )
    {
      case Boolean:
      case String:
        return "esriFieldTypeString";
      case GeoPoint:
      case GeoShape:
        return "esriFieldTypeGeometry";
      case Double:
        return "esriFieldTypeDouble";
      case Float:
        return "esriFieldTypeSingle";
      case Integer:
      case Long:
        return "esriFieldTypeInteger";
      case Date:
        return "esriFieldTypeDate";
      case Short:
        return "esriFieldTypeSmallInteger";
      default:
        return "unknown";
    }
  }

  /**
   * Searches in three passes and the first pass with a match wins: the exact URL, then the same
   * host, then a non-blank referer on the same host. Each pass also requires BDS support when
   * requiresBDS is true. It returns null if all three passes find nothing.
   */
  private ArcGISServerConnection findArcGISServerConnection(String serviceUrl, boolean requiresBDS)
  {
    Collection<ArcGISServerConnection> connections = arcGISServerConnectionManagerService.getArcGISServerConnections();

    // 1. Try to find a connection that matches the serviceUrl
    Optional<ArcGISServerConnection> connectionOpt = connections.stream().filter(connection -> {
      String url = "";
      if( connection.getUrl() != null )
        url = connection.getUrl().toString();

      // The comparison ignores case; a connection with a null URL compares as the empty string and
      // so never matches a non-empty serviceUrl.
      boolean urlMatches = serviceUrl.equalsIgnoreCase(url);
      boolean bdsMatches = requiresBDS ? connection.supportsBDS() : true;

      return urlMatches && bdsMatches;
    }).findFirst();

    if( connectionOpt.isPresent() )
      return connectionOpt.get();

    // 2. Try to find a connection that matches the serviceUrl host name
    connectionOpt = connections.stream().filter(connection -> {
      String url = "";
      if( connection.getUrl() != null )
      {
        url = connection.getUrl().toString();
      }
      boolean hostNameMatches = GESNetUtil.haveSameHost(url, serviceUrl);
      boolean bdsMatches = requiresBDS ? connection.supportsBDS() : true;

      return hostNameMatches && bdsMatches;
    }).findFirst();

    if( connectionOpt.isPresent() )
      return connectionOpt.get();

    // 3. Try to find a connection that matches the serviceUrl referer
    connectionOpt = connections.stream().filter(connection -> {
      String referer = "";
      if( connection.getReferer() != null )
      {
        referer = connection.getReferer();
      }

      if( referer.isEmpty() )
        return false;

      boolean refererMatches = GESNetUtil.haveSameHost(referer, serviceUrl);
      boolean bdsMatches = requiresBDS ? connection.supportsBDS() : true;

      return refererMatches && bdsMatches;
    }).findFirst();

    // null when no connection matches the serviceUrl
    return connectionOpt.orElse(null);
  }

  /**
   * Returns null when no BDS-capable connection is found, when no client can be made, or when the
   * data source schema does not match. Warnings are logged only while isKeepLatestValid is still
   * true, so repeated failures stay quiet.
   */
  private BDSWriter createNewBDSWriter(StreamServiceDefinition ssd, SaveMode writeMode)
  {
    ArcGISServerConnection agsConnection = findArcGISServerConnection(ssd.keepLatestDatastoreUrl, true);
    if( agsConnection == null )
    {
      if( isKeepLatestValid ) // Only log when transitioning from valid to invalid
        serviceLogger.warn("STREAM_SERVICE_BDS_INVALID_DS",
            new Object[] {ssd.keepLatestDataSourceName, ssd.keepLatestDatastoreUrl});

      return null;
    }

    BDSClient client = bdsService.createClient(agsConnection.getLabel(),
        agsConnection.getManagedDatabasesDetails());
    if( client == null )
    {
      if( isKeepLatestValid ) // Only log when transitioning from valid to invalid
        serviceLogger.warn("STREAM_SERVICE_BDS_INVALID_CLIENT",
            new Object[] {ssd.keepLatestDataSourceName, ssd.keepLatestDatastoreUrl});

      return null;
    }

    // The writer keys rows by the track id field, so with Upsert each track keeps only its latest
    // feature.
    BDSWriter writer = new BDSWriter(client, ssd.keepLatestDataSourceName, // datasource name
        ssd.trackIdFieldName,                           // field id
        writeMode,                                      // Always upsert since we are only storing only the last observation
        ssd.keepLatestFlushInterval,                    // flush Interval
        ssd.keepLatestMaxTransactionSize,               // Max transaction size
        ssd.keepLatestWriteConcurrencyLevel,            // Write concurrency level
        ssd.geometryFieldName);                         // geometry field name
    
    // validate whether the bds writter has the correct schema.
    if( validateBDSchema(writer, ssd.keepLatestDataSourceName, ssd.keepLatestDatastoreUrl) )
      return writer;
    else
      return null;
  }

  /**
   * Acts only while the writer is marked invalid. If the schema now checks out, any old writer is
   * stopped and a new one is built, and validity follows whether that build succeeded.
   */
  @Override
  public synchronized void onCreation(String dataSourceName)
  {
    if( !isKeepLatestValid )
    {
      // verify if the schema is valid
      if( validateBDSchema(keepLatestWriterBDS, ssd.keepLatestDataSourceName, ssd.keepLatestDatastoreUrl) )
      {
        serviceLogger.info("STREAM_SERVICE_BDS_DATASOURCE_FOUND", new Object[] {dataSourceName});

        if( keepLatestWriterBDS != null )
        {
          keepLatestWriterBDS.stop();
          keepLatestWriterBDS = null;
        }

        keepLatestWriterBDS = createNewBDSWriter(ssd, SaveMode.Upsert);
        isKeepLatestValid = keepLatestWriterBDS != null;
      }
    }
  }

  /**
   * Acts only on the valid-to-invalid change: it logs once, stops the writer and marks it invalid
   * so onCreation can rebuild it.
   */
  @Override
  public synchronized void onDeletion(String dataSourceName)
  {
    if( isKeepLatestValid )
    {
      serviceLogger.error("STREAM_SERVICE_BDS_DATASOURCE_NOT_FOUND", new Object[] {dataSourceName});

      keepLatestWriterBDS.stop();
      isKeepLatestValid = false;
    }
  }

  /**
   * Finds the data source by exact name, drops the object id, global id and "_id" fields and any
   * geometry fields, then checks the field count and each field's name and type against the
   * schema. For example, objectid, _id, shape (GeoPoint), speed (Double) and name (String),
   * checked against a schema {speed: Double, name: String}, filter down to 2 fields and pass.
   */
  private boolean validateBDSchema(BDSWriter writer, String dataSourceName, String datastoreUrl)
  {
    if( writer == null || writer.getClient() == null )
    {
      serviceLogger.warn("STREAM_SERVICE_BDS_INVALID_CLIENT", new Object[] {dataSourceName, datastoreUrl});
      return false;
    }

    BDSClient bdsClient = writer.getClient();
    Optional<DataSource> dataSourceOpt = Arrays.stream(bdsClient.getDataSources())
        .filter(ds -> dataSourceName.equals(ds.getName()))
        .findFirst();

    // A missing data source fails without logging a warning.
    if( dataSourceOpt == null || !dataSourceOpt.isPresent() )
      return false;

    // check attribute definitions
    DataSource dataSource = dataSourceOpt.get();
    BDSField[] bdsFields = dataSource.getFields();
    Map<String, String> properties = dataSource.getProperties();
    // Falls back to "objectid" and "globalid" when the data source properties do not name these
    // fields.
    String oidFieldName = properties.get("oidFieldName");
    if( Validator.isBlank(oidFieldName) )
    {
      oidFieldName = "objectid";
    }
    String globalIdFieldName = properties.get("globalIdFieldName");
    if( Validator.isBlank(globalIdFieldName) )
    {
      globalIdFieldName = "globalid";
    }

    List<String> reservedFieldNames = new ArrayList<>();
    reservedFieldNames.add(oidFieldName.toLowerCase());
    reservedFieldNames.add(globalIdFieldName.toLowerCase());
    reservedFieldNames.add("_id");

    List<BDSField> filteredBDSFields = Arrays.stream(bdsFields)
        .filter(field -> {
          // Names are lowercased before the reserved-name check, as are the reserved names, so
          // "OBJECTID" is excluded as well.
          String fieldName = field.getName().toLowerCase();
          return !reservedFieldNames.contains(fieldName) && field.getType() != BDSFieldType.GeoPoint
              && field.getType() != BDSFieldType.GeoShape;
        })
        .collect(Collectors.toList());

    // The count check runs first, so a missing or extra field fails before any per-field messages
    // are built.
    if( ssd.schema.numberOfFields() != filteredBDSFields.size() )
    {
      serviceLogger.warn("STREAM_SERVICE_BDS_NUMBER_OF_FIELDS_MISMATCH", new Object[] {dataSourceName, name});
      return false;
    }

    // All name and type mismatches are collected and logged together as one comma-joined warning.
    List<String> validationMessages = new ArrayList<>();

    for( BDSField bdsField: filteredBDSFields )
    {
      FieldDescription fieldDescription = ssd.schema.lookupField(bdsField.getName());
      if( fieldDescription == null )
      {
        validationMessages
        .add(serviceLogger.translate("STREAM_SERVICE_BDS_ATTRIBUTE_MISMATCH",
            new Object[] {dataSourceName, bdsField.getName()}));
        continue;
      }

      String esriFieldType = toEsriFieldType(bdsField.getType());
      if( !fieldDescription.typeString.equalsIgnoreCase(esriFieldType) )
        validationMessages.add(serviceLogger.translate("STREAM_SERVICE_BDS_ATTRIBUTE_TYPE_MISMATCH",
            new Object[] {bdsField.getName(), esriFieldType, fieldDescription.typeString}));
    }

    if( !validationMessages.isEmpty() )
    {
      serviceLogger.warn("STREAM_SERVICE_BDS_INVALID_SCHEMA",
          new Object[] {dataSourceName, name, StringUtils.join(validationMessages, ",")});
      return false;
    }

    return true;
  }

  /**
   * Returns without sending when the message is empty or no producer is connected. No exception is
   * raised, so queueMessage treats this as a successful send.
   */
  private void queueMessageInternal(String message) throws MessagingException
  {
    if( message == null || message.isEmpty() || producer == null || !producer.isConnected() )
      return;
    // send to rabbitmq
    producer.send(message.getBytes());
  }

  public SpatialReference getSpatialReference()
  {
    return ssd.sr;
  }

  public String getGeometryType()
  {
    return ssd.serviceDeclaredGeometryType;
  }
  
  public String getGeometryField()
  {
    return ssd.geometryFieldName;
  }

  @Override
  public String getName()
  {
    return name;
  }

  public String getFolder()
  {
    return folder;
  }

  /**
   * Disconnects from the broker first so no further deliveries arrive. Then each socket's MBean is
   * unregistered and the socket is closed with WebSocket code 1001 (going away). Every step
   * swallows its own errors so one bad socket cannot stop the cleanup.
   */
  public void shutdown()
  {
    disconnectFromRabbitMQ();

    for( StreamWebSocket ws: consumers )
    {
      try
      {
        // de-register the websocket MBean
        mBeanServer.unregisterMBean(ws.getObjectName());
      }
      catch( Exception e )
      {
        // do nothing
      }

      try
      {
        ws.closeWithError(1001, "The Service is being removed.");
      }
      catch( Exception e )
      {
        // do nothing
      }
    }

    consumers.clear();

    for( StreamWebSocket ws: broadcasters )
    {
      try
      {
        // de-register the websocket MBean
        mBeanServer.unregisterMBean(ws.getObjectName());
      }
      catch( Exception e )
      {
        // do nothing
      }
      try
      {
        ws.closeWithError(1001, "The Service is being removed.");
      }
      catch( Exception e )
      {
        // do nothing
      }
    }
    broadcasters.clear();

    try
    {
      // de-register the streamservice MBean
      mBeanServer.unregisterMBean(objectName);
    }
    catch( Exception e )
    {
      // do nothing
    }

    // Only the BDS writer is stopped here, and its data source listener is removed along with it.
    if( keepLatestWriterBDS != null )
    {
      keepLatestWriterBDS.stop();
      bdsService.unregisterListener(ssd.keepLatestDataSourceName, this);
    }
  }

  /**
   * Uses a separate mapper and lock, so parsing filters never waits on message validation.
   */
  public JsonNode parseJSON(String filterString) throws JsonProcessingException, IOException
  {
    JsonNode filter = null;
    synchronized (filterMapper)
    {
      filter = filterMapper.readTree(filterString);
    }

    return filter;
  }

  /**
   * If the geometry is missing or cannot be parsed, location stays null. The cast requires an
   * object node, so any other node type throws ClassCastException. For the rate: with a reset at
   * t=0 and features at 200 and 500 ms, the rate is 2; a feature at 1300 ms resets it and the rate
   * becomes 1.
   */
  private synchronized void sendit(JsonNode tree) throws IOException
  {
    MapGeometry location = null;

    try
    {
      location = GeometryUtil.fromJson(tree.get("geometry").toString());
    }
    catch( Exception e )
    {
      // ignore the geometry can be processed later if needed.
    }

    FeatureMessage feature = new FeatureMessage((ObjectNode) tree, location, ssd.sr);

    long now = System.currentTimeMillis();
    if( (now - timeOfLastCounterReset) > 1000 )
    {
      timeOfLastCounterReset = now;
      messageRate = 0;
    }
    messageRate++;

    // Only consumers receive features; broadcasters are never sent to. If the executor is
    // unusable, the failure is logged once per consumer and that push is skipped.
    for( StreamWebSocket ws: consumers )
    {
      if( executor == null )
      {
        serviceLogger.error("Executor service is null.");
      }
      else if( executor.isTerminated() )
      {
        serviceLogger.error("Executor service is terminated.");
      }
      else if( executor.isShutdown() )
      {
        serviceLogger.error("Executor service is shutdown.");
      }
      else
      { // queue a push to each registered client on the executor
        executor.execute(new WebSocketServiceRequest(ws, feature));
      }
    }
  }

  /**
   * When a push fails, the socket is removed from both lists and its MBean is unregistered, so
   * later features are not queued for it.
   */
  public class WebSocketServiceRequest implements Runnable
  {
    private StreamWebSocket ws;
    private FeatureMessage feature;

    public WebSocketServiceRequest(StreamWebSocket ws, FeatureMessage feature)
    {
      this.ws = ws;
      this.feature = feature;
    }

    @Override
    public void run()
    {
      try
      {
        ws.send(feature);
      }
      catch( Exception e )
      {
        remove(ws);
      }
    }
  }

  private boolean requestAlreadyExist(StreamWebSocket ws)
  {
    Iterator<Runnable> itr = ((ThreadPoolExecutor) executor).getQueue().iterator();
    while (itr.hasNext())
    {
      StreamWebSocket currentWS = ((WebSocketServiceRequest) itr.next()).ws;
      if( ws.getId().equals(currentWS.getId()) )
        return true;
    }
    return false;
  }

  /**
   * A missing or null geometry is accepted. The geometry's own spatial reference is used when
   * present, and otherwise the service's. Line and Polyline both require esriGeometryPolyline, and
   * Unknown is always rejected. A geometry that cannot be parsed is reported as a parse error.
   */
  private void validate(JsonNode message) throws ValidationException
  {
    if( message == null )
      throw new ValidationException(serviceLogger.translate("STREAM_SERVICE_INVALID_JSON"));

    // validate geometry
    if( message.has("geometry") && !message.get("geometry").isNull() )
    {
      try
      {
        Geometry.Type messageGeometryType;
        MapGeometry mapGeometry = GeometryUtil.fromJson(message.get("geometry").toString());
        SpatialReference messageSR = ssd.sr;
        Geometry geometry;

        if( mapGeometry.getSpatialReference() != null )
        {
          messageSR = mapGeometry.getSpatialReference();
        }

        if( !GeometryUtil.doSpatialReferencesMatch(messageSR, ssd.sr, true) )
        {
          throw new ValidationException(serviceLogger.translate("STREAM_SERVICE_WKID_MISMATCH"));
        }

        geometry = mapGeometry.getGeometry();
        messageGeometryType = geometry.getType();
        switch( messageGeometryType )
        {
          case Point:
            if( ssd.serviceDeclaredGeometryType.equals("esriGeometryPoint") )
            {
            }
            else
            {
              throw new ValidationException(serviceLogger.translate("STREAM_SERVICE_POINT_MISMATCH",
                  new Object[] {ssd.serviceDeclaredGeometryType}));
            }
            break;
          case Envelope:
            if( ssd.serviceDeclaredGeometryType.equals("esriGeometryEnvelope") )
            {
            }
            else
            {
              throw new ValidationException(serviceLogger.translate("STREAM_SERVICE_ENVELOPE_MISMATCH",
                  new Object[] {ssd.serviceDeclaredGeometryType}));
            }
            break;
          case Line:
            if( ssd.serviceDeclaredGeometryType.equals("esriGeometryPolyline") )
            {
            }
            else
            {
              throw new ValidationException(serviceLogger.translate("STREAM_SERVICE_LINE_MISMATCH",
                  new Object[] {ssd.serviceDeclaredGeometryType}));
            }
            break;
          case MultiPoint:
            if( ssd.serviceDeclaredGeometryType.equals("esriGeometryMultipoint") )
            {
            }
            else
            {
              throw new ValidationException(
                  serviceLogger.translate("STREAM_SERVICE_MULTIPOINT_MISMATCH",
                      new Object[] {ssd.serviceDeclaredGeometryType}));
            }
            break;
          case Polygon:
            if( ssd.serviceDeclaredGeometryType.equals("esriGeometryPolygon") )
            {
            }
            else
            {
              throw new ValidationException(serviceLogger.translate("STREAM_SERVICE_POLYGON_MISMATCH",
                  new Object[] {ssd.serviceDeclaredGeometryType}));
            }
            break;
          case Polyline:
            if( ssd.serviceDeclaredGeometryType.equals("esriGeometryPolyline") )
            {
            }
            else
            {
              throw new ValidationException(serviceLogger.translate("STREAM_SERVICE_POLYLINE_MISMATCH",
                  new Object[] {ssd.serviceDeclaredGeometryType}));
            }
            break;
          case Unknown:
            throw new ValidationException(serviceLogger.translate("STREAM_SERVICE_UKNOWN_GEOMETRY",
                new Object[] {ssd.serviceDeclaredGeometryType}));
        }
      }
      catch( IOException e )
      {
        throw new ValidationException(serviceLogger.translate("STREAM_SERVICE_GEOMETRY_PARSE_ERROR",
            new Object[] {ssd.serviceDeclaredGeometryType}));
      }
    }

    // validate attributes
    if( message.has("attributes") )
    {
      JsonNode attributes = message.get("attributes");
      if( attributes.isNull() || !attributes.isObject() )
      {
        throw new ValidationException(serviceLogger.translate("STREAM_SERVICE_MISSING_ATTRIBUTES"));
      }
      else
      {
        Iterator<String> it = attributes.fieldNames();
        while (it.hasNext())
        {
          String name = it.next();
          FieldDescription fieldDescription = ssd.schema.lookupField(name);
          if( fieldDescription == null )
            throw new ValidationException(
                serviceLogger.translate("STREAM_SERVICE_UNEXPECTED_ATTRIBUTE", new Object[] {name}));
          else
          {
            JsonNode value = attributes.get(name);
            // A null value passes only when the field is nullable, and then the type check is
            // skipped.
            if( value.isNull() )
            {
              if( fieldDescription.nullable )
                continue;
              else
              {
                throw new ValidationException(
                    serviceLogger.translate("STREAM_SERVICE_NULL_ATTRIBUTE", new Object[] {name}));
              }
            }

            boolean match = true;
            switch( fieldDescription.typeString )
            {
              case "esriFieldTypeString":
              case "esriFieldTypeXML":
                if( !value.isTextual() )
                  match = false;
                break;

              // Values beyond the short range are rejected. For example, 40000 converts to int but
              // is above 32767, so it fails, while -5 passes.
              case "esriFieldTypeSmallInteger":
                if( !value.isShort() )
                {
                  if( value.canConvertToInt() )
                  {
                    int intValue = value.asInt();
                    if( (intValue > Short.MAX_VALUE) || (intValue < Short.MIN_VALUE) )
                      match = false;
                  }
                  else
                    match = false;
                }
                break;

              case "esriFieldTypeInteger":
                if( !value.canConvertToInt() && !value.isLong() )
                  match = false;
                break;

              case "esriFieldTypeSingle":
                if( !value.isFloat() && !value.canConvertToInt() )
                  match = false;
                break;

              case "esriFieldTypeDouble":
                if( !value.isNumber() )
                  match = false;
                break;

              // The date must be a number convertible to long, so a text date fails.
              case "esriFieldTypeDate":
                if( !value.canConvertToLong() )
                  match = false;
                break;

              // Type strings not listed in this switch accept any non-null value, because match
              // stays true.
              case "esriFieldTypeOID":
                if( !value.canConvertToInt() )
                  match = false;
                break;
            } // switch

            if( !match )
              throw new ValidationException(serviceLogger.translate("STREAM_SERVICE_INVALID_TYPE",
                  new Object[] {name, fieldDescription.typeString}));

          } // else
        } // while
      } // else
    } // has attributes
  }

  public FeatureSchema getSchema()
  {
    return ssd.schema;
  }

  public String getCompleteServiceName()
  {
    return completeServiceName;
  }

  @Override
  public int getSubscriberCount()
  {
    return consumers.size();
  }

  @Override
  public int getBroadcasterCount()
  {
    return broadcasters.size();
  }

  /**
   * If the window is older than a second, this returns 0. An idle stream therefore reads 0 even
   * though only sendit resets the counter.
   */
  @Override
  public long getMessageRate()
  {
    long now = System.currentTimeMillis();
    if( (now - timeOfLastCounterReset) > 1000 )
      return 0;

    return messageRate;
  }

  /**
   * Removes the service from the container under myKey and drops its MBean. Broker and socket
   * teardown happen only in shutdown.
   */
  @Override
  public void remove()
  {
    container.remove(myKey);
    try
    {
      mBeanServer.unregisterMBean(objectName);
    }
    catch( MBeanRegistrationException | InstanceNotFoundException e )
    {
      // ignore
    }
  }

  @Override
  public boolean getKeepLatest()
  {
    return ssd.keepLatest;
  }

  @Override
  public String getArchiveUrl()
  {
    return ssd.featuresUrl;
  }

  /**
   * Only the feature service archiver reports a backlog; with a BDS writer this returns 0.
   */
  @Override
  public int getArchivingBacklog()
  {
    if( keepLatestWriterFS == null )
      return 0;

    return keepLatestWriterFS.getBacklog();
  }

  public String getTrackIdField()
  {
    return ssd.trackIdFieldName;
  }

  public void disconnectFromRabbitMQ()
  {
    // The flag is set before teardown, so concurrent publishers already go direct while the
    // producer is being closed.
    bypassRabbitMQ = true;
    if( producer != null )
      producer.disconnect();
    producer = null;
    messagingService.unsubscribe(completeServiceName);
  }

  public void reconnectToRabbitMQ()
  {
    // For example, if an attempt at t=10000 fails, a call at t=11500 returns at once, and a call
    // at t=12001 tries again.
    if( (System.currentTimeMillis() - lastReconnectAttempt) < 2000 )
      return;

    lastReconnectAttempt = System.currentTimeMillis();
    try
    {
      connectToRabbitMQ();
      // Bypass is cleared only when the connect attempt succeeded. Otherwise messages keep going
      // straight to local consumers, and the next one tries again.
      bypassRabbitMQ = false;
    }
    catch( Exception e )
    { // ignore
    }
  }

  /**
   * A socket whose ping throws IOException is dropped from its list. Other exceptions propagate to
   * the caller.
   */
  public void pingAllClientConnections()
  {
    for( StreamWebSocket ws: consumers )
    {
      try
      {
        ws.sendPing();
      }
      catch( IOException e )
      {
        consumers.remove(ws);
      }
    }

    for( StreamWebSocket ws: broadcasters )
    {
      try
      {
        ws.sendPing();
      }
      catch( IOException e )
      {
        broadcasters.remove(ws);
      }
    }
  }

  /**
   * The replacement executor is used from the next sendit call onward.
   */
  public void setThreadPool(ExecutorService executor)
  {
    this.executor = executor;
  }

  public String getRelatedFeaturesUrl()
  {
    return ssd.relatedFeaturesUrl;
  }

  public String getRelatedFeatureJoinField()
  {
    return ssd.relatedFeatureJoinFieldName;
  }

  public ArcGISServerConnectionManager getArcGISServerConnectionManagerService()
  {
    return arcGISServerConnectionManagerService;
  }

  public StreamServiceDefinition getStreamServiceDefinition()
  {
    return ssd;
  }

  /**
   * Routes into publish. Validation and parse failures are logged, not thrown to the caller.
   */
  @Override public void send(String message)
  {
    try
    {
      this.publish(message);
    }
    catch (Exception e) {
      serviceLogger.error(e.getMessage(), e);
    }
  }
}
