/*
 * Accepts websocket clients for stream services, turning each upgrade request's path into a
 * folder, a service name and a requested capability, then handing back a StreamService built on
 * demand. The lookup checks the config store for the service's state and cluster, runs a federated
 * (portal) or non-federated (permission plus token) security check, and caches services in a root
 * map or in per-folder maps. Site events from the machine, cluster, config store and message bus
 * drop, rebuild or reconnect those cached services. Buffer sizes, idle time, worker threads and
 * message TTL are exposed through JMX and global-property setters. A shared worker pool feeds
 * every cached service and is swapped when its size changes.
 */
package com.esri.arcgis.discovery.stream;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.InvalidTokenException;
import com.esri.arcgis.discovery.admin.security.PermissionManager;
import com.esri.arcgis.discovery.admin.security.RequestParams;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SpecialRoles;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServiceType;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.stream.api.StreamMessageSender;
import com.esri.arcgis.discovery.stream.api.StreamMessageService;
import com.esri.ges.core.http.GeoEventHttpClientService;
import com.esri.ges.core.property.GlobalPropertyAnnotation;
import com.esri.ges.core.property.PropertyType;
import com.esri.ges.datastore.bds.BDSService;
import com.esri.ges.discovery.event.AGSClusterEvent;
import com.esri.ges.discovery.event.AGSConfigStoreEvent;
import com.esri.ges.discovery.event.AGSMachineEvent;
import com.esri.ges.discovery.event.AGSPlatformServiceEvent;
import com.esri.ges.discovery.event.AGSServiceEvent;
import com.esri.ges.discovery.event.AGSSiteEventListener;
import com.esri.ges.framework.i18n.BundleLogger;
import com.esri.ges.framework.i18n.BundleLoggerFactory;
import com.esri.ges.manager.datastore.agsconnection.ArcGISServerConnection;
import com.esri.ges.manager.datastore.agsconnection.ArcGISServerConnectionManager;
import com.esri.ges.manager.datastore.agsconnection.ArcGISServerType;
import com.esri.ges.manager.datastore.agsconnection.LayerDetails;
import com.esri.ges.manager.globalproperty.GlobalPropertyManager;
import com.esri.ges.manager.globalproperty.GlobalPropertyValidationException;
import com.esri.ges.messaging.StreamMessaging;
import com.esri.ges.util.SiteConfigUtil;
import com.esri.ges.util.Validator;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * A Servlet that uses the Jetty WebSocket API to maintain websocket-related
 * requests.
 * <p>
 * This Servlet is used to service websocket clients.
 *
 */

public class StreamServlet extends WebSocketServlet
		implements StreamServletMBean, AGSSiteEventListener, StreamMessageService
{
	private static final long serialVersionUID = 1L;
	/**
	 * the context under which this servlet will be available
	 */
	public static final String ARCGIS_SERVER = "/arcgis/ws/services";

	private static final BundleLogger LOGGER = BundleLoggerFactory.getLogger(StreamServlet.class, "StreamContainer");
	private static final String GP_OWNER_NAME = "com.esri.arcgis.discovery.arcgis-stream-container";
	private static final String GP_OWNER_LABEL = "${" + GP_OWNER_NAME + ".GP_OWNER_LBL}";
	/**
	 * Upper bound checked by setBufferSize; with the lower bound of 1, any positive int is
	 * accepted.
	 */
	private static final int MAX_BUFFER_SIZE_BYTES = Integer.MAX_VALUE;
	/**
	 * Upper bound for setWorkerThreadCount, which accepts 1 to 100 threads.
	 */
	private static final int MAX_WORKER_THREADS_SERVICING_CLIENT_CONNECTIONS = 100;
	/**
	 * 3600 * 24 * 24 = 2,073,600 seconds, that is 24 days; the top of the range accepted by
	 * setMaxIdleTimeSeconds.
	 */
	private static final int MAX_CONNECTION_IDLE_TIME = 3600 * 24 * 24;
	private static final int MAX_TEXT_MESSAGE_SIZE_BYTES = Integer.MAX_VALUE;
	/**
	 * Also 2,073,600 seconds (24 days), the top of the 0-based range accepted by
	 * setClusterMessageTTLSeconds.
	 */
	private static final int MAX_CLUSTER_MESSAGE_TTL_SECONDS = 3600 * 24 * 24;
	/**
	 * Defaults are kept as String constants because annotation elements such as defaultValue need
	 * compile-time constant strings; 1048576 bytes is 1 MiB.
	 */
	private static final String INITIAL_BUFFER_SIZE_STR = "1048576";
	private static final String INITIAL_SUPPORT_THREAD_COUNT_STR = "8";
	/**
	 * 3600 * 24 = 86,400 seconds; the concatenation with "" is still a constant expression, so it
	 * can serve as an annotation default.
	 */
	private static final String INITIAL_MAX_IDLE_TIME_SECONDS_STR = "" + 3600*24; // = 24 hours
	private static final String INITIAL_MAX_TEXT_MESSAGE_SIZE_STR="1048576";
	private static final String INITIAL_RABBIT_MESSAGE_TTL_SECONDS_STR = "" + 3600;// = 1 hour
	private static final String INITIAL_REFRESH_INTERVAL = "600";
	/**
	 * Start at 0 and are filled from the string defaults in the constructor, then changed by the
	 * global-property setters.
	 */
	private int maxTextMessageSize = 0;
	private int bufferSize = 0;
	private int maxIdleTimeSeconds = 0;
	/**
	 * Parsed copies of the string defaults: 8 sizes the first worker pool, and 3600 seconds
	 * becomes the first TTL.
	 */
	private static final Integer INITIAL_SUPPORT_THREAD_COUNT = Integer.parseInt(INITIAL_SUPPORT_THREAD_COUNT_STR);
	private static final Integer INITIAL_RABBIT_MESSAGE_TTL_SECONDS = Integer.parseInt(INITIAL_RABBIT_MESSAGE_TTL_SECONDS_STR);
	/**
	 * Static, so every servlet instance shares it; each new StreamService is given the value
	 * current at its creation.
	 */
	private static String exchangeHostName = "localhost";
	/**
	 * Services cached under the key "null/<service>", the key that the lookup builds when it
	 * resolves no folder.
	 */
	private ConcurrentHashMap<String, StreamService> root = new ConcurrentHashMap<String, StreamService>();
	/**
	 * Folder name to a map of services keyed "<folder>/<service>"; the lookup adds inner maps with
	 * putIfAbsent so concurrent requests share one.
	 */
	private ConcurrentHashMap<String, ConcurrentHashMap<String, StreamService>> folders = new ConcurrentHashMap<String, ConcurrentHashMap<String, StreamService>>();
	private ThrottledLogger logger = null;
	protected MBeanServer mBeanServer;
	private GeoEventHttpClientService httpService;
	private ArcGISServerConnectionManager arcGISServerConnectionManagerService;
	private BDSService bdsService;
	private StreamMessaging messagingService;
	/**
	 * Written by event callbacks and read by request threads in service(), hence volatile.
	 */
	private volatile boolean machineIsInStandby = false;
	private  GlobalPropertyManager globalPropertyManager;
	private Timer timer;
	/**
	 * Fixed at 8 threads with an unbounded queue; setWorkerThreadCount replaces it and hands the
	 * new pool to every cached service.
	 */
	private ExecutorService ioThreadPool = new ThreadPoolExecutor(INITIAL_SUPPORT_THREAD_COUNT, INITIAL_SUPPORT_THREAD_COUNT, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),new StreamWorkerThreadFactory());
	private Integer ioThreadPoolSize = INITIAL_SUPPORT_THREAD_COUNT;
	/**
	 * 3600 seconds * 1000 = 3,600,000 ms; multiplied in long so the widest allowed TTL cannot
	 * overflow.
	 */
	private Long rabbitMessageTTLMilliseconds = ((long)INITIAL_RABBIT_MESSAGE_TTL_SECONDS)*1000;
	private SystemResourceMonitor resourceMonitor = new SystemResourceMonitor();
	private ObjectName objectName;

	/**
	 * Only stores collaborators and parses the string defaults; JMX, global-property registration
	 * and the websocket factory wait for init.
	 */
	public StreamServlet(
			MBeanServer mBeanServer,
			GeoEventHttpClientService httpService,
			GlobalPropertyManager globalPropertyManager,
			ArcGISServerConnectionManager arcGISServerConnectionManagerService,
			BDSService bdsService,
			StreamMessaging messagingService)
	{
		this.mBeanServer = mBeanServer;
		this.httpService = httpService;
		this.globalPropertyManager = globalPropertyManager;
		this.arcGISServerConnectionManagerService = arcGISServerConnectionManagerService;
		this.bdsService = bdsService;
		this.messagingService = messagingService;
		// Parsing here gives the same numbers as the annotation defaults, so the fields hold valid
		// values before any setter runs.
		bufferSize = Integer.parseInt(INITIAL_BUFFER_SIZE_STR);
		maxIdleTimeSeconds = Integer.parseInt(INITIAL_MAX_IDLE_TIME_SECONDS_STR);
		maxTextMessageSize = Integer.parseInt(INITIAL_MAX_TEXT_MESSAGE_SIZE_STR);
	}
	
	@Override
	public void init() throws ServletException
	{
		// A machine that is not a cluster member returns here, so none of the registration below
		// runs and super.init is not called.
		if (!SiteConfigUtil.isClusterMember()){return;}
	    SystemResourceMonitor.getMemoryUsage();
		// Throttled wrapper used by configStoreChanged; it stays null when init returns early,
		// which is why that callback checks for null.
		logger = new ThrottledLogger(LOGGER, 10, 1, 60);
		// Registers the annotated setters with the global-property manager; destroy unregisters
		// them.
		globalPropertyManager.register(this);
		try
		{
			// A null result comes from a missing machine name or a failed cluster lookup, and both
			// give the MBean the name "default".
			String myClusterName = getMyClusterName();
			if(myClusterName == null)
				myClusterName = "default";
			ObjectName on = new ObjectName(StreamWebSocket.class.getPackage().getName()+":type=StreamContainer,name="+myClusterName);
			// An earlier registration under the same name is removed first so registerMBean does
			// not fail on a duplicate.
			if (mBeanServer.isRegistered(on))
				mBeanServer.unregisterMBean(on);
			mBeanServer.registerMBean(this, on);
			objectName = on;
		}
		catch (Exception ex) 
		{
			// A JMX failure is only logged; objectName then stays null and the servlet still
			// starts.
			LOGGER.error("STREAM_SERVLET_CANNOT_REGISTER_JMX", ex);
		}
		// Runs last; in Jetty's WebSocketServlet this is where the websocket factory is created
		// and configure reads the size and idle fields.
		super.init();
	}
	
	@Override
	public void destroy()
	{
		// The timer is cancelled only if one was assigned.
		if (timer !=null)
		{
			timer.cancel();
			timer = null;
		}
		globalPropertyManager.unregister(this);
		// A later init sets the worker thread count again through the global properties, which
		// makes a new pool.
		ioThreadPool.shutdown();
		try
		{
			// Unregistering with a null or already removed name throws, and the catch below
			// ignores it.
			mBeanServer.unregisterMBean(objectName);
		}
		catch (Exception ex)
		{
			// never registered, or already gone
		}
		super.destroy();
	}
	
	/**
	 * Returns null when the machine has no name or when any Throwable occurs during the cluster
	 * lookup; only the config store and machine-config calls can throw out of it.
	 */
	private String getMyClusterName() throws Exception
	{
		ConfigStore configStore = ConfigStoreFactory.getConfigStore();
		ServerMachineConfig machineConfig = ServerMachineConfigurator.getServerMachineConfig();
		String computerName = machineConfig.getMachineName();
		if(computerName == null)            return null;
		String myClusterName;
		try
		{
			myClusterName = configStore.getClusterForMachine(computerName).getClusterName();
		}
		catch (Throwable t)
		{
			myClusterName = null;
		}
	    return myClusterName;
	}


	/**
	 * Extracts the properties submitted in a servlet request, keeping the
	 * first value of each.
	 * 
	 * @param servletProperties
	 * @return A HashMap of String parameters along with their values
	 */
	protected Map<String, String> makePropertyMapFromServletProperties(
			Map<String, String[]> servletProperties) {
		// For example, {"a": ["1", "2"], "b": []} gives {"a": "1"}; null and empty value arrays
		// are skipped.
		Map<String, String> properties = new HashMap<String, String>();
		String[] propertyValues;
		for (String key : servletProperties.keySet()) {
			propertyValues = servletProperties.get(key);
			if (propertyValues != null && propertyValues.length > 0)
				properties.put(key, propertyValues[0]);
		}
		return properties;
	}

	/**
	 * Returns a string containing the URL parameters, null if none.
	 * 
	 * @param request
	 * @return A String of URL parameters
	 */
	protected String getPropertiesFromURL(HttpServletRequest request) {
		String path = request.getPathInfo();
		// The test is greater than 0 rather than 0 or more, so a path that begins with "?" returns
		// null.
		int queryIndex = path.indexOf("?");
		if (queryIndex > 0)
			return path.substring(queryIndex + 1);
		return null;
	}

	/**
	 * Determines the service type from the request URL. The service type is the
	 * last token at the end of the path, prior to any query string.
	 * 
	 * @param request
	 * @return A string containing the type of service requested, for example
	 *         "ImageServer" or "MapServer"
	 */
	protected String getServiceTypeFromURL(HttpServletRequest request) {
		String path = request.getPathInfo();
		// For example, "/F/S/StreamServer?x=1" is cut to "/F/S/StreamServer" and the text after
		// the last slash, "StreamServer", is returned.
		int queryIndex = path.indexOf("?");
		if (queryIndex > 0)
			path = path.substring(0, queryIndex);
		return path.substring(path.lastIndexOf("/") + 1);
	}

	/**
	 * 
	 * Given a servlet request URL path (the part after the context name), the
	 * associated StreamService is identified and returned. The element after
	 * "StreamServer/" is taken as the requested capability. The path elements
	 * before "/StreamServer" give an optional folder followed by the service
	 * name.
	 * <p>
	 * If the path cannot be parsed, null is returned.
	 * 
	 * @param request
	 * @throws ForbiddenException 
	 * @throws UnauthorizedException 
	 * @throws AdminException 
	 * @throws IOException 
	 * 
	 * @return The requested StreamService, or null
	 */

	protected StreamService getStreamServiceFromURL(HttpServletRequest request) throws AdminException, UnauthorizedException, ForbiddenException, IOException {
		// Example trace: "/Fold/Svc/StreamServer/subscribe" loses its slash, the folder part ends
		// at "/StreamServer" (index 8), giving folder "Fold" and service "Svc", and the capability
		// is "subscribe".
		String path = request.getPathInfo();
		if (path.length() < 2 || !(path.startsWith("/")))
			return null;
		path = path.substring(1);// remove leading '/'
		if (path.indexOf("/") == -1)
			return null;
		String folderName = null;
		String serviceName = null;
		// When "services/" appears in the path, everything up to and including it is skipped;
		// otherwise the folder and service start at the beginning.
		int startIndex = path.indexOf("services/");
		if (startIndex == -1)
		{
			startIndex = 0;
		}
		else
		{
			startIndex = startIndex + "services/".length();
		}
		int endIndex = path.lastIndexOf("/StreamServer");
		if(endIndex == -1)
			return null;
		String serviceWithFolderName = path.substring(startIndex, endIndex);
		// A single segment means a root service; with two or more, the first is the folder and the
		// second is the service, and later segments are ignored.
		String[] serviceNameSplitter = serviceWithFolderName.split("/");
		if(serviceNameSplitter.length == 1)
		{
			serviceName = serviceNameSplitter[0];
		}
		else
		{
			folderName = serviceNameSplitter[0];
			serviceName = serviceNameSplitter[1];
		}
		// "StreamServer/" is 13 characters, so the capability starts just after that marker.
		startIndex = path.indexOf("StreamServer/") + "StreamServer/".length();// 13
		String requestedCapability = path.substring(startIndex);
		if (path.indexOf("?") > 0)
		{
			requestedCapability = path.substring(startIndex, path.indexOf("?"));
		}
		// Lower-cased here; the token check compares it ignoring case in any event.
		requestedCapability = requestedCapability.toLowerCase();
		// The true flag makes the lookup run checkSecurity with this request before it returns a
		// cached or new service.
		return getStreamServiceByFolderAndServiceName(folderName, serviceName, true, request, requestedCapability);
	}

	/**
	 * Validates the token parameter with the admin token manager, checks its expiry against the
	 * clock, then parses the token's info string to confirm folder, service and capability.
	 */
	private void checkIfTokenFromRequestIsValidWithLocalAGS(
			HttpServletRequest request, String serviceName,
			String folderName, String requestedCapability)
			throws AdminException, UnauthorizedException, ForbiddenException
	{
		TokenManager tm = SiteManager.getInstance().getAdminTokenManager();
		RequestParams requestParams = new RequestParams();
		// The service name is passed as the referer that validateToken checks against.
		requestParams.setReferer(serviceName);
		String token = request.getParameter("token");
		if(token == null)
			throw new UnauthorizedException(LOGGER.translate("STREAM_SERVLET_NO_TOKEN"));
		TokenParams tokenParams = null;
		try
		{
			tokenParams = tm.validateToken(token, requestParams);// this will throw an exception if the token is invalid, otherwise we will have returned without exception
		}
		catch (InvalidTokenException e)
		{
			throw new UnauthorizedException(e.getMessage());
		}
		catch (AGSSecurityException e)
		{
			throw new AdminException(e.getMessage());
		}
		// The expiry is read as milliseconds since the epoch and compared with currentTimeMillis.
		long expirationTime = Long.parseLong(tokenParams.getExpires());
		long now = System.currentTimeMillis();
		if(expirationTime < now)
			throw new UnauthorizedException(LOGGER.translate("STREAM_SERVLET_TOKEN_EXPIRED"));
		String serviceInfo = tokenParams.getInfo();
		String tokenPath = null;
		String tokenService = null;
		String[] capabilityList = new String[0];
		try
		{
			// The text before the first comma, split on "_", gives path and service; the
			// capability list runs from two characters after that comma to one before the end. For
			// example, "F_S,[read,write]" gives path F, service S and capabilities read and write.
			String[] serviceDescriptorParts = serviceInfo.substring(0,
					serviceInfo.indexOf(',')).split("_");
			capabilityList = serviceInfo.substring(serviceInfo.indexOf(',') + 2,
					serviceInfo.length() - 1).split(",");
			tokenPath = serviceDescriptorParts[0];// a single '/' is used in place of empty string for root
			tokenService = serviceDescriptorParts[1];
		}
		catch (Exception ex)
		{
			// Any parse failure, such as info with no comma or no underscore, is reported as an
			// invalid token.
			throw new UnauthorizedException(LOGGER.translate("STREAM_SERVLET_INVALID_TOKEN"));
		}
		// folderName arrives as "/" for root services because authenticateNotFederated replaces
		// null before calling here.
		if(!folderName.equals(tokenPath))// requesting service has the wrong access token
			throw new UnauthorizedException(LOGGER.translate("STREAM_SERVLET_WRONG_TOKEN", tokenPath, tokenService));
		if(!serviceName.equals(tokenService))// requesting service has the wrong access token
			throw new UnauthorizedException(LOGGER.translate("STREAM_SERVLET_WRONG_TOKEN", tokenPath, tokenService));
		boolean capabilityMatch = false;
		// The capabilities are trimmed and compared ignoring case, so " Subscribe" matches
		// "subscribe".
		for (String capability : capabilityList)
		{
			if (capability.trim().equalsIgnoreCase(requestedCapability))
			{
				capabilityMatch = true;
				break;
			}
		}
		if(!capabilityMatch)
			throw new ForbiddenException(LOGGER.translate("STREAM_SERVLET_TOKEN_NO_PERMISSION", requestedCapability.toLowerCase()));
	}

	/**
	 * A resource granted to esriEveryone is open and needs no token; otherwise the request must
	 * carry a valid token for this folder, service and capability.
	 */
	private void authenticateNotFederated(SiteManager siteMgr,
			HttpServletRequest request, String folderName, String serviceName,
			String serviceType, String requestedCapability) throws AdminException, UnauthorizedException, ForbiddenException
	{
		Resource res = null;
		// The permission manager and the token check both use "/" for the root folder.
		if(folderName == null)
			folderName = "/";
		res = new Resource(folderName, serviceName, serviceType);
		PermissionManager permMgr = siteMgr.getPermissionManager();
		try
		{
			if (permMgr.checkPermission(SpecialRoles.esriEveryone.toString(),
					res, null))
				return;
		}
		catch (AGSSecurityException e)
		{
			throw new AdminException(e.getMessage());
		}
		// could not find permission for "esriEveryone" for this resource. Check if there is a token that grants access...
		checkIfTokenFromRequestIsValidWithLocalAGS(request, serviceName, folderName, requestedCapability);
		return;//the token was valid and we are done testing
	}
	
	/**
	 * Grants access only if a portal search with the caller's token finds the portal item behind
	 * the stream service; unknown services and search failures are both refused.
	 */
	private void authenticateFederated(ArcGISPortal portal, SiteManager siteMgr,
			HttpServletRequest request, String folderName, String serviceName,
			String serviceType, String requestedCapability) throws AdminException, UnauthorizedException, ForbiddenException
	{
		// Layer and service details come from the ArcGIS Server connection named "default".
		ArcGISServerConnection defaultConnection = arcGISServerConnectionManagerService.getArcGISServerConnection("default");
		if(folderName == null)
			folderName = "/";
		LayerDetails streamLayerInfo = defaultConnection.getLayerDetails(folderName, serviceName, 0, ArcGISServerType.StreamServer);
		if(streamLayerInfo == null)
		{
			// Missing layer details raise an unchecked exception rather than a 403.
			throw new RuntimeException(LOGGER.translate("STREAM_SERVLET_LAYER_DETAILS_MISSING", serviceName));
		}
		boolean allow = false;
		Map<String, JsonNode> folderServices = defaultConnection.getServiceDetails(folderName, ArcGISServerType.StreamServer);
		// allow stays false when the folder's service list lacks this service, which ends in
		// ForbiddenException.
		if(folderServices.containsKey(serviceName))
		{
			JsonNode serviceInfo = folderServices.get(serviceName);
			String portalItemID = serviceInfo.get("id").asText();
			String referrer = request.getHeader("Referer");
			// Without a Referer header, the connection's own referer is sent to the portal.
			if(referrer == null)
			{
				referrer = defaultConnection.getReferer();
			}
			String token = request.getParameter("token");
			JSONObject retVal;
			try
			{
				// Asks for at most one result for "id:<item>"; a total above 0 means the token can
				// see the item.
				retVal = portal.search("id:" + portalItemID, 1, false, token, referrer);
				if(retVal.getInt("total") > 0)
					allow = true;
			}
			catch (Throwable e)
			{
				// Any error, including a bad or missing token, is logged at debug level and
				// treated as refusal.
				LOGGER.debug(e.getMessage(), e);
				allow = false;
			}
		}
		if(!allow)
			throw new ForbiddenException(LOGGER.translate("STREAM_SERVLET_TOKEN_NO_PERMISSION", requestedCapability.toLowerCase()));
		return;//we are done authenticating the user
		
	}

	private void checkSecurity(HttpServletRequest request, String folderName,
			String serviceName, String serviceType, String requestedCapability) throws AdminException, UnauthorizedException, ForbiddenException
	{
		SiteManager siteMgr = SiteManager.getInstance();
		SecurityConfig sc = siteMgr.getSecurityManager().getSecurityConfig();
		// A null portal means the site is not federated, so local permissions and tokens decide.
		ArcGISPortal portal = ArcGISPortal.getArcGISPortal(sc);
		if(portal == null)
			authenticateNotFederated(siteMgr, request, folderName, serviceName, serviceType, requestedCapability);
		else
			authenticateFederated(portal, siteMgr, request, folderName, serviceName, serviceType, requestedCapability);
	}
	
	@Override
	protected void service(HttpServletRequest request,
            HttpServletResponse response) throws java.io.IOException, ServletException 
    {
		// These checks run before the websocket upgrade in super.service, so an overloaded or
		// standby machine answers 503 and never opens a socket. The thresholds are 98% average CPU
		// and 90% memory.
		if(resourceMonitor.getAverageCpuLoad() > 0.98)
		{
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, LOGGER.translate("STREAM_SERVLET_SYSTEM_LOAD_TOO_HIGH"));
			return;
		}
		if(SystemResourceMonitor.getMemoryUsage() > 0.90)
		{
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, LOGGER.translate("STREAM_SERVLET_SYSTEM_LOAD_TOO_HIGH"));
			return;
		}
    	// Standby is set by machineStopped or by a failed config-store reinitialize and cleared
    	// only by machineStarted.
    	if (machineIsInStandby)
    	{
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, LOGGER.translate("STREAM_SERVLET_SERVICE_DOESNT_EXIST"));
    		return;
    	}
		// Only requests past all three checks reach the Jetty upgrade, where configure's creator
		// builds the socket.
		super.service(request,response);
    }
	
	/**
	 * Throws an exception if SSL is requested but the admin site is not
	 * configured to use SSL, similarly for HTTP.
	 * 
	 * @param request
	 * @throws ForbiddenException
	 */
	protected void checkProtocol(HttpServletRequest request) throws ForbiddenException {
		// The scheme is read from the start of the request URL.
		String url = request.getRequestURL().toString();
		SiteManager siteMgr = SiteManager.getInstance();
		SecurityConfig securityConfig = null;
		try
		{
			securityConfig = siteMgr.getSecurityManager().getSecurityConfig();
		} catch (AdminException ex)
		{
			// If the security config cannot be read, no protocol restriction is applied.
			return;
		}
		// Secure schemes (wss, https) need SSL enabled; plain ones (ws, http) need HTTP enabled.
		// Other schemes pass.
		if ((url.startsWith("wss:") || url.startsWith("https:"))
				&& !securityConfig.isSslEnabled())
		{
			throw new ForbiddenException(
					LOGGER.translate("STREAM_SERVLET_SSL_NOT_SUPPORTED"));
		} else if ((url.startsWith("ws:") || url.startsWith("http:"))
				&& !securityConfig.isHttpEnabled())
		{
			throw new ForbiddenException(
					LOGGER.translate("STREAM_SERVLET_HTTP_NOT_SUPPORTED"));
		}
		return;
	}

	/**
	 * Static setter, so the host applies to every instance, but only to services created after the
	 * call.
	 */
	public static void setExchangeHost(String exchangeHost)
	{
		exchangeHostName = exchangeHost;
	}

	@Override
	public Integer getBufferSize()
	{
		return bufferSize;
	}

	@Override
	public Integer getMaxIdleTimeSeconds()
	{
		return maxIdleTimeSeconds;
	}

	@Override
	public Integer getMaxTextMessageSize()
	{
		return maxTextMessageSize;
	}
	@Override
	public Integer getClusterMessageTTLSeconds()
	{
		// Converts the stored milliseconds back; the default 3,600,000 ms gives 3600.
		return (int)(rabbitMessageTTLMilliseconds/1000);
	}

	@Override
	public Integer getWorkerThreadCount()
	{
		return ioThreadPoolSize;
	}
	
	@Override
	@GlobalPropertyAnnotation(
			ownerName=GP_OWNER_NAME,
			ownerLabel=GP_OWNER_LABEL,
			name="WebSocketBufferSize",
			label="${" + GP_OWNER_NAME + ".GP_DEFAULT_BUFFER_SIZE_LBL}",
			description="${" + GP_OWNER_NAME + ".GP_DEFAULT_BUFFER_SIZE_DESC}",
			type=PropertyType.Integer,
			defaultValue=INITIAL_BUFFER_SIZE_STR
			)
    public void setBufferSize(Integer newBufferSize)
	{
		// The null test comes first so the range comparisons never unbox null.
		if ((newBufferSize == null) || (newBufferSize < 1) || (newBufferSize > MAX_BUFFER_SIZE_BYTES))
		{
			throw new GlobalPropertyValidationException(LOGGER.translate("GP_DEFAULT_BUFFER_SIZE_LBL"),
					LOGGER.translate("GP_RANGE_RESTRICTION",1, MAX_BUFFER_SIZE_BYTES),
					newBufferSize,
					getBufferSize());
		}
		// The new size reaches the websocket policy only when configure runs again.
		bufferSize = newBufferSize;
	}

	@Override
	@GlobalPropertyAnnotation(
			ownerName=GP_OWNER_NAME,
			ownerLabel=GP_OWNER_LABEL,
			name="SupportThreadCount",
			label="${" + GP_OWNER_NAME + ".GP_SUPPORT_THREAD_LBL}",
			description="${" + GP_OWNER_NAME + ".GP_SUPPORT_THREAD_DESC}",
			type=PropertyType.Integer,
			defaultValue=INITIAL_SUPPORT_THREAD_COUNT_STR
			)
    public void setWorkerThreadCount(Integer workerThreadCount)
	{
		if ((workerThreadCount == null) || (workerThreadCount < 1) || (workerThreadCount > MAX_WORKER_THREADS_SERVICING_CLIENT_CONNECTIONS))
		{
			throw new GlobalPropertyValidationException(LOGGER.translate("GP_SUPPORT_THREAD_LBL"),
					LOGGER.translate("GP_RANGE_RESTRICTION", 1, MAX_WORKER_THREADS_SERVICING_CLIENT_CONNECTIONS),
					workerThreadCount,
					getWorkerThreadCount());
		}
		// Locks the current pool, which the lookup also locks while creating a service, so a
		// service is not created with a pool being replaced.
		synchronized(ioThreadPool)
		{
			ExecutorService oldPool = ioThreadPool;
			ThreadPoolExecutor threadPool = new ThreadPoolExecutor(workerThreadCount, workerThreadCount, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new StreamWorkerThreadFactory());
			// Lets idle core threads exit after the 60-second keep-alive, so an idle pool can
			// shrink to zero.
			threadPool.allowCoreThreadTimeOut(true);
			ioThreadPool = threadPool;
			ioThreadPoolSize = workerThreadCount;
			// Every cached service, in root and in each folder, is moved to the new pool before
			// the old one is shut down.
			for(StreamService service : root.values())
			{
				service.setThreadPool(ioThreadPool);
			}
			for(ConcurrentHashMap<String, StreamService> folder : folders.values())
			{
				for(StreamService service : folder.values())
				{
					service.setThreadPool(ioThreadPool);
				}
			}
			if(oldPool != null)
			{
				// shutdown lets already queued tasks finish on the old threads while refusing new
				// ones.
				oldPool.shutdown();
			}
		}
	}

	@Override
	@GlobalPropertyAnnotation(
			ownerName=GP_OWNER_NAME,
			ownerLabel=GP_OWNER_LABEL,
			name="WebSocketMaxIdleTime",
			label="${" + GP_OWNER_NAME + ".GP_DEFAULT_MAX_IDLE_TIME_LBL}",
			description="${" + GP_OWNER_NAME + ".GP_DEFAULT_MAX_IDLE_TIME_DESC}",
			type=PropertyType.Integer,
			defaultValue=INITIAL_MAX_IDLE_TIME_SECONDS_STR
			)
    public void setMaxIdleTimeSeconds(Integer newMaxIdleTimeSeconds)
	{
		// Accepts 1 to 2,073,600 seconds; configure multiplies by 1000 for the Jetty idle timeout
		// in milliseconds.
		if ((newMaxIdleTimeSeconds == null) || (newMaxIdleTimeSeconds < 1) || (newMaxIdleTimeSeconds > MAX_CONNECTION_IDLE_TIME))
		{
			throw new GlobalPropertyValidationException(LOGGER.translate("GP_DEFAULT_MAX_IDLE_TIME_LBL"),
					LOGGER.translate("GP_RANGE_RESTRICTION", 1, MAX_CONNECTION_IDLE_TIME),
					newMaxIdleTimeSeconds,
					getMaxIdleTimeSeconds());
		}
		maxIdleTimeSeconds = newMaxIdleTimeSeconds;
	}
	@Override
	@GlobalPropertyAnnotation(
			ownerName=GP_OWNER_NAME,
			ownerLabel=GP_OWNER_LABEL,
			name="WebSocketTextMessageSize",
			label="${" + GP_OWNER_NAME + ".GP_DEFAULT_TEXT_MESSAGE_SIZE_LBL}",
			description="${" + GP_OWNER_NAME + ".GP_DEFAULT_TEXT_MESSAGE_SIZE_DESC}",
			type=PropertyType.Integer,
			defaultValue=INITIAL_MAX_TEXT_MESSAGE_SIZE_STR
			)
    public void setMaxTextMessageSize(Integer newMaxTextMessageSize) 
    {
		if ((newMaxTextMessageSize == null) || (newMaxTextMessageSize < 1) || (newMaxTextMessageSize > MAX_TEXT_MESSAGE_SIZE_BYTES))
		{
			throw new GlobalPropertyValidationException(LOGGER.translate("GP_DEFAULT_TEXT_MESSAGE_SIZE_LBL"),
					LOGGER.translate("GP_RANGE_RESTRICTION",1, MAX_TEXT_MESSAGE_SIZE_BYTES),
					newMaxTextMessageSize,
					getMaxTextMessageSize());
		}
		maxTextMessageSize = newMaxTextMessageSize;
	}
	@Override
	@GlobalPropertyAnnotation(
			ownerName=GP_OWNER_NAME,
			ownerLabel=GP_OWNER_LABEL,
			name="ClusterMessageTTL",
			label="${" + GP_OWNER_NAME + ".GP_CLUSTER_MESSAGE_TTL_LBL}",
			description="${" + GP_OWNER_NAME + ".GP_CLUSTER_MESSAGE_TTL_DESC}",
			type=PropertyType.Integer,
			defaultValue=INITIAL_RABBIT_MESSAGE_TTL_SECONDS_STR
			)
    public void setClusterMessageTTLSeconds(Integer newClusterMessageTTLSeconds)
	{
		// Zero is allowed here, unlike the other setters, whose lower bound is 1.
		if ((newClusterMessageTTLSeconds == null) || (newClusterMessageTTLSeconds < 0) || (newClusterMessageTTLSeconds > MAX_CLUSTER_MESSAGE_TTL_SECONDS))
		{
			throw new GlobalPropertyValidationException(LOGGER.translate("GP_CLUSTER_MESSAGE_TTL_LBL"),
					LOGGER.translate("GP_RANGE_RESTRICTION", 0, MAX_CLUSTER_MESSAGE_TTL_SECONDS),
					newClusterMessageTTLSeconds,
					getClusterMessageTTLSeconds());
		}
		// The long multiplier keeps the product in long; the maximum 2,073,600 seconds becomes
		// 2,073,600,000 ms.
		rabbitMessageTTLMilliseconds =  newClusterMessageTTLSeconds*1000L;
		// The new TTL is pushed to all cached services; services created later read the field.
		for(StreamService service : root.values())
		{
			service.setRabbitMessageTTL(rabbitMessageTTLMilliseconds);
		}
		for(ConcurrentHashMap<String, StreamService> folder : folders.values())
		{
			for(StreamService service : folder.values())
			{
				service.setRabbitMessageTTL(rabbitMessageTTLMilliseconds);
			}
		}
	}
	@GlobalPropertyAnnotation(
			ownerName=GP_OWNER_NAME,
			ownerLabel=GP_OWNER_LABEL,
			name="refreshInterval",
			label="${" + GP_OWNER_NAME + ".GP_DEFAULT_RELATED_FEATURE_REFRESH_LBL}",
			description="${" + GP_OWNER_NAME + ".GP_DEFAULT_RELATED_FEATURE_REFRESH_DESC}",
			type=PropertyType.Integer,
			defaultValue=INITIAL_REFRESH_INTERVAL
			)
	public void setRefreshInterval(Integer newRefreshInterval)
	{
		// Only a lower bound is enforced, so the reported range ends at Integer.MAX_VALUE.
		if ((newRefreshInterval == null) || (newRefreshInterval < 1))
		{
			throw new GlobalPropertyValidationException(LOGGER.translate("GP_DEFAULT_RELATED_FEATURE_REFRESH_LBL"),
					LOGGER.translate("GP_RANGE_RESTRICTION", 1, Integer.MAX_VALUE),
					newRefreshInterval,
					RelatedFeatureRefreshInterval.getInstance().getRefreshInterval());
		}
		// Stored in the RelatedFeatureRefreshInterval singleton rather than in a field of this
		// servlet.
		RelatedFeatureRefreshInterval.getInstance().setRefreshInterval(newRefreshInterval);
	}

	private void dropAllClientConnections()
	{
		// Each service is shut down before the maps are cleared, so no client remains on a service
		// that is no longer reachable.
		for(StreamService service : root.values())
		{
			service.shutdown();
		}
		root.clear();
		for(ConcurrentHashMap<String, StreamService> folder : folders.values())
		{
			for(StreamService service : folder.values())
			{
				service.shutdown();
			}
			folder.clear();
		}
		// With the folder maps gone, the next lookup creates fresh folder maps and services.
		folders.clear();
	}

	public void machineStopped(AGSMachineEvent event)
	{
		// The flag is set before the drop so that service() already turns away new upgrades while
		// existing connections close.
		machineIsInStandby = true;
		dropAllClientConnections();
	}

	public void machineStarted(AGSMachineEvent event)
	{
		// Services are not rebuilt here; they come back lazily on the next client request.
		machineIsInStandby = false;
	}

	public void machineConnected(AGSMachineEvent event){}

	public void machineDisconnected(AGSMachineEvent event){}

	public void serviceStarted(AGSServiceEvent event){}

	/**
	 * A stopped service is dropped from the cache and its clients closed.
	 */
	public void serviceStopped(AGSServiceEvent event)
	{
		String folderName = event.getFolder();
		String serviceName = event.getService();
		removeService(folderName, serviceName);
	}

	private void removeService(String folderName, String serviceName)
	{
		// Root services use the key "null/<service>", matching the key the lookup builds from a
		// null folder; a blank folder or "/" also maps here.
		String serviceKey = "null/" + serviceName;
		if(Validator.isNotBlank(folderName) && (!folderName.trim().equals("/")))
		{
			// for functions that look up a folder name, we use the special key "/" for the root path
			serviceKey = folderName + "/" + serviceName;
		}
		ConcurrentHashMap<String, StreamService> folder = root;
		String actualFolderName = "/";
		// A blank folder means the "/" entry in folders, and root is used when no folder map
		// exists for the name.
		if(Validator.isNotBlank(folderName))
		{
			actualFolderName = folderName;
		}
		if(folders.containsKey(actualFolderName))
		{
			folder = folders.get(actualFolderName);
		}
		// A quick check without locking; the locked remove below repeats the test by returning
		// null when another thread got there first.
		if(!folder.containsKey(serviceKey))
		{
			return;
		}
		synchronized(folder)
		{
			// The removal happens under the folder map's lock, the same lock the lookup holds
			// while creating services.
			StreamService service = folder.remove(serviceKey);
			if (service != null)
				service.shutdown();
		}
	}

	public void serviceDeleted(AGSServiceEvent event)
	{
		String folderName = event.getFolder();
		String serviceName = event.getService();
		removeService(folderName, serviceName);
	}

	public void configStoreChanged(AGSConfigStoreEvent event)
	{
		try
		{
			// A failed reinitialize puts the machine in standby, and only machineStarted clears
			// it.
			SiteManager.getInstance().reinitialize();
		}
		catch (AdminException e)
		{
			if (logger != null)
				logger.error(LOGGER.translate("STREAM_SERVLET_SITE_MANAGER_FAILED_TO_REINITIALIZE"), e);
			machineIsInStandby = true;
		}
		flushConfigStoreCache();
	}

	private void flushConfigStoreCache()
	{
		// intentionally does nothing
	}

	public void machineJoinedCluster(AGSClusterEvent event)
	{
		flushConfigStoreCache();
	}

	public void machineLeftCluster(AGSClusterEvent event)
	{
		try
		{
			String computerName = ServerMachineConfigurator.getServerMachineConfig().getMachineName();
			if(computerName == null)            return;
			// The cache is dropped only when the departing machine is this one, compared ignoring
			// case; exceptions are swallowed.
			if(computerName.compareToIgnoreCase(event.getMachineName()) == 0)
			{
				dropAllClientConnections();
			}
		}
		catch (Exception e)
		{
			
		}
	}

	public void platformServiceStopped(AGSPlatformServiceEvent event){
		// Only a message-bus service named "RabbitMQ" triggers disconnection of every cached
		// service.
		if(event.getType().equals(PlatformServiceType.MESSAGE_BUS.toString()) && event.getName().equals("RabbitMQ"))
		{
			for(StreamService service : root.values())
			{
				service.disconnectFromRabbitMQ();
			}
			for(ConcurrentHashMap<String, StreamService> folder : folders.values())
			{
				for(StreamService service : folder.values())
				{
					service.disconnectFromRabbitMQ();
				}
			}
		}
	}

	public void platformServiceStarted(AGSPlatformServiceEvent event){
		// Mirrors platformServiceStopped, reconnecting every cached service when that same message
		// bus starts.
		if(event.getType().equals(PlatformServiceType.MESSAGE_BUS.toString()) && event.getName().equals("RabbitMQ"))
		{
			for(StreamService service : root.values())
			{
				service.reconnectToRabbitMQ();
			}
			for(ConcurrentHashMap<String, StreamService> folder : folders.values())
			{
				for(StreamService service : folder.values())
				{
					service.reconnectToRabbitMQ();
				}
			}
		}
	}

	/**
	 * Each pool gets its own factory, so thread numbering restarts at 1 for every new pool.
	 */
	class StreamWorkerThreadFactory implements ThreadFactory
	{
		AtomicInteger id = new AtomicInteger(0);
		@Override
		public Thread newThread(Runnable runnable)
		{
			// incrementAndGet yields 1 for the first thread, so names run Stream-Thread-Worker-1,
			// -2 and so on.
			return new Thread(runnable, "Stream-Thread-Worker-"+(id.incrementAndGet()));
		}
	}

	@Override
	public void configure(WebSocketServletFactory factory)
	{
        // Seconds to milliseconds in long: the default 86,400 s becomes 86,400,000 ms.
        factory.getPolicy().setIdleTimeout(maxIdleTimeSeconds*1000L);
        // The same bufferSize value sets the text and binary buffers, the binary message limit and
        // the input buffer.
        factory.getPolicy().setMaxTextMessageBufferSize(bufferSize);
        factory.getPolicy().setMaxBinaryMessageBufferSize(bufferSize);
        factory.getPolicy().setMaxBinaryMessageSize(bufferSize);
        factory.getPolicy().setInputBufferSize(bufferSize);
        factory.getPolicy().setMaxTextMessageSize(maxTextMessageSize);
		// The creator receives this servlet, which gives it access to the service lookup.
		factory.setCreator(new StreamSocketCreator(this));
	}

	@Override
	public StreamMessageSender getStreamMessageSender(String folderName, String serviceName) throws AdminException, UnauthorizedException, ForbiddenException, IOException
	{
		// Internal senders skip security: no request is given, the check flag is false and the
		// capability is empty.
		return getStreamServiceByFolderAndServiceName(folderName, serviceName, false, null, "");
	}

	/**
	 * Resolves the folder, checks the config store for the service's existence, state and cluster,
	 * optionally runs the security check, and then returns a cached or newly built StreamService;
	 * every failed check gives null.
	 */
	private StreamService getStreamServiceByFolderAndServiceName(String folderName, String serviceName, boolean runSecurityCheck, HttpServletRequest request, String requestedCapability) throws AdminException, UnauthorizedException, ForbiddenException, IOException
	{
		ConfigStore configStore = null;
		try
		{
			configStore = ConfigStoreFactory.getConfigStore();
		} catch (Exception ex){
			throw new AdminException(ex.getMessage());
		}
		// An unknown folder makes the lookup fall back to root with a null folder name.
		Folder configFolder = configStore.getFolder(folderName);
		ConcurrentHashMap<String, StreamService> servicesInRequestedFolder = root;
		if(configFolder != null)
		{
			String actualFolderName = "/";
			if(Validator.isNotBlank(folderName))
			{
				actualFolderName = folderName;
			}
			// containsKey only avoids allocating a map; putIfAbsent keeps one map when two
			// requests race.
			if(!folders.containsKey(actualFolderName))
			{
				folders.putIfAbsent(actualFolderName, new ConcurrentHashMap<String, StreamService>());
			}
			servicesInRequestedFolder = folders.get(actualFolderName);
		}
		else
		{
			// folder doesnt exists
			folderName = null;
			configFolder = configStore.getFolder(null);
		}
		Service service = configStore.getService(folderName, serviceName, GISServiceTypes.StreamServer.toString());
		if(service == null)
		{
			// service not found
			return null;
		}
		if(service.getConfiguredState() == State.STOPPED)
		{
			// service is disabled
			return null;
		}
		String computerName = ServerMachineConfigurator.getServerMachineConfig().getMachineName();
		if(computerName == null)            return null;
		// The service must belong to this machine's cluster, compared ignoring case.
		String myClusterName = configStore.getClusterForMachine(computerName).getClusterName();
		String serviceClusterName = service.getClusterName();
		if(myClusterName.compareToIgnoreCase(serviceClusterName) != 0)
		{
			// service doesn't belong to cluster
			return null;
		}
		// The check runs only for client requests, and before any service is created or taken from
		// the cache.
		if(runSecurityCheck)
		{
			if(request != null)
			{
				checkSecurity(request, folderName, serviceName, GISServiceTypes.StreamServer.toString(), requestedCapability);
			}
		}
		if(service.getConfiguredState() == State.STARTED)
		{
			// A root service gets the key "null/<service>" because folderName is null here,
			// matching removeService.
			String streamKey = folderName + "/" + serviceName;
			StreamServiceDefinition newSSD = null;
			if(servicesInRequestedFolder.containsKey(streamKey))
			{
				StreamService serviceInCache = servicesInRequestedFolder.get(streamKey);
				// A fresh definition is read from the config store and compared with the cached
				// one using equals.
				newSSD = new StreamServiceDefinition(configStore, folderName, serviceName);
				StreamServiceDefinition oldSSD = serviceInCache.getStreamServiceDefinition();
				if(!newSSD.equals(oldSSD))
				{
					// the service in the cache was made with older properties than what's in the config store, so purge it from the cache.
					removeService(folderName, serviceName);
				}
			}
			// Checked again under the map's lock so two requests for the same missing service
			// build it only once.
			if(!servicesInRequestedFolder.containsKey(streamKey))
			{
				// service isnt in cache
				synchronized(servicesInRequestedFolder)
				{
					// check again now that the cache is locked
					if(!servicesInRequestedFolder.containsKey(streamKey))
					{
						//prevent the shutdown of the thread pool from conflicting with the starting services.
						synchronized(ioThreadPool)
						{
							LOGGER.info(String.format("Stream %s is not found in memory.", streamKey));
							// When a definition was already read during the stale check it is
							// reused; otherwise the service reads its own from the config store.
							StreamService newService = (newSSD == null) ?
									new StreamService(folderName, serviceName, exchangeHostName, mBeanServer, streamKey, servicesInRequestedFolder, httpService, configStore, ioThreadPool, rabbitMessageTTLMilliseconds, arcGISServerConnectionManagerService, bdsService, messagingService)
									:new StreamService(newSSD, exchangeHostName, mBeanServer, streamKey, servicesInRequestedFolder, httpService, ioThreadPool, rabbitMessageTTLMilliseconds, arcGISServerConnectionManagerService, bdsService, messagingService);
							servicesInRequestedFolder.put(streamKey, newService);
						}
					}
				}
			}
			// Returns the entry from the map, which is the new service or the one already cached.
			return servicesInRequestedFolder.get(streamKey);
		}
		// service not configured as started
		return null;
	}
}
