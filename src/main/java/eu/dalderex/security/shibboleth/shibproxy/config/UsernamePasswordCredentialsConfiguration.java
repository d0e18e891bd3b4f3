/*
 * Stores a user name and password as Username and Password elements of a credentials configuration
 * whose type attribute is fixed to UsernamePassword, the value the base class factories test to
 * choose this subclass.
 */
package eu.dalderex.security.shibboleth.shibproxy.config;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.auth.UsernamePasswordCredentials;

public class UsernamePasswordCredentialsConfiguration extends CredentialsConfiguration {

	private static final Log logger = LogFactory.getLog(UsernamePasswordCredentialsConfiguration.class);

	public static final String usernameElementName = "Username";
	public static final String passwordElementName = "Password";

	public UsernamePasswordCredentialsConfiguration() {
		super(TYPE_USERNAMEPASSWORD);
	}

	/**
	 * @param credentials
	 */
	public UsernamePasswordCredentialsConfiguration(UsernamePasswordCredentials credentials) {
		// The no-argument constructor sets the type attribute before the user name and password
		// are stored.
		this();
		this.setUsername(credentials.getUserName());
		this.setPassword(credentials.getPassword());
	}

	/**
	 * @param username
	 */
	public void setUsername(String username) {
		this.setProperty(usernameElementName, username);
	}

	/**
	 * @return
	 */
	public String getUsername() {
		return this.getString(usernameElementName);
	}

	/**
	 * @param password
	 */
	public void setPassword(String password) {
		this.setProperty(passwordElementName, password);
	}

	/**
	 * @return
	 */
	public String getPassword() {
		return this.getString(passwordElementName);
	}

}
