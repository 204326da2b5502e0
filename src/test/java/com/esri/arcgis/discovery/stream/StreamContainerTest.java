/*
 * Runs the stream host end to end in one JVM. A local feature layer server runs alongside a
 * temporary copy of stubs/site rewritten to that server's port, and a Jetty host whose
 * StreamServlet serves websocket subscribe and broadcast paths. Tests connect Jetty websocket
 * clients, broadcast features and check what subscribers receive. They also check the close codes
 * of refused connections, the JMX MBeans of the container, services and sockets, and the reactions
 * to site events called directly on the servlet. The host, site folder and client are static and
 * set up once for all tests, and several tests edit site files in place, so later tests see every
 * edit that is not undone.
 */
package com.esri.arcgis.discovery.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.ges.discovery.event.AGSClusterEvent;
import com.esri.ges.discovery.event.AGSConfigStoreEvent;
import com.esri.ges.discovery.event.AGSMachineEvent;
import com.esri.ges.discovery.event.AGSPlatformServiceEvent;
import com.esri.ges.discovery.event.AGSServiceEvent;
import com.esri.ges.manager.globalproperty.GlobalPropertyValidationException;
import com.esri.ges.messaging.StreamMessaging;
import com.esri.ges.messaging.StreamProducer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import host.FeatureService;
import host.StreamHost;

import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.UpgradeException;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * End to end: the sample site, copied and pointed at a stand-in feature layer, served by the host
 * example; clients are Jetty websocket clients.
 */
class StreamContainerTest
{
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final MBeanServer JMX = ManagementFactory.getPlatformMBeanServer();
  /**
   * This is the ObjectName prefix of a stream service MBean; the service name is appended to it.
   */
  private static final String SERVICES = "com.esri.arcgis.discovery.stream:type=StreamService,name=";
  private static Path site;
  private static HttpServer layer;
  private static Server host;
  /**
   * Taken from the running host, so tests can raise site events and get internal senders without a
   * socket.
   */
  private static StreamServlet servlet;
  private static WebSocketClient client = new WebSocketClient();
  /**
   * Reread whenever the host starts, because the connector binds port 0 and may get a new port.
   */
  private static int port;

  @BeforeAll
  static void start() throws Exception
  {
    layer = FeatureService.start(0, new File("stubs/site/services/KeepLatest.StreamServer.json"));
    site = Files.createTempDirectory("site");
    try( Stream<Path> files = Files.walk(Path.of("stubs/site")) )
    {
      // Files.walk visits a directory before its contents, so each directory exists before its
      // files are written.
      for( Path file: (Iterable<Path>) files::iterator )
      {
        // Each file is copied as text with localhost:8099 replaced by the layer server's actual
        // port.
        Path copy = site.resolve(Path.of("stubs/site").relativize(file).toString());
        if( Files.isDirectory(file) )
          Files.createDirectories(copy);
        else
          Files.writeString(copy, Files.readString(file).replace("localhost:8099", "localhost:" + layer.getAddress().getPort()));
      }
    }
    // Sets refreshInterval to 1 and SupportThreadCount to 4 in the copied site.json before the
    // host first reads it.
    edit("site.json", json -> ((ObjectNode) json.path("globalProperties")).put("refreshInterval", 1).put("SupportThreadCount", 4));
    // An updateInterval of 1 keeps the KeepLatest writes to the layer quick enough for the await
    // limits.
    edit("services/KeepLatest.StreamServer.json", json -> ((ObjectNode) json.path("properties")).put("updateInterval", 1));
    host = StreamHost.start(site.toString(), 0);
    port = ((ServerConnector) host.getConnectors()[0]).getLocalPort();
    // The first servlet of the host's context handler is cast to StreamServlet.
    servlet = (StreamServlet) ((ServletContextHandler) host.getHandler()).getServletHandler().getServlets()[0].getServlet();
    // The client must be started before any connect call.
    client.start();
  }

  @AfterAll
  static void stop() throws Exception
  {
    client.stop();
    host.stop();
    layer.stop(0);
  }

  /**
   * A lambda type whose body may throw checked exceptions.
   */
  interface Edit
  {
    void apply(JsonNode json) throws Exception;
  }

  /**
   * Reads a site file as a JSON tree, lets the edit change that tree in place, and writes it back
   * over the file. Changes the edit makes to any other object are lost.
   */
  static void edit(String file, Edit edit) throws Exception
  {
    JsonNode json = MAPPER.readTree(site.resolve(file).toFile());
    edit.apply(json);
    MAPPER.writeValue(site.resolve(file).toFile(), json);
  }

  /**
   * Records each text message in a queue and the close as a code and reason string. Binary frames
   * and errors are ignored.
   */
  static class Client implements WebSocketListener
  {
    final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
    /**
     * Completes once, with the status code and reason separated by a space, which the close-code
     * asserts match on.
     */
    final CompletableFuture<String> closed = new CompletableFuture<>();
    /**
     * Volatile because it is set on Jetty's thread and read by the test thread.
     */
    volatile Session session;

    @Override
    public void onWebSocketConnect(Session session)
    {
      this.session = session;
    }

    @Override
    public void onWebSocketText(String message)
    {
      messages.add(message);
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason)
    {
      closed.complete(statusCode + " " + reason);
    }

    @Override
    public void onWebSocketBinary(byte[] payload, int offset, int len)
    {
    }

    @Override
    public void onWebSocketError(Throwable cause)
    {
    }

    void send(String message) throws Exception
    {
      session.getRemote().sendString(message);
    }

    JsonNode next() throws Exception
    {
      // Waits up to 5 seconds and fails the test if nothing arrives.
      String message = messages.poll(5, TimeUnit.SECONDS);
      assertNotNull(message, "no message arrived");
      return MAPPER.readTree(message);
    }

    void none() throws Exception
    {
      // Absence is only checked over a 300 millisecond window.
      assertNull(messages.poll(300, TimeUnit.MILLISECONDS));
    }

    String closeCodeAndReason() throws Exception
    {
      return closed.get(5, TimeUnit.SECONDS);
    }
  }

  static Client connect(String path) throws Exception
  {
    Client socket = new Client();
    // Waits up to 5 seconds for the upgrade. A refused upgrade surfaces from get as an
    // ExecutionException.
    client.connect(socket, URI.create("ws://localhost:" + port + StreamServlet.ARCGIS_SERVER + "/" + path)).get(5, TimeUnit.SECONDS);
    return socket;
  }

  /** Connects a subscriber and waits for its status answer, so the server side is open too. */
  static Client subscribe(String path) throws Exception
  {
    Client socket = connect(path);
    // An empty filter message is answered with a status message, which is consumed here so later
    // next calls see only features.
    socket.send("{\"filter\":{}}");
    socket.next();
    return socket;
  }

  static String encode(String text)
  {
    return URLEncoder.encode(text, StandardCharsets.UTF_8);
  }

  /**
   * Builds a point feature whose name attribute is trackId followed by -name, for example
   * alpha-name, which is what the LIKE tests match on.
   */
  static String feature(String trackId, double speed, double x, double y, long time)
  {
    return "{\"geometry\":{\"x\":" + x + ",\"y\":" + y + "},\"attributes\":{\"trackId\":\"" + trackId
        + "\",\"name\":\"" + trackId + "-name\",\"speed\":" + speed + ",\"time\":" + time + "}}";
  }

  static String feature(String trackId, double speed, double x, double y)
  {
    return feature(trackId, speed, x, y, System.currentTimeMillis());
  }

  /**
   * Polls up to 100 times, 100 milliseconds apart, about 10 seconds in all. It then asserts once
   * more, so a condition still false fails the test.
   */
  static void await(BooleanSupplier condition) throws InterruptedException
  {
    for( int i = 0; i < 100 && !condition.getAsBoolean(); i++ )
      Thread.sleep(100);
    assertTrue(condition.getAsBoolean());
  }

  /**
   * Queries every feature of the layer over HTTP. Failures are rethrown unchecked so the method
   * can run inside a BooleanSupplier.
   */
  static JsonNode layerFeatures()
  {
    String url = "http://localhost:" + layer.getAddress().getPort() + "/arcgis/rest/services/Tracks/FeatureServer/0/query?f=json";
    try
    {
      String body = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
      return MAPPER.readTree(body).path("features");
    }
    catch( Exception e )
    {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Gives trackId@speed for each feature whose trackId starts with prefix, with speed truncated to
   * an int, sorted. For example, k1 at speed 3 gives k1@3.
   */
  static List<String> trackIds(JsonNode features, String prefix)
  {
    List<String> ids = new ArrayList<>();
    for( JsonNode feature: features )
    {
      if( feature.at("/attributes/trackId").asText().startsWith(prefix) )
        ids.add(feature.at("/attributes/trackId").asText() + "@" + feature.at("/attributes/speed").asInt());
    }
    ids.sort(null);
    return ids;
  }

  /**
   * A log handler that collects the messages of one named logger until it is closed, which
   * detaches it again.
   */
  static class Records extends Handler implements AutoCloseable
  {
    final List<String> messages = new ArrayList<>();
    final Logger logger;

    Records(String logger)
    {
      this.logger = Logger.getLogger(logger);
      this.logger.addHandler(this);
    }

    /**
     * Synchronized with count, because loggers may publish from other threads while the test
     * reads.
     */
    @Override
    public synchronized void publish(LogRecord record)
    {
      messages.add(record.getMessage());
    }

    synchronized long count(String text)
    {
      return messages.stream().filter(message -> message.contains(text)).count();
    }

    @Override
    public void flush()
    {
    }

    @Override
    public void close()
    {
      logger.removeHandler(this);
    }
  }

  @Test
  void subscriberReceivesEveryFeatureBroadcastToItsService() throws Exception
  {
    Client subscriber = subscribe("SampleService/StreamServer/subscribe");
    Client broadcaster = connect("SampleService/StreamServer/broadcast");
    broadcaster.send(feature("a", 5, 10, 50));
    JsonNode received = subscriber.next();
    assertEquals("a", received.at("/attributes/trackId").asText());
    assertEquals(10, received.at("/geometry/x").asDouble());
    // An array broadcast reaches the subscriber as separate messages; only their set is asserted,
    // not their order.
    broadcaster.send("[" + feature("b", 5, 1, 1) + "," + feature("c", 5, 1, 1) + "]");
    List<String> both = List.of(subscriber.next().at("/attributes/trackId").asText(), subscriber.next().at("/attributes/trackId").asText());
    assertTrue(both.containsAll(List.of("b", "c")));
  }

  @Test
  void rejectedBroadcastIsAnsweredWithItsErrorAndReachesNobody() throws Exception
  {
    Client subscriber = subscribe("SampleService/StreamServer/subscribe");
    Client broadcaster = connect("SampleService/StreamServer/broadcast");
    // Each row holds a message followed by the texts its error answer must contain. The array that
    // mixes a good feature with a bad speed must be refused as a whole.
    String[][] refused = {
        {"{\"attributes\":{\"speed\":\"fast\"}}", "speed", "esriFieldTypeDouble"},
        {"{\"attributes\":{\"color\":\"red\"}}", "color"},
        {"{\"attributes\":{\"trackId\":null}}", "trackId"},
        {"{\"geometry\":{\"paths\":[[[0,0],[1,1]]]},\"attributes\":{}}", "polyline", "esriGeometryPoint"},
        {"{\"geometry\":{\"x\":1,\"y\":2,\"spatialReference\":{\"wkid\":3857}},\"attributes\":{}}", "spatial reference"},
        {"[" + feature("good", 5, 1, 1) + ",{\"attributes\":{\"speed\":true}}]", "speed"},
        {"not json", "JSON"}};
    for( String[] message: refused )
    {
      broadcaster.send(message[0]);
      String error = broadcaster.next().path("error").asText();
      for( int i = 1; i < message.length; i++ )
        assertTrue(error.contains(message[i]), error);
    }
    // None of the refused messages, including the good feature in the array, reaches the
    // subscriber.
    subscriber.none();
  }

  @Test
  void connectTimeFiltersSelectProjectAndTrimFeatures() throws Exception
  {
    // Alpha at speed 5 fails speed > 10. Bravo at speed 50 passes, and its name bravo-name matches
    // b%.
    Client where = subscribe("SampleService/StreamServer/subscribe?where=" + encode("speed > 10 AND name LIKE 'b%' AND time < 'NOW()'"));
    // The envelope spans 0 to 20, so alpha at 10,10 is inside and bravo at 30,30 is outside.
    Client envelope = subscribe("SampleService/StreamServer/subscribe?spatialRel=esriSpatialRelIntersects&geometry="
        + encode("{\"xmin\":0,\"ymin\":0,\"xmax\":20,\"ymax\":20,\"spatialReference\":{\"wkid\":4326}}"));
    // Track in outFields must yield the trackId attribute, as the sorted names below show.
    Client fields = subscribe("SampleService/StreamServer/subscribe?outFields=Track,speed");
    Client mercator = subscribe("SampleService/StreamServer/subscribe?outSR=3857");
    Client mercatorJson = subscribe("SampleService/StreamServer/subscribe?outSR=" + encode("{\"wkid\":102100}"));
    Client broadcaster = connect("SampleService/StreamServer/broadcast");
    broadcaster.send(feature("alpha", 5, 10, 10));
    broadcaster.send(feature("bravo", 50, 30, 30));
    assertEquals("bravo", where.next().at("/attributes/trackId").asText());
    assertEquals("alpha", envelope.next().at("/attributes/trackId").asText());
    List<String> trimmed = new ArrayList<>();
    fields.next().path("attributes").fieldNames().forEachRemaining(trimmed::add);
    assertEquals(List.of("speed", "trackId"), trimmed.stream().sorted().toList());
    JsonNode projected = mercator.next();
    // Either feature may arrive first. In Web Mercator, x = longitude × π/180 × 6378137, so 10
    // degrees gives about 1113194.9 and 30 degrees about 3339584.7.
    assertEquals(projected.at("/attributes/trackId").asText().equals("alpha") ? 1113194.9 : 3339584.7, projected.at("/geometry/x").asDouble(), 0.1);
    assertEquals(3857, projected.at("/geometry/spatialReference/wkid").asInt());
    // A wkid given as JSON is echoed as given.
    assertEquals(102100, mercatorJson.next().at("/geometry/spatialReference/wkid").asInt());
    where.none();
    envelope.none();

    // A service file copied in while the host runs is served as a new service, here without a
    // trackIdField.
    Files.copy(site.resolve("services/SampleService.StreamServer.json"), site.resolve("services/Untracked.StreamServer.json"));
    edit("services/Untracked.StreamServer.json", json -> ((ObjectNode) json.path("properties")).remove("trackIdField"));
    Client untracked = subscribe("Untracked/StreamServer/subscribe?geometry=" + encode("{\"xmin\":0,\"ymin\":0,\"xmax\":20,\"ymax\":20}"));
    broadcaster = connect("Untracked/StreamServer/broadcast");
    broadcaster.send(feature("bravo", 50, 30, 30));
    broadcaster.send(feature("alpha", 5, 10, 10));
    // Without a track id the envelope still passes only alpha, which lies inside, and drops bravo
    // at 30,30.
    assertEquals("alpha", untracked.next().at("/attributes/trackId").asText());
    untracked.none();
  }

  @Test
  void badConnectParametersCloseTheSocketWith4400AndAReason() throws Exception
  {
    // Each row holds a query and a text the close reason must contain. The name > 1 row is refused
    // because name is a string field compared with a number.
    String[][] refused = {
        {"where=" + encode("nofield > 1"), "nofield"},
        {"where=" + encode("name > 1"), "name"},
        {"where=" + encode("speed >"), "Syntax"},
        {"outSR=abc", "outSR"},
        {"outFields=Track,bogus", "bogus"},
        {"geometry=" + encode("{\"x\":1,\"y\":2}"), "envelope"},
        {"geometry=" + encode("{\"xmin\":0,\"ymin\":0,\"xmax\":1,\"ymax\":1}") + "&spatialRel=esriSpatialRelWithin", "esriSpatialRelIntersects"}};
    for( String[] query: refused )
    {
      // The upgrade itself succeeds, and bad parameters then close the socket with code 4400.
      String closed = connect("SampleService/StreamServer/subscribe?" + query[0]).closeCodeAndReason();
      assertTrue(closed.startsWith("4400 ") && closed.contains(query[1]), closed);
    }
  }

  @Test
  void filterMessageChangesTheFiltersAndIsAnsweredWithTheStatus() throws Exception
  {
    Client subscriber = subscribe("SampleService/StreamServer/subscribe");
    Client broadcaster = connect("SampleService/StreamServer/broadcast");
    subscriber.send("{\"filter\":{\"where\":\"speed > 10\",\"outFields\":\"trackId\"}}");
    // The status answer echoes the whole filter, with geometry shown as null when none is set.
    assertEquals(MAPPER.readTree("{\"filter\":{\"geometry\":null,\"where\":\"speed > 10\",\"outFields\":\"trackId\"}}"), subscriber.next());
    broadcaster.send(feature("slow", 5, 1, 1));
    broadcaster.send(feature("fast", 50, 1, 1));
    assertEquals(MAPPER.readTree("{\"trackId\":\"fast\"}"), subscriber.next().path("attributes"));
    subscriber.none();
    subscriber.send("{\"filter\":{\"where\":\"nope = 1\",\"outFields\":\"bogus\"}}");
    // One answer carries both errors, the where error first and then the outFields error.
    JsonNode errors = subscriber.next().path("error");
    assertEquals(2, errors.size());
    assertTrue(errors.get(0).asText().contains("nope") && errors.get(1).asText().contains("bogus"), errors.toString());
    // A geometry with an empty spatialRel is refused with an error that names
    // esriSpatialRelIntersects.
    subscriber.send("{\"filter\":{\"geometry\":{\"xmin\":0,\"ymin\":0,\"xmax\":1,\"ymax\":1},\"spatialRel\":\"\"}}");
    assertTrue(subscriber.next().path("error").get(0).asText().contains("esriSpatialRelIntersects"));
    // A null filter clears every setting, so the next feature carries all four attributes:
    // trackId, name, speed and time.
    subscriber.send("{\"filter\":null}");
    assertTrue(subscriber.next().path("filter").path("where").isNull());
    broadcaster.send(feature("slow", 5, 1, 1));
    assertEquals(4, subscriber.next().path("attributes").size());
  }

  @Test
  void accessIsCheckedOnConnect() throws Exception
  {
    String secure = "secure/Protected/StreamServer/subscribe";
    // An unknown service closes with 4404. A missing, expired or unknown token closes with 4401.
    // query-token is known but refused for this service, which gives 4403.
    assertTrue(connect("Nope/StreamServer/subscribe").closeCodeAndReason().startsWith("4404 "));
    assertTrue(connect(secure).closeCodeAndReason().startsWith("4401 "));
    assertTrue(connect(secure + "?token=expired-token").closeCodeAndReason().contains("4401 The token has expired"));
    assertTrue(connect(secure + "?token=unknown").closeCodeAndReason().startsWith("4401 "));
    assertTrue(connect(secure + "?token=query-token").closeCodeAndReason().startsWith("4403 "));
    Client admitted = subscribe(secure + "?token=subscribe-token");
    // Sending through the servlet's internal sender reaches a subscriber admitted with a token.
    servlet.getStreamMessageSender("secure", "Protected").send(feature("a", 5, 1, 1));
    assertEquals("a", admitted.next().at("/attributes/trackId").asText());

    Files.copy(site.resolve("services/SampleService.StreamServer.json"), site.resolve("services/Stopped.StreamServer.json"));
    // Both a STOPPED service and one in another cluster are answered with 4404.
    edit("services/Stopped.StreamServer.json", json -> ((ObjectNode) json).put("configuredState", "STOPPED"));
    assertTrue(connect("Stopped/StreamServer/subscribe").closeCodeAndReason().startsWith("4404 "));
    edit("services/Stopped.StreamServer.json", json -> ((ObjectNode) json).put("configuredState", "STARTED").put("clusterName", "other"));
    assertTrue(connect("Stopped/StreamServer/subscribe").closeCodeAndReason().startsWith("4404 "));

    // With httpEnabled false a plain ws connection closes with 1008. The setting is restored at
    // once so later tests can connect.
    edit("site.json", json -> ((ObjectNode) json.path("security")).put("httpEnabled", false));
    assertTrue(connect("SampleService/StreamServer/subscribe").closeCodeAndReason().startsWith("1008 "));
    edit("site.json", json -> ((ObjectNode) json.path("security")).put("httpEnabled", true));

    // Once the service has an item id listed under portal items, subscribe-token is refused and
    // portal-token is admitted. The finally block removes portal again, but the service keeps its
    // id.
    edit("services/secure/Protected.StreamServer.json", json -> ((ObjectNode) json).put("id", "item1"));
    edit("site.json", json -> ((ObjectNode) json).putObject("portal").putObject("items").putArray("item1").add("portal-token"));
    try
    {
      assertTrue(connect(secure + "?token=subscribe-token").closeCodeAndReason().startsWith("4403 "));
      subscribe(secure + "?token=portal-token");
    }
    finally
    {
      edit("site.json", json -> ((ObjectNode) json).remove("portal"));
    }
  }

  @Test
  void standbyAnswers503BeforeTheUpgrade() throws Exception
  {
    Executable upgrade = () -> connect("SampleService/StreamServer/subscribe");
    // machineStopped puts the servlet in standby, where the upgrade is refused with HTTP 503.
    // Jetty reports this as an UpgradeException inside the ExecutionException.
    servlet.machineStopped(new AGSMachineEvent());
    assertEquals(503, ((UpgradeException) assertThrows(ExecutionException.class, upgrade).getCause()).getResponseStatusCode());
    servlet.machineStarted(new AGSMachineEvent());
    subscribe("SampleService/StreamServer/subscribe").none();

    // site.json is broken only while configStoreChanged runs. After the good file is put back the
    // servlet still answers 503, because no further config event reaches it.
    Files.writeString(site.resolve("site.json.bak"), Files.readString(site.resolve("site.json")));
    Files.writeString(site.resolve("site.json"), "{ broken");
    servlet.configStoreChanged(new AGSConfigStoreEvent());
    Files.move(site.resolve("site.json.bak"), site.resolve("site.json"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    assertEquals(503, ((UpgradeException) assertThrows(ExecutionException.class, upgrade).getCause()).getResponseStatusCode());
    // Leaves standby, so later tests can connect.
    servlet.machineStarted(new AGSMachineEvent());
  }

  @Test
  void aStoppedHostReleasesTheContainerAndServesAgainWhenStarted() throws Exception
  {
    ObjectName container = new ObjectName("com.esri.arcgis.discovery.stream:type=StreamContainer,name=default");
    // Stopping the host must unregister the container MBean and end every worker thread. The
    // finally block restarts the host for the other tests even when these checks fail.
    host.stop();
    try
    {
      assertFalse(JMX.isRegistered(container));
      await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().startsWith("Stream-Thread-Worker-")));
    }
    finally
    {
      host.start();
      port = ((ServerConnector) host.getConnectors()[0]).getLocalPort();
    }
    assertTrue(JMX.isRegistered(container));
    Client subscriber = subscribe("SampleService/StreamServer/subscribe");
    servlet.getStreamMessageSender(null, "SampleService").send(feature("again", 5, 1, 1));
    assertEquals("again", subscriber.next().at("/attributes/trackId").asText());
  }

  @Test
  void containerSettingsRefuseOutOfRangeValuesAndApplyGoodOnes() throws Exception
  {
    ObjectName container = new ObjectName("com.esri.arcgis.discovery.stream:type=StreamContainer,name=default");
    // Expects 4, the SupportThreadCount value written into site.json at start.
    assertEquals(4, JMX.getAttribute(container, "WorkerThreadCount"));
    Object[][] refused = {{"BufferSize", 0}, {"WorkerThreadCount", 101}, {"MaxIdleTimeSeconds", 0}, {"MaxTextMessageSize", 0}, {"ClusterMessageTTLSeconds", -1}};
    for( Object[] setting: refused )
    {
      // JMX wraps the setter's exception in RuntimeMBeanException; its cause must be the
      // validation exception.
      RuntimeMBeanException error = assertThrows(RuntimeMBeanException.class, () -> JMX.setAttribute(container, new Attribute((String) setting[0], setting[1])));
      assertTrue(error.getCause() instanceof GlobalPropertyValidationException);
    }
    assertThrows(GlobalPropertyValidationException.class, () -> servlet.setRefreshInterval(0));
    Client subscriber = subscribe("SampleService/StreamServer/subscribe");
    // Each good value is applied and read back. The values stay in effect for tests that run later
    // on the shared host.
    for( Object[] setting: new Object[][] {{"BufferSize", 65536}, {"WorkerThreadCount", 2}, {"MaxIdleTimeSeconds", 600}, {"MaxTextMessageSize", 65536}, {"ClusterMessageTTLSeconds", 60}} )
    {
      JMX.setAttribute(container, new Attribute((String) setting[0], setting[1]));
      assertEquals(setting[1], JMX.getAttribute(container, (String) setting[0]));
    }
    // Delivery still works after every setting has changed.
    servlet.getStreamMessageSender(null, "SampleService").send(feature("after", 5, 1, 1));
    assertEquals("after", subscriber.next().at("/attributes/trackId").asText());
  }

  @Test
  void serviceAndSocketMBeansReportAndRemove() throws Exception
  {
    // Subscribing with a where clause lets its socket MBean be found by WhereClause below.
    Client subscriber = subscribe("SampleService/StreamServer/subscribe?where=" + encode("speed > 1"));
    connect("SampleService/StreamServer/broadcast").send(feature("a", 5, 1, 1));
    subscriber.next();
    ObjectName service = new ObjectName(SERVICES + "SampleService");
    // These use at least rather than exact counts, since sockets from other tests may still be
    // open.
    assertTrue((Integer) JMX.getAttribute(service, "SubscriberCount") >= 1);
    assertTrue((Integer) JMX.getAttribute(service, "BroadcasterCount") >= 1);
    assertTrue((Long) JMX.getAttribute(service, "MessageRate") >= 1);
    assertEquals(false, JMX.getAttribute(service, "KeepLatest"));
    // Queries every socket MBean. attribute yields null for one unregistered meanwhile, so the
    // match just fails for it.
    assertTrue(JMX.queryNames(new ObjectName("com.esri.arcgis.discovery.stream:type=StreamClient,*"), null).stream()
        .anyMatch(socket -> "speed > 1".equals(attribute(socket, "WhereClause"))));
    // The remove operation unregisters the service MBean.
    JMX.invoke(service, "remove", null, null);
    assertFalse(JMX.isRegistered(service));
  }

  /**
   * Returns null on any failure, so a lookup on an MBean that is gone does not throw.
   */
  static Object attribute(ObjectName name, String attribute)
  {
    try
    {
      return JMX.getAttribute(name, attribute);
    }
    catch( Exception e )
    {
      return null;
    }
  }

  @Test
  void siteEventsCloseSocketsAndBypassAStoppedBus() throws Exception
  {
    Client subscriber = subscribe("SampleService/StreamServer/subscribe");
    // serviceStopped and machineLeftCluster each close open subscriber sockets with 1001.
    servlet.serviceStopped(new AGSServiceEvent(null, "SampleService"));
    assertTrue(subscriber.closeCodeAndReason().startsWith("1001 "));
    subscriber = subscribe("SampleService/StreamServer/subscribe");
    servlet.machineLeftCluster(new AGSClusterEvent("LOCALHOST"));
    assertTrue(subscriber.closeCodeAndReason().startsWith("1001 "));

    subscriber = subscribe("SampleService/StreamServer/subscribe");
    Client broadcaster = connect("SampleService/StreamServer/broadcast");
    // While the message bus is reported stopped, a broadcast still reaches the local subscriber,
    // and it still does after the bus is reported started again.
    servlet.platformServiceStopped(new AGSPlatformServiceEvent("MESSAGE_BUS", "RabbitMQ"));
    broadcaster.send(feature("bypassed", 5, 1, 1));
    assertEquals("bypassed", subscriber.next().at("/attributes/trackId").asText());
    servlet.platformServiceStarted(new AGSPlatformServiceEvent("MESSAGE_BUS", "RabbitMQ"));
    broadcaster.send(feature("bus", 5, 1, 1));
    assertEquals("bus", subscriber.next().at("/attributes/trackId").asText());

    // a bus still unreachable when it is reported started keeps being bypassed
    AtomicBoolean down = new AtomicBoolean();
    // A separate servlet whose messaging fails to create producers while down is set.
    StreamServlet other = new StreamServlet(JMX, null, null, null, null, new StreamMessaging()
    {
      @Override
      public StreamProducer createProducer(String name)
      {
        if( down.get() )
          throw new IllegalStateException("The bus is unreachable.");
        return super.createProducer(name);
      }
    });
    Files.copy(site.resolve("services/SampleService.StreamServer.json"), site.resolve("services/Unreachable.StreamServer.json"));
    // Getting the sender creates the Unreachable service from the copied file.
    StreamService service = (StreamService) other.getStreamMessageSender(null, "Unreachable");
    other.platformServiceStopped(new AGSPlatformServiceEvent("MESSAGE_BUS", "RabbitMQ"));
    down.set(true);
    // The bus is reported started while producers still fail, so the local send below is still
    // counted and gives a MessageRate of 1.
    other.platformServiceStarted(new AGSPlatformServiceEvent("MESSAGE_BUS", "RabbitMQ"));
    service.send(feature("local", 5, 1, 1));
    assertEquals(1, service.getMessageRate());
    // Stopping the service unregisters its MBean.
    other.serviceStopped(new AGSServiceEvent(null, "Unreachable"));
    assertFalse(JMX.isRegistered(new ObjectName(SERVICES + "Unreachable")));
  }

  @Test
  void internalSenderReachesSubscribers() throws Exception
  {
    Client subscriber = subscribe("SampleService/StreamServer/subscribe");
    servlet.getStreamMessageSender(null, "SampleService").send(feature("internal", 5, 1, 1));
    assertEquals("internal", subscriber.next().at("/attributes/trackId").asText());
    // An unknown service has no sender.
    assertNull(servlet.getStreamMessageSender(null, "Nope"));
  }

  @Test
  void pingReachesEverySocketAndADeadOneIsDropped() throws Exception
  {
    StreamService service = (StreamService) servlet.getStreamMessageSender(null, "SampleService");
    Client alive = subscribe("SampleService/StreamServer/subscribe");
    // A raw socket opens a websocket that sends no frames of its own, so it neither answers pings
    // nor closes cleanly.
    try( Socket dead = new Socket("localhost", port) )
    {
      dead.getOutputStream().write(("GET " + StreamServlet.ARCGIS_SERVER + "/SampleService/StreamServer/subscribe HTTP/1.1\r\nHost: localhost\r\n"
          + "Upgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes());
      InputStream in = dead.getInputStream();
      String handshake = "";
      // Reads the HTTP upgrade answer byte by byte up to the blank line that ends the headers.
      while( !handshake.endsWith("\r\n\r\n") )
        handshake += (char) in.read();
      // a masked (with key 0) filter message, whose status answer shows the server side is open
      dead.getOutputStream().write(new byte[] {(byte) 0x81, (byte) 0x8d, 0, 0, 0, 0});
      dead.getOutputStream().write("{\"filter\":{}}".getBytes());
      // Skips the first byte of the server's unmasked status frame, then reads its one-byte length
      // and discards that many payload bytes.
      in.read();
      in.readNBytes(in.read());
      int before = service.getSubscriberCount();
      service.pingAllClientConnections();
      // 0x89 is FIN plus the ping opcode, so the ping reached this socket.
      assertEquals(0x89, in.read());
      // A linger time of 0 makes close reset the connection, so the server sees an abrupt drop and
      // no close handshake.
      dead.setSoLinger(true, 0);
      dead.close();
      await(() -> service.getSubscriberCount() == before - 1);
    }
    // The subscriber that answers pings stays open.
    assertTrue(alive.session.isOpen());
  }

  @Test
  void keepLatestWritesTheNewestFeaturePerTrackAndRemovesOldOnes() throws Exception
  {
    Client broadcaster = connect("KeepLatest/StreamServer/broadcast");
    broadcaster.send(feature("k1", 1, 1, 1));
    // The first feature of track k1 is written to the layer before the next ones are sent.
    await(() -> trackIds(layerFeatures(), "k").equals(List.of("k1@1")));
    broadcaster.send(feature("k1", 2, 1, 1));
    broadcaster.send(feature("k2", 1, 1, 1));
    broadcaster.send(feature("k1", 3, 1, 1));
    ObjectName service = new ObjectName(SERVICES + "KeepLatest");
    // Three quick sends leave writes pending in the archiving backlog before the old feature is
    // sent.
    await(() -> (Integer) attribute(service, "ArchivingBacklog") > 0);
    // This feature's time is 2 × 3600 × 1000 = 7,200,000 milliseconds in the past, and it must not
    // remain in the layer.
    broadcaster.send(feature("kold", 1, 1, 1, System.currentTimeMillis() - 2 * 3600 * 1000));
    // Only the newest feature per track remains: k1 at speed 3 and k2 at speed 1.
    await(() -> trackIds(layerFeatures(), "k").equals(List.of("k1@3", "k2@1")));
  }

  @Test
  void keepLatestToTheBigDataStoreUpsertsWhileTheSchemaMatches() throws Exception
  {
    // One handler counts the big data store client's log messages, and the other counts the
    // service's warnings.
    try( Records store = new Records("com.esri.arcgis.bds.BDSClient");
        Records warnings = new Records("com.esri.arcgis.discovery.stream.StreamService.StreamService-BigDataStore") )
    {
      Client broadcaster = connect("BigDataStore/StreamServer/broadcast");
      broadcaster.send(feature("s1", 1, 1, 1));
      broadcaster.send(feature("s2", 1, 1, 1));
      await(() -> store.count("Upsert") == 2);
      StreamService service = (StreamService) servlet.getStreamMessageSender(null, "BigDataStore");

      // After the data source is renamed and reported deleted, s3 is not upserted, and a creation
      // under the old name while it is renamed does not resume writing. Renaming it back and
      // reporting creation does, so s4 is written.
      edit("site.json", json -> ((ObjectNode) json.path("dataSources").get(0)).put("name", "renamed"));
      service.onDeletion("tracks");
      broadcaster.send(feature("s3", 1, 1, 1));
      service.onCreation("tracks");
      edit("site.json", json -> ((ObjectNode) json.path("dataSources").get(0)).put("name", "tracks"));
      service.onCreation("tracks");
      broadcaster.send(feature("s4", 1, 1, 1));
      await(() -> store.count("Upsert") == 3 && store.count("s4") == 1);
      assertEquals(0, store.count("s3"));
      // Exactly one warning says the source was deleted.
      assertEquals(1, warnings.count("was deleted"));

      // Changing the type of the sixth field and stopping the service makes the next connect load
      // the service again. That service then warns that the source does not match and writes
      // nothing.
      edit("site.json", json -> ((ObjectNode) json.path("dataSources").get(0).path("fields").get(5)).put("type", "String"));
      servlet.serviceStopped(new AGSServiceEvent(null, "BigDataStore"));
      connect("BigDataStore/StreamServer/broadcast").send(feature("s5", 1, 1, 1));
      await(() -> warnings.count("does not match the service") == 1);
      assertEquals(0, store.count("s5"));
    }
  }

  @Test
  void relatedFeaturesDecideWhichTracksPass() throws Exception
  {
    // Adds related features to the layer: in1 at 1,1, inside the envelope, and out1 at 50,50,
    // outside it.
    String layerUrl = "http://localhost:" + layer.getAddress().getPort() + "/arcgis/rest/services/Tracks/FeatureServer/0/addFeatures";
    String related = "[" + feature("in1", 0, 1, 1) + "," + feature("out1", 0, 50, 50) + "]";
    HttpRequest add = HttpRequest.newBuilder(URI.create(layerUrl)).header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString("f=json&features=" + encode(related))).build();
    HttpClient.newHttpClient().send(add, HttpResponse.BodyHandlers.ofString());
    Client subscriber = subscribe("Related/StreamServer/subscribe?geometry=" + encode("{\"xmin\":0,\"ymin\":0,\"xmax\":10,\"ymax\":10}"));
    Client broadcaster = connect("Related/StreamServer/broadcast");
    // Each broadcast lies at the other one's related position, and only in1 is delivered. The
    // envelope test therefore follows the related feature's position, not the broadcast one's.
    broadcaster.send(feature("out1", 5, 1, 1));
    broadcaster.send(feature("in1", 5, 50, 50));
    assertEquals("in1", subscriber.next().at("/attributes/trackId").asText());
    subscriber.none();

    related = "[" + feature("in2", 0, 2, 2) + "]";
    // Copies the add request with all its headers and sends only in2 at 2,2.
    HttpClient.newHttpClient().send(HttpRequest.newBuilder(add, (name, value) -> true)
        .POST(HttpRequest.BodyPublishers.ofString("f=json&features=" + encode(related))).build(), HttpResponse.BodyHandlers.ofString());
    // Waits long enough for a refresh of the related features to pick up in2 before it is
    // broadcast.
    Thread.sleep(2500);
    broadcaster.send(feature("in2", 5, 50, 50));
    assertEquals("in2", subscriber.next().at("/attributes/trackId").asText());

    // Closing the only subscriber must end the Related-Features-Refresh thread.
    subscriber.session.close();
    await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals("Related-Features-Refresh")));
  }
}
