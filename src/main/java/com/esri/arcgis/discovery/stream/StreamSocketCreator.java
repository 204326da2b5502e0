/*
 * Builds the WebSocket for each upgrade request. It asks the servlet for the stream service named
 * by the request URL and maps each lookup failure to a WebSocket close code. A StreamWebSocket is
 * still created on failure, so the error reaches the client as a close frame once the connection
 * opens. The socket is then registered as a JMX bean under a name built from the client's address
 * and port, replacing any bean already registered under that name.
 */
package com.esri.arcgis.discovery.stream;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.ges.framework.i18n.BundleLogger;
import com.esri.ges.framework.i18n.BundleLoggerFactory;

import java.io.IOException;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;

public class StreamSocketCreator implements WebSocketCreator {
  
  private static final BundleLogger LOGGER = BundleLoggerFactory.getLogger(
      StreamSocketCreator.class, "StreamContainer");
  
  private StreamServlet streamServlet;

  public StreamSocketCreator(StreamServlet streamServlet) {
    this.streamServlet = streamServlet;
  }

  @Override
  public Object createWebSocket(ServletUpgradeRequest req, ServletUpgradeResponse resp) {
    StreamWebSocket ws = null;
    final HttpServletRequest request = req.getHttpServletRequest();

    try {
      StreamService service = null;
      // Check if the URL maps to an existing StreamService
      String errorMessage = null;
      // Every failure branch below overwrites this default, and the code is only used when no
      // service was resolved.
      int closeCode = 1008;
      try {
        service = streamServlet.getStreamServiceFromURL(request);

        if (service == null) {
          // 4404, 4401 and 4403 echo HTTP 404, 401 and 403 within the application-defined
          // 4000-4999 close range; 1011 is the standard internal-error code.
          closeCode = 4404;
          errorMessage = "The requested service could not be found.  Check the name and try again.";
        }

      } catch (UnauthorizedException ex) {
        closeCode = 4401;
        errorMessage = ex.getMessage();
      } catch (ForbiddenException ex) {
        closeCode = 4403;
        errorMessage = ex.getMessage();
      } catch (AdminException | IOException ex) {
        closeCode = 1011;
        errorMessage = ex.getMessage();
      }

      String clientConnectionType = streamServlet.getServiceTypeFromURL(request);
      Map<String, String> properties =
          streamServlet.makePropertyMapFromServletProperties(request.getParameterMap());

      // Create the corresponding WebSocket for the client and return it, whether connection was
      // successful or not.
      final String name =
          request.getRemoteAddr().replaceAll(":", "_") + "_" + request.getRemotePort();

      ObjectName on =
          new ObjectName(StreamWebSocket.class.getPackage().getName() + ":type=StreamClient"
              + ",name=\"" + name + "\"");
      
      ws = new StreamWebSocket(service, clientConnectionType, properties, request.getRemoteAddr(),
          on);

      if (service == null) {
        LOGGER.error(errorMessage);
        // No session exists yet, so closeWithError stores the message and onWebSocketConnect sends
        // it.
        ws.closeWithError(closeCode, errorMessage);
      }

      try {
        // Runs even after a failed lookup; if both fail, this stored close message replaces the
        // earlier one.
        streamServlet.checkProtocol(request);
      } catch (ForbiddenException ex) {
        LOGGER.error(ex.getMessage());
        ws.closeWithError(1008, ex.getMessage());
      }

      // A bean left by an earlier connection from the same address and port is removed first, so
      // registerMBean does not throw InstanceAlreadyExistsException.
      if (streamServlet.mBeanServer.isRegistered(on)) {
        try {
          streamServlet.mBeanServer.unregisterMBean(on);
        } catch (MBeanRegistrationException | InstanceNotFoundException e) {
          // Nothing needs to be done here.
        }
      }

      streamServlet.mBeanServer.registerMBean(ws, on);
    } catch (MalformedObjectNameException | InstanceAlreadyExistsException
        | MBeanRegistrationException | NotCompliantMBeanException e) {
      // A registration failure is only logged; the socket is still returned.
      LOGGER.error("STREAM_SERVLET_CANNOT_REGISTER_JMX", e);
    }

    return ws;
  }


}
