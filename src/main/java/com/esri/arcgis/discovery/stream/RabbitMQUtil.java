/*
 * Opens RabbitMQ client connections using settings read from the local server machine's admin
 * platform-services endpoint, and asks that endpoint to start the broker when a first connection
 * attempt fails. Every connection attempt generates a fresh admin token and queries the RabbitMQ
 * entry again, so the settings are never cached. If the retried connection fails with a
 * plaintext-on-SSL error, a third attempt is made without SSL. When that attempt succeeds, the
 * shared ignoreSSL flag turns SSL off for every later connection in the process.
 */
package com.esri.arcgis.discovery.stream;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.ges.framework.i18n.BundleLogger;
import com.esri.ges.framework.i18n.BundleLoggerFactory;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.net.ssl.SSLContext;

public class RabbitMQUtil
{
    private static final BundleLogger LOGGER      = BundleLoggerFactory.getLogger(RabbitMQUtil.class);

    // set once the broker turned out to speak plaintext on a port reported as SSL
    private static volatile boolean   ignoreSSL   = false;

    /**
     * Holder for the broker settings found by getProperties. It has no setters, so its values are
     * fixed by the constructor.
     */
    public static class ServiceProperties
    {
        private boolean ssl;
        private int     port;
        private String  user;
        private String  password;

        public ServiceProperties(boolean usesSSL, int port, String username, String password)
        {
            this.ssl = usesSSL;
            this.port = port;
            this.user = username;
            this.password = password;
        }

        public boolean isSSL()
        {
            return ssl;
        }

        public int getPort()
        {
            return port;
        }

        public String getUsername()
        {
            return user;
        }

        public String getPassword()
        {
            return password;
        }
    }
    
    /**
     * Lists the platform services and, for each entry whose provider is RabbitMQ, asks for its
     * status. It posts a start request only when configuredState is STOPPED. Exceptions are logged
     * and swallowed, so callers cannot tell whether a start request was sent or succeeded.
     */
    public static void startRabbitMQ()
    {
        try
        {
            final String token = AdminTokenUtil.generateAdminToken(ConfigStoreFactory.getConfigStore());
            ServerMachine machine = SiteManager.getInstance().getServerMachineManager().getServerMachine(AGSIPUtil.getFQLocalHost());
            JSONObject json = HttpUtil.postPropsToURL(machine.getAdminURL() + "/system/platformservices", new HashMap<String, String>() 
            {
                { put("f", "json"); put("token", token); }
            }, null, null);   
            
            // A non-success listing ends the method quietly without querying any service.
            if(json.getString("status").equals("success"))
            {
                JSONArray all = json.getJSONArray("platformservices");
                for(int i = 0; i < all.length(); i++)
                {
            	    JSONObject pltSrvInfo = all.getJSONObject(i);
            	    if(pltSrvInfo.getString("provider").equals("RabbitMQ"))
            	    {
            	        String id = all.getJSONObject(i).getString("id");
            	        json = HttpUtil.postPropsToURL(machine.getAdminURL() + "/system/platformservices/"+id+"/status", new HashMap<String, String>() 
        	            {
        	                { put("f", "json"); put("token", token); }
        	            }, null, null); 
            	        if(json.getString("status").equals("success"))
            	        {
            	            // valueOf throws for a name that is not a State constant, which lands
            	            // in the catch below and is only logged.
            	            if(State.valueOf(json.getString("configuredState")) == State.STOPPED)
            	            {
            	                json = HttpUtil.postPropsToURL(machine.getAdminURL() + "/system/platformservices/"+id+"/start", new HashMap<String, String>() 
                	            {
                	                { put("f", "json"); put("token", token); }
                	            }, null, null);
            	            }
            	        }
            	    }
                }
            }
        }
        catch (Exception ex)
        {
            LOGGER.error(ex.getMessage(), ex);
        }
    }
    
    public static void stopRabbitMQ()
    {
    }
    
    /**
     * Returns the settings of the first RabbitMQ entry in the listing. It returns null when the
     * listing status is not success or no entry has provider RabbitMQ. Any failure is rethrown as
     * an IOException carrying only the original message, without the cause.
     */
    public static ServiceProperties getProperties() throws IOException
    {
        try
        {
            String token = AdminTokenUtil.generateAdminToken(ConfigStoreFactory.getConfigStore());
            ServerMachine machine = SiteManager.getInstance().getServerMachineManager().getServerMachine(AGSIPUtil.getFQLocalHost());
            JSONObject json = HttpUtil.postPropsToURL(machine.getAdminURL() + "/system/platformservices", new HashMap<String, String>() 
            {
                { put("f", "json"); put("token", token); }
            }, null, null);               

            if(json.getString("status").equals("success"))
            {
                JSONArray all = json.getJSONArray("platformservices");
                for(int i = 0; i < all.length(); i++)
                {
                    JSONObject pltSrvInfo = all.getJSONObject(i);
                    if(pltSrvInfo.getString("provider").equals("RabbitMQ"))
                    {  
                        JSONObject info = pltSrvInfo.getJSONObject("info");
                        // Missing info keys fall back to defaults: SSL on and port 27271. User and
                        // password stay null, which makes connect skip setting credentials.
                        boolean ssl = true;
                        if(info.has("ssl")) ssl = info.getBoolean("ssl"); 
                        int port = 27271;
                        if(info.has("port")) port = info.getInt("port");
                        String user = null;
                        if(info.has("user")) user = info.getString("user");
                        String password = null;
                        if(info.has("password")) password = info.getString("password");
                        return new ServiceProperties(ssl, port, user, password);                        
                    }
                }
                return null;
            }           
            return null;
        }
        catch (Exception ex)
        {
            throw new IOException(ex.getMessage());
        }
    }
    
    /**
     * Makes up to three attempts. The first is a plain connect. After any Throwable it calls
     * startRabbitMQ and tries a second connect. Only if the second fails with one of the two exact
     * messages below, which report a plaintext reply to an SSL handshake, does it fall back to
     * trySSLWorkaround. Any other second failure becomes a translated IOException without the
     * cause.
     */
    public static Connection createConnection(String exchangeHostName) throws IOException
    {
        try
        {
            return connect(exchangeHostName, false);
        }
        catch(Throwable error)
        {
            // The start request is made whatever the first failure was, for example a wrong host
            // name as well as a stopped broker. The retry then re-reads the settings from the
            // admin endpoint.
            startRabbitMQ();
            try
            {
                return connect(exchangeHostName, false);
            }
            catch(Throwable error2)
            {
                if("Unrecognized SSL message, plaintext connection?".equals(error2.getMessage()) || "Unsupported or unrecognized SSL message".equals(error2.getMessage())) return trySSLWorkaround(exchangeHostName);
                else throw new IOException(LOGGER.translate("RABBITMQUTIL_CONNECTION_FAILURE"));                   
            }
        }       
    }
    
    // retries without SSL; the flag is set for later connections only if this attempt succeeds
    private static Connection trySSLWorkaround(String exchangeHostName) throws IOException
    {
        try
        {
            Connection connection = connect(exchangeHostName, true);
            ignoreSSL = true;
            return connection;
        }
        catch(Throwable error)
        {
            throw new IOException(LOGGER.translate("RABBITMQUTIL_CONNECTION_FAILURE"));
        }
    }
   
    /**
     * Builds a new factory on each call from freshly fetched settings. withoutSSL forces plaintext
     * for this call only, while ignoreSSL forces it for all calls.
     */
    private static Connection connect(String exchangeHostName, boolean withoutSSL) throws IOException, KeyManagementException, NoSuchAlgorithmException
    {
        ConnectionFactory connectionFactory = new ConnectionFactory();
        ServiceProperties serviceProperties = RabbitMQUtil.getProperties();
        // SSL is enabled only when neither override is set and the service reports ssl true. It
        // then uses the JVM's default SSLContext.
        if (!withoutSSL && !ignoreSSL && serviceProperties.isSSL())
        {
            connectionFactory.useSslProtocol(SSLContext.getDefault());
        }
        connectionFactory.setHost(exchangeHostName);
        connectionFactory.setPort(serviceProperties.getPort());

        // Credentials are applied only as a pair. If either is null, the client library's own
        // default username and password remain in effect.
        if (serviceProperties.getUsername() != null && serviceProperties.getPassword() != null)
        {
            connectionFactory.setUsername(serviceProperties.getUsername());
            connectionFactory.setPassword(serviceProperties.getPassword());
        }

        return connectionFactory.newConnection();
    }

}
