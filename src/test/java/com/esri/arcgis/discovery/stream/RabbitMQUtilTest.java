/*
 * Checks how RabbitMQUtil reads the message bus properties over an HTTP admin API and how it
 * connects to the broker. Before each test an HttpServer on a free local port answers the platform
 * services list and status requests. A temporary site.json maps this machine's fully qualified
 * host name to an adminURL on that server, and the site.dir system property points at the folder.
 * The info field is read on every request and becomes the RabbitMQ entry's info object, so a test
 * sets it before calling RabbitMQUtil.
 */
package com.esri.arcgis.discovery.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * RabbitMQUtil against a stand-in admin API at the admin URL of a site folder's machine.
 */
class RabbitMQUtilTest
{
  private HttpServer admin;
  /**
   * Holds the path and request body of every request in arrival order. It is a copy-on-write list
   * because the server thread adds to it while the test thread reads.
   */
  private final List<String> posted = new CopyOnWriteArrayList<>();
  /**
   * Volatile because the handler reads it on the server's thread.
   */
  private volatile String info;

  @BeforeEach
  void startAdminApi() throws IOException
  {
    // Port 0 lets the system pick a free port, which is read back below when site.json is written.
    admin = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    admin.createContext("/arcgis/admin/system/platformservices", exchange -> {
      String path = exchange.getRequestURI().getPath();
      posted.add(path + "?" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      // Paths ending in /status report a STOPPED configured state. Every other path gets a list
      // whose RabbitMQ entry, with id bus, comes second after another provider's entry.
      String reply = path.endsWith("/status") ? "{\"status\":\"success\",\"configuredState\":\"STOPPED\"}"
          : "{\"status\":\"success\",\"platformservices\":[{\"provider\":\"Other\",\"id\":\"o\",\"info\":{}},"
              + "{\"provider\":\"RabbitMQ\",\"id\":\"bus\",\"info\":" + info + "}]}";
      // The declared length is the character count, which equals the byte count only while the
      // reply, info included, stays ASCII.
      exchange.sendResponseHeaders(200, reply.length());
      exchange.getResponseBody().write(reply.getBytes(StandardCharsets.UTF_8));
      exchange.close();
    });
    admin.start();
    Path site = Files.createTempDirectory("site");
    // The key is the local fully qualified host name, and its adminURL points at this server's
    // port.
    Files.writeString(site.resolve("site.json"), "{\"machines\":{\"" + AGSIPUtil.getFQLocalHost() + "\":{\"adminURL\":\"http://localhost:"
        + admin.getAddress().getPort() + "/arcgis/admin\"}}}");
    System.setProperty("site.dir", site.toString());
  }

  @AfterEach
  void stopAdminApi()
  {
    admin.stop(0);
  }

  @Test
  void propertiesComeFromThePlatformServicesList() throws IOException
  {
    info = "{\"ssl\":false,\"port\":5672,\"user\":\"guest\",\"password\":\"secret\"}";
    RabbitMQUtil.ServiceProperties properties = RabbitMQUtil.getProperties();
    assertFalse(properties.isSSL());
    assertEquals(5672, properties.getPort());
    assertEquals("guest", properties.getUsername());
    assertEquals("secret", properties.getPassword());
    // With an empty info object the asserts expect SSL on and port 27271.
    info = "{}";
    properties = RabbitMQUtil.getProperties();
    assertTrue(properties.isSSL());
    assertEquals(27271, properties.getPort());
    // The first request must carry f=json and a token parameter in its body.
    assertTrue(posted.get(0).contains("f=json") && posted.get(0).contains("token="), posted.get(0));
  }

  @Test
  void aStoppedBrokerIsStartedAndAFailedConnectionSaysSo() throws IOException
  {
    int closedPort;
    // Binding port 0 and closing at once gives a port that nothing listens on.
    try( ServerSocket socket = new ServerSocket(0) )
    {
      closedPort = socket.getLocalPort();
    }
    info = "{\"ssl\":false,\"port\":" + closedPort + "}";
    IOException error = assertThrows(IOException.class, () -> RabbitMQUtil.createConnection("localhost"));
    assertEquals("Could not connect to the message bus (RabbitMQ).", error.getMessage());
    // Because the status reply says STOPPED, a start request for the bus entry must have been
    // posted before the connection failed.
    assertTrue(posted.stream().anyMatch(post -> post.startsWith("/arcgis/admin/system/platformservices/bus/start?")), posted.toString());
  }

  @Test
  void aPlaintextBrokerOnAPortReportedAsSslIsTriedAgainWithoutSsl() throws Exception
  {
    // Holds the first four bytes of each accepted connection, telling SSL attempts from plaintext
    // ones.
    List<String> starts = new CopyOnWriteArrayList<>();
    // Started from the answering thread while the plaintext retry waits, so a second connection
    // runs alongside the retry.
    Thread meanwhile = new Thread(() -> assertThrows(IOException.class, () -> RabbitMQUtil.createConnection("localhost")));
    try( ServerSocket broker = new ServerSocket(0) )
    {
      Thread answering = new Thread(() -> {
        List<Socket> waiting = new ArrayList<>();
        while( true )
        {
          try
          {
            Socket socket = broker.accept();
            // An SSL attempt begins with the TLS handshake record byte 0x16, and a plaintext
            // attempt begins with the AMQP protocol header.
            starts.add(new String(socket.getInputStream().readNBytes(4), StandardCharsets.ISO_8859_1));
            waiting.add(socket);
            // while the plaintext retry waits for its answer, another connection is made
            if( starts.size() == 3 )
            {
              meanwhile.start();
              continue;
            }
            // Every held socket gets the AMQP 0-9-1 protocol header and is then closed, so no
            // attempt completes a connection.
            for( Socket answered: waiting )
            {
              answered.getOutputStream().write(new byte[] {'A', 'M', 'Q', 'P', 0, 0, 9, 1});
              answered.close();
            }
            waiting.clear();
          }
          catch( IOException e )
          {
            // accept throws once try-with-resources closes broker, which ends this thread.
            return;
          }
        }
      });
      answering.start();
      // No ssl flag is given, so SSL is taken as on, as the empty-info case in the first test
      // shows.
      info = "{\"port\":" + broker.getLocalPort() + "}";
      assertThrows(IOException.class, () -> RabbitMQUtil.createConnection("localhost"));
      meanwhile.join(20000);
    }
    // Six connections in all. The asserts require the second to be SSL, the third to be the
    // plaintext retry, and the fourth, made meanwhile, to be SSL again.
    assertEquals(6, starts.size(), starts.toString());
    assertEquals(0x16, starts.get(1).charAt(0));
    assertEquals("AMQP", starts.get(2));
    assertEquals(0x16, starts.get(3).charAt(0), "a connection made meanwhile still tries SSL");
  }
}
