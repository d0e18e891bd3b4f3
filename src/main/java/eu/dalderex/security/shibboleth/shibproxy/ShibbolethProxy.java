package eu.dalderex.security.shibboleth.shibproxy;

import eu.dalderex.security.shibboleth.shibproxy.config.ShibbolethProxyConfiguration;
import eu.dalderex.security.shibboleth.shibproxy.config.UsernamePasswordCredentialsConfiguration;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.ConfigurationFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.mortbay.jetty.Server;

/**
 * <p><strong>Title:</strong> ShibbolethProxy (SP)</p>
 * <p><strong>Description:</strong><br>This class brings together all of the 
 * component classes of the proxy.  This component 
 * provides the configuration/glue for the proxy, as well as providing the main 
 * method for starting the Shibboleth proxy (@see <code>main()</code> in this 
 * file).</p>
 * <p><strong>Version:</strong> $Revision: 3695 $
 */

public class ShibbolethProxy
{
    private static final Log logger = LogFactory.getLog(ShibbolethProxy.class);    
    private static final String version = "Shibboleth Proxy Version $Revision: 3695 $";
    /**
     * Set only by init(). start() and stop() use it, so both need a constructor to have completed.
     */
    private Server server = null;


    public static String getVersion()
    {
        return version;
    }

    /**
     * Create a Shibboleth proxy according to the information in the <code>config</code> object.
     * 
     * @param config The configuration object detailing the user and system configuration information.
     * @throws Exception Thrown if an error occurs when reading/interpreting <code>config</code>.
     */
    public ShibbolethProxy(Configuration config)
    throws Exception
    {
        ShibbolethProxyConfiguration conf = new ShibbolethProxyConfiguration(config);
        // The credentials must be of the username/password kind; any other kind makes this cast
        // throw ClassCastException before anything is started.
        init(conf.getServer().getPort(),
             conf.getClient().getProxyHost(),
             conf.getClient().getProxyPort(),
             conf.getServer().getKeystoreFile(),
             conf.getServer().getKeystorePassword(),
             conf.getServer().getKeystoreType(),
             conf.getServer().getTruststoreFile(),
             conf.getServer().getTruststorePassword(),
             conf.getServer().getTruststoreType(),
             conf.getClient().getKeystoreFile(),
             conf.getClient().getKeystorePassword(),
             conf.getClient().getKeystoreType(),
             conf.getClient().getTruststoreFile(),
             conf.getClient().getTruststorePassword(),
             conf.getClient().getTruststoreType(),
             ((UsernamePasswordCredentialsConfiguration) conf.getShibboleth().getCredentials()).getUsername(),
             ((UsernamePasswordCredentialsConfiguration) conf.getShibboleth().getCredentials()).getPassword()
            );
    }
    
    /**
     * Create a Shibboleth proxy with the parameters passed in/defaulted.
     * 
     * @param serverPort The port number on which the Shibboleth proxy should listen.
     * @param proxyHost The upstream proxy host through which the site is reached, none if null or empty.
     * @param proxyPort The port number on which the upstream proxy is listening.
     * @throws Exception Thrown is an error occurs with or during server setup.
     */
    public ShibbolethProxy(int serverPort,
                           String proxyHost,
                           int proxyPort,

                           String keystoreFile,
                           String keystorePassword,
                           String keystoreType,
                           String truststoreFile,
                           String truststorePassword,
                           String truststoreType,
                           String clientKeystoreFile,
                           String clientKeystorePassword,
                           String clientKeystoreType,
                           String clientTruststoreFile,
                           String clientTruststorePassword,
                           String clientTruststoreType,
                           String credentialUsername,
                           String credentialPassword)
    throws Exception
    {
        init(serverPort, 
             proxyHost, 
             proxyPort, 
             keystoreFile, 
             keystorePassword,
             keystoreType, 
             truststoreFile, 
             truststorePassword, 
             truststoreType, 
             clientKeystoreFile,
             clientKeystorePassword, 
             clientKeystoreType, 
             clientTruststoreFile, 
             clientTruststorePassword, 
             clientTruststoreType, 
             credentialUsername, 
             credentialPassword);
    }
    
    /**
     * Shared by both constructors. It builds the SSLProxy from the client and server key and trust
     * stores and the upstream proxy settings, then starts it. Construction alone therefore starts
     * the proxy.
     */
    private void init( int serverPort, 
                       String proxyHost,
                       int proxyPort, 
                       String keystoreFile,
                       String keystorePassword, 
                       String keystoreType, 
                       String truststoreFile,
                       String truststorePassword, 
                       String truststoreType,
                       String clientKeystoreFile, 
                       String clientKeystorePassword,
                       String clientKeystoreType, 
                       String clientTruststoreFile,
                       String clientTruststorePassword, 
                       String clientTruststoreType,
                       String credentialUsername, 
                       String credentialPassword) 
    throws Exception
    {
        SSLProxy proxy = new SSLProxy(serverPort, proxyHost, proxyPort,
                                keystoreFile, keystorePassword, keystoreType,
                                truststoreFile, truststorePassword, truststoreType,
                                clientKeystoreFile, 
                                clientKeystorePassword,
                                clientKeystoreType,
                                clientTruststoreFile, clientTruststorePassword,
                                clientTruststoreType, 
                                new UsernamePasswordCredentials(credentialUsername, credentialPassword));
        
        // Keeps the proxy's Jetty server so that start() and stop() can control it.
        server = proxy.getServer();
        proxy.setDaemon(false);
        proxy.start();
    }
    
    /**
     * Start the proxy server.
     */
    public void start()
    {
        try
        {
            // join() blocks until the server stops, so start() returns only after shutdown or a
            // failure.
            server.start();
            server.join();
        }
        catch (Exception e)
        {
            // Errors are logged with their message only and not rethrown, so start() always
            // returns normally.
            LogUtils.fatal(logger, "Error starting server. Exception: " + e.getMessage());
        }
    }
    
    /**
     * Stop the proxy server.
     */
    public void stop()
    {
        try
        {
            server.stop();
        }
        catch (Exception e)
        {
            // As in start(), a failure to stop is logged and not rethrown.
            LogUtils.fatal(logger, "Error stopping server. Exception: " + e.getMessage());
        }
    }


    /**
     * Start the Shibboleth proxy (default configuration file is <code>config.xml</code>
     * in the current working directory).
     *
     */
    public static void main(String[] args) 
    {
        try
        {
            // Initialize configuration data
            ConfigurationFactory factory = new ConfigurationFactory("config.xml");
            // config.xml is resolved against the current working directory.
            Configuration config = factory.getConfiguration();
            LogUtils.debug(logger, config.getClass().getName());
            // These debug lines cast to CompositeConfiguration and read entries 0 and 1. The
            // configuration must therefore be a composite of at least two parts, or the exception
            // is handled by the general catch below.
            LogUtils.debug(logger, ((CompositeConfiguration)config).getConfiguration(0).getClass().getName());
            LogUtils.debug(logger, ((CompositeConfiguration)config).getConfiguration(1).getClass().getName());
            // Setup the Shibproxy
            new ShibbolethProxy(config);
        }
        catch (ConfigurationException e)
        {
            // Configuration problems are logged by message; any other failure prints a full stack
            // trace.
            LogUtils.error(logger, e.getMessage());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
