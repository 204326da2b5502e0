/*
 * The shortest host of the stream container, standing in for the host server site: it reads the
 * site folder, creates the stand-in services and StreamServlet (with the platform MBeanServer), and
 * serves it with embedded Jetty at StreamServlet.ARCGIS_SERVER on localhost.
 *   StreamHost [<site folder, default stubs/site>] [<port, default 8080>]
 */
package host;

import com.esri.arcgis.discovery.stream.StreamServlet;
import com.esri.ges.core.http.GeoEventHttpClientService;
import com.esri.ges.datastore.bds.BDSService;
import com.esri.ges.manager.datastore.agsconnection.ArcGISServerConnectionManager;
import com.esri.ges.manager.globalproperty.GlobalPropertyManager;
import com.esri.ges.messaging.StreamMessaging;

import java.lang.management.ManagementFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class StreamHost
{
  public static Server start(String siteFolder, int port) throws Exception
  {
    System.setProperty("site.dir", siteFolder);
    StreamServlet servlet = new StreamServlet(ManagementFactory.getPlatformMBeanServer(), new GeoEventHttpClientService(),
        new GlobalPropertyManager(), new ArcGISServerConnectionManager(), new BDSService(), new StreamMessaging());
    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("localhost");
    connector.setPort(port);
    server.addConnector(connector);
    ServletContextHandler context = new ServletContextHandler();
    ServletHolder holder = new ServletHolder(servlet);
    holder.setInitOrder(0);
    context.addServlet(holder, StreamServlet.ARCGIS_SERVER + "/*");
    server.setHandler(context);
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception
  {
    Server server = start(args.length > 0 ? args[0] : "stubs/site", args.length > 1 ? Integer.parseInt(args[1]) : 8080);
    System.out.println("Serving ws://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
        + StreamServlet.ARCGIS_SERVER + "/[<folder>/]<service>/StreamServer/subscribe and .../broadcast");
    server.join();
  }
}
