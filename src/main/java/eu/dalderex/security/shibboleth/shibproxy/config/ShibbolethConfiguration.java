/*
 * Holds the Shibboleth section, rooted at Shibboleth, whose typed content is a nested credentials
 * block. setCredentials writes the credentials keys under the Credentials prefix, and
 * getCredentials takes that subset back and rebuilds a typed credentials object from its type
 * attribute.
 */
package eu.dalderex.security.shibboleth.shibproxy.config;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.auth.Credentials;

public class ShibbolethConfiguration extends XMLConfiguration {

	private static final Log logger = LogFactory.getLog(ShibbolethConfiguration.class);

	public static final String rootElementName = "Shibboleth";

	public ShibbolethConfiguration() {
		super();
		this.setRootElementName(rootElementName);
	}

	/**
	 * @param config
	 */
	public ShibbolethConfiguration(Configuration config) {
		this();
		XMLConfigurationUtils.copy(config, null, this, null);
	}

	/**
	 * @param config
	 */
	public void setCredentials(CredentialsConfiguration config) {
		// Prefixing turns Username into Credentials.Username and the type attribute into
		// Credentials[@type]; keys stored earlier but absent from config stay in place.
		XMLConfigurationUtils.copy(config, null, this, config.getRootElementName());
	}

	/**
	 * @return
	 * @throws ConfigurationException
	 */
	public CredentialsConfiguration getCredentials() throws ConfigurationException {
		// Throws ConfigurationException when no credentials were stored or their type is
		// unsupported, since the subset then lacks a recognised type attribute.
		return CredentialsConfiguration.getInstance(this.subset(CredentialsConfiguration.rootElementName));
	}

	/**
	 * @param credentials
	 * @return
	 * @throws ConfigurationException
	 */
	public static ShibbolethConfiguration getInstance(Credentials credentials) throws ConfigurationException {
		ShibbolethConfiguration result = new ShibbolethConfiguration();
		result.setCredentials(CredentialsConfiguration.getInstance(credentials));
		return result;
	}

	/**
	 * @param config
	 * @return
	 */
	public static ShibbolethConfiguration getInstance(Configuration config) {
		ShibbolethConfiguration result = new ShibbolethConfiguration();
		return (ShibbolethConfiguration)XMLConfigurationUtils.copy(config, null, result, null);
	}

}
