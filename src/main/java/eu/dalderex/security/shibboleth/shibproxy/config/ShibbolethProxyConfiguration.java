/*
 * Combines the client, server and Shibboleth sections in one XML configuration rooted at
 * ShibbolethProxy. Each setter copies a section's keys under that section's root element name, and
 * each getter takes the matching subset and copies it into a new section object, so values
 * round-trip through this one shared property tree.
 */
package eu.dalderex.security.shibboleth.shibproxy.config;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wrapper configuration class which contains members for ClientConfiguration, ServerConfiguration and ShibbolethConfiguration members.
 *
 */
public class ShibbolethProxyConfiguration extends XMLConfiguration {

    private static final Log logger = LogFactory.getLog( ShibbolethProxyConfiguration.class );

    public static final String rootElementName = "ShibbolethProxy";

    public ShibbolethProxyConfiguration() {
        super();
        this.setRootElementName(rootElementName);
    }

    /**
     * @param config
     */
    public ShibbolethProxyConfiguration(Configuration config) {
        this();
        XMLConfigurationUtils.copy(config, null, this, null);
    }

    /**
     * @param config
     */
    public void setClient(ClientConfiguration config) {
        // For example a client proxyPort of 8080 is stored here as Client.proxyPort; a key set by
        // an earlier call but missing from config keeps its old value.
        XMLConfigurationUtils.copy(config, null, this, config.getRootElementName());
    }

    /**
     * @return
     */
    public ClientConfiguration getClient() {
        // The returned object is a separate copy; changes to it reach this configuration only by
        // passing it back to setClient.
        return ClientConfiguration.getInstance(this.subset(ClientConfiguration.rootElementName));
    }

    /**
     * @param config
     */
    public void setServer(ServerConfiguration config) {
        XMLConfigurationUtils.copy(config, null, this, config.getRootElementName());
    }

    /**
     * @return
     */
    public ServerConfiguration getServer() {
        return ServerConfiguration.getInstance(this.subset(ServerConfiguration.rootElementName));
    }

    /**
     * @param config
     */
    public void setShibboleth(ShibbolethConfiguration config) {
        XMLConfigurationUtils.copy(config, null, this, config.getRootElementName());
    }

    /**
     * @return
     */
    public ShibbolethConfiguration getShibboleth() {
        return ShibbolethConfiguration.getInstance(this.subset(ShibbolethConfiguration.rootElementName));
    }

}
