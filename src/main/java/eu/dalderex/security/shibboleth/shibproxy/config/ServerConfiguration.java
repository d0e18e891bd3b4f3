/*
 * Server-side counterpart of the client settings: a listening port plus key and trust store file,
 * password and type, kept as properties of an XML configuration with root element Server. Setters
 * and getters share one key per setting, and instances are built either from explicit values or by
 * copying all keys of another Configuration, which is how ShibbolethProxyConfiguration returns its
 * Server section.
 */
package eu.dalderex.security.shibboleth.shibproxy.config;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Configuration settings for the server.
 *
 */
public class ServerConfiguration extends XMLConfiguration {

    private static final Log logger = LogFactory.getLog( ServerConfiguration.class );

    /**
     * Also the prefix under which ShibbolethProxyConfiguration nests these settings, so that port
     * is stored there as Server.port.
     */
    public static final String rootElementName = "Server";

    /**
     * One key per setting; setters, getters, saved files and nested copies must agree on these
     * strings.
     */
    public static String portElementName = "port";
    public static String keystoreFileElementName = "keystoreFile";
    public static String keystorePasswordElementName = "keystorePassword";
    public static String keystoreTypeElementName = "keystoreType";
    public static String truststoreFileElementName = "truststoreFile";
    public static String truststorePasswordElementName = "truststorePassword";
    public static String truststoreTypeElementName = "truststoreType";


    public ServerConfiguration() {
        super();
        this.setRootElementName(rootElementName);
    }

    /**
     * @param port
     * @param keystoreFile
     * @param keystorePassword
     * @param keystoreType
     * @param truststoreFile
     * @param truststorePassword
     * @param truststoreType
     */
    public ServerConfiguration(int port, String keystoreFile, String keystorePassword, String keystoreType, String truststoreFile, String truststorePassword, String truststoreType){
        // Runs the no-argument constructor first so the root element is named Server before the
        // values are stored.
        this();
        this.setPort(port);
        this.setKeystoreFile(keystoreFile);
        this.setKeystorePassword(keystorePassword);
        this.setKeystoreType(keystoreType);
        this.setTruststoreFile(truststoreFile);
        this.setTruststorePassword(truststorePassword);
        this.setTruststoreType(truststoreType);
    }

    /**
     * @param config
     */
    public ServerConfiguration(Configuration config) {
        this();
        // Keys are copied without renaming, so config should hold flat keys such as port and
        // keystoreFile, not keys prefixed with Server.
        XMLConfigurationUtils.copy(config, null, this, null);
    }

    /**
     * @param port
     */
    public void setPort(int port) {
        // Stored as an Integer, while a loaded value is a String; getPort parses the string form
        // of either, and unlike getProxyPort it lets the NumberFormatException from an unset or
        // non-numeric port reach the caller.
        this.setProperty(portElementName, port);
    }

    /**
     * @return
     */
    public int getPort() {
        // the value may be stored as a String (loaded) or as an Integer (set in code)
        return Integer.parseInt(String.valueOf(this.getProperty(portElementName)));
    }

    /**
     * @param file
     */
    public void setTruststoreFile(String file) {
        this.setProperty(truststoreFileElementName, file);
    }

    /**
     * @return
     */
    public String getTruststoreFile() {
        // Returns null when no truststore file has been set.
        return (String)this.getProperty(truststoreFileElementName);
    }

    /**
     * @param password
     */
    public void setTruststorePassword(String password) {
        this.setProperty(truststorePasswordElementName, password);
    }

    /**
     * @return
     */
    public String getTruststorePassword() {
        return (String)this.getProperty(truststorePasswordElementName);
    }

    /**
     * @param type
     */
    public void setTruststoreType(String type) {
        this.setProperty(truststoreTypeElementName, type);
    }

    /**
     * @return
     */
    public String getTruststoreType() {
        return (String)this.getProperty(truststoreTypeElementName);
    }

    /**
     * @param file
     */
    public void setKeystoreFile(String file) {
        this.setProperty(keystoreFileElementName, file);
    }

    /**
     * @return
     */
    public String getKeystoreFile() {
        return (String)this.getProperty(keystoreFileElementName);
    }

    /**
     * @param password
     */
    public void setKeystorePassword(String password) {
        this.setProperty(keystorePasswordElementName, password);
    }

    /**
     * @return
     */
    public String getKeystorePassword() {
        return (String)this.getProperty(keystorePasswordElementName);
    }

    /**
     * @param type
     */
    public void setKeystoreType(String type) {
        this.setProperty(keystoreTypeElementName, type);
    }

    /**
     * @return
     */
    public String getKeystoreType() {
        return (String)this.getProperty(keystoreTypeElementName);
    }


    /**
     * @param port
     * @param keystoreFile
     * @param keystorePassword
     * @param keystoreType
     * @param truststoreFile
     * @param truststorePassword
     * @param truststoreType
     * @return
     */
    public static ServerConfiguration getInstance(int port, String keystoreFile, String keystorePassword, String keystoreType, String truststoreFile, String truststorePassword, String truststoreType) {
        // Gives the same result as calling the seven-argument constructor.
        return new ServerConfiguration(port, keystoreFile, keystorePassword, keystoreType, truststoreFile, truststorePassword, truststoreType);
    }

    /**
     * @param config
     * @return
     */
    public static ServerConfiguration getInstance(Configuration config) {
        ServerConfiguration result = new ServerConfiguration();
        // copy returns the very instance passed as target, so the cast always succeeds.
        return (ServerConfiguration)XMLConfigurationUtils.copy(config, null, result, null);
    }

}
