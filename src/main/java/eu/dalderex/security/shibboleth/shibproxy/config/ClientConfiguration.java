/*
 * Holds the client-side proxy host, proxy port and key and trust store settings as properties of
 * an XML configuration whose root element is named Client. Each setter stores its value under one
 * of the element-name keys and each getter reads the same key back, so those keys are the only
 * state the methods share. Instances are built from explicit values through the constructor or
 * factory, or by copying every key of another Configuration through XMLConfigurationUtils.copy,
 * which is how ShibbolethProxyConfiguration hands out its Client section.
 */
package eu.dalderex.security.shibboleth.shibproxy.config;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Configuration settings for the client.
 *
 */
public class ClientConfiguration extends XMLConfiguration {

    private static final Log logger = LogFactory.getLog( ClientConfiguration.class );

    /**
     * Names the root element when the configuration is written as XML;
     * ShibbolethProxyConfiguration also uses it as the key prefix under which client settings are
     * nested and later read back.
     */
    public static final String rootElementName = "Client";

    /**
     * Keys under which each setting is stored; the setters, the getters, loaded files and nested
     * copies must all use the same strings for a value to be found again.
     */
    public static String proxyHostElementName = "proxyHost";
    public static String proxyPortElementName = "proxyPort";
    public static String keystoreFileElementName = "keystoreFile";
    public static String keystorePasswordElementName = "keystorePassword";
    public static String keystoreTypeElementName = "keystoreType";
    public static String truststoreFileElementName = "truststoreFile";
    public static String truststorePasswordElementName = "truststorePassword";
    public static String truststoreTypeElementName = "truststoreType";


    public ClientConfiguration() {
        super();
        this.setRootElementName(rootElementName);
    }

    /**
     * @param proxyHost
     * @param proxyPort
     * @param keystoreFile
     * @param keystorePassword
     * @param keystoreType
     * @param truststoreFile
     * @param truststorePassword
     * @param truststoreType
     */
    public ClientConfiguration(String proxyHost, int proxyPort, String keystoreFile, String keystorePassword, String keystoreType, String truststoreFile, String truststorePassword, String truststoreType) {
        // Runs the no-argument constructor first so the root element is named Client before any
        // value is stored.
        this();
        this.setProxyHost(proxyHost);
        this.setProxyPort(proxyPort);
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
    public ClientConfiguration(Configuration config) {
        this();
        // Copies every key of config without renaming it, so config should hold flat keys such as
        // proxyHost, for example a subset already taken under the Client prefix.
        XMLConfigurationUtils.copy(config, null, this, null);
    }

    /**
     * @param port
     */
    public void setProxyPort(int port) {
        // Stored as an Integer here, while a value loaded from XML arrives as a String, which is
        // why getProxyPort parses the string form of either instead of casting.
        this.setProperty(proxyPortElementName, port);
    }

    /**
     * @return
     */
    public int getProxyPort() {
        int port;
        try {
            // the value may be stored as a String (loaded) or as an Integer (set in code)
            port = Integer.parseInt(String.valueOf(this.getProperty(proxyPortElementName)));
        }
        catch (NumberFormatException nfe) {
            // An absent key makes getProperty return null, String.valueOf turns that into "null"
            // and parseInt throws, so an unset port or one such as "abc" reads as 0 instead of
            // raising an error.
            port = 0;
        }
        return port;
    }

    /**
     * @param host
     */
    public void setProxyHost(String host) {
        this.setProperty(proxyHostElementName, host);
    }

    /**
     * @return
     */
    public String getProxyHost() {
        // Returns null when no proxy host has been set; the other string getters behave the same
        // way for their keys.
        return (String)this.getProperty(proxyHostElementName);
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
     * @param proxyHost
     * @param proxyPort
     * @param keystoreFile
     * @param keystorePassword
     * @param keystoreType
     * @param truststoreFile
     * @param truststorePassword
     * @param truststoreType
     * @return
     */
    public static ClientConfiguration getInstance(String proxyHost, int proxyPort, String keystoreFile, String keystorePassword, String keystoreType, String truststoreFile, String truststorePassword, String truststoreType) {
        // Gives the same result as calling the eight-argument constructor directly.
        return new ClientConfiguration(proxyHost, proxyPort, keystoreFile, keystorePassword, keystoreType, truststoreFile, truststorePassword, truststoreType);
    }

    /**
     * @param config
     * @return
     */
    public static ClientConfiguration getInstance(Configuration config) {
        ClientConfiguration result = new ClientConfiguration();
        // Fills a fresh instance in the same way as the Configuration constructor; the cast always
        // holds because copy returns the target object it was given.
        return (ClientConfiguration)XMLConfigurationUtils.copy(config, null, result, null);
    }

}
