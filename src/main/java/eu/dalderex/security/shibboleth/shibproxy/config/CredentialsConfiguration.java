/*
 * Base for credential settings kept in an XML configuration rooted at Credentials, with the kind
 * of credential stored in a type attribute on that root. The static factories pick the concrete
 * subclass from a type string, a Credentials object or a stored configuration; only the
 * UsernamePassword kind is recognised, and any other kind ends in a ConfigurationException.
 */
package eu.dalderex.security.shibboleth.shibproxy.config;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;

public class CredentialsConfiguration extends XMLConfiguration {
	
	private static final Log logger = LogFactory.getLog(CredentialsConfiguration.class);
	
	public static final String TYPE_USERNAMEPASSWORD = "UsernamePassword";
	
	public static final String rootElementName = "Credentials";
	
	/**
	 * Attribute key syntax of the hierarchical configuration: the type is stored as an attribute
	 * of the root element, not as a child element.
	 */
	private static final String typeElementName = "[@type]";
	
	/**
	 * @param credentialsType
	 */
	protected CredentialsConfiguration(String credentialsType) {
		super();
		// Being protected, this constructor is reached only through subclasses, which pass their
		// fixed type so each instance carries the type attribute from creation.
		this.setType(credentialsType);
		this.setRootElementName(rootElementName);
	}
	
	/**
	 * @param type
	 */
	private void setType(String type) {
		this.setProperty(typeElementName, type);
	}
	
	/**
	 * @return
	 */
	public String getType() {
		return this.getString(typeElementName);
	}
	
	/**
	 * @param credentialsType
	 * @return
	 * @throws ConfigurationException
	 */
	public static CredentialsConfiguration createInstance(String credentialsType) throws ConfigurationException {
		CredentialsConfiguration result = null;
		if (TYPE_USERNAMEPASSWORD.equals(credentialsType)) {
			result = new UsernamePasswordCredentialsConfiguration();
		}
		else {
			throw new ConfigurationException("Unsupported credentials type: " + credentialsType);
		}
		return result;
	}
	
	/**
	 * @param credentials
	 * @return
	 * @throws ConfigurationException
	 */
	public static CredentialsConfiguration getInstance(Credentials credentials) throws ConfigurationException {
		CredentialsConfiguration result = null;
		// Matching is by class-name suffix, so any class whose name ends in
		// UsernamePasswordCredentials is accepted and then cast; a null credentials argument
		// throws NullPointerException here.
		if (credentials.getClass().getName().endsWith("UsernamePasswordCredentials")) {
			result = new UsernamePasswordCredentialsConfiguration((UsernamePasswordCredentials)credentials);
		}
		else {
			throw new ConfigurationException("Unsupported credentials type: " + credentials.getClass().getName());
		}
		return result;
	}
	
	/**
	 * @param config
	 * @return
	 * @throws ConfigurationException 
	 */
	public static CredentialsConfiguration getInstance(Configuration config) throws ConfigurationException {
		CredentialsConfiguration result = null;
		// A missing type attribute yields null, which falls through to the unsupported-type
		// exception below.
		String credentialsType = config.getString(typeElementName);
		if (TYPE_USERNAMEPASSWORD.equals(credentialsType)) {
			result = createInstance(credentialsType);
			// The copy also writes the source's type attribute over the one set by the
			// constructor, with the same value, since it was just checked.
			result = (CredentialsConfiguration)XMLConfigurationUtils.copy(config, null, result, null);
		}
		else {
			throw new ConfigurationException("Unsupported credentials type: " + credentialsType);
		}
		return result;
	}
	
}
