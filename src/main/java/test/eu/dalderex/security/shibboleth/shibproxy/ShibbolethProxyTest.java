package test.eu.dalderex.security.shibboleth.shibproxy;

import eu.dalderex.security.shibboleth.shibproxy.ShibbolethProxy;
import eu.dalderex.security.shibboleth.shibproxy.config.ClientConfiguration;
import eu.dalderex.security.shibboleth.shibproxy.config.ServerConfiguration;
import eu.dalderex.security.shibboleth.shibproxy.config.ShibbolethConfiguration;
import eu.dalderex.security.shibboleth.shibproxy.config.ShibbolethProxyConfiguration;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * <p>ShibbolethProxyTest class.</p>
 *
 */
public class ShibbolethProxyTest {
	
	private static final Log logger = LogFactory.getLog(ShibbolethProxyTest.class);
	
	/**
	 * <p>createConfiguration.</p>
	 *
	 * @param filename a {@link java.lang.String} object.
	 * @return a {@link eu.dalderex.security.shibboleth.shibproxy.config.ShibbolethProxyConfiguration} object.
	 * @throws org.apache.commons.configuration.ConfigurationException if any.
	 */
	public static ShibbolethProxyConfiguration createConfiguration(String filename) throws ConfigurationException {
		// Client side settings: outgoing proxy host and port 3128, plus the keystore and
		// truststore (both PKCS12) used for TLS towards the service provider.
		ClientConfiguration clientConfig = ClientConfiguration
		.getInstance("proxy.home.example", 3128, "clientKeystore",
				"<keystore-password>", "PKCS12", "clientTruststore",
				"<keystore-password>", null);
		// Server side settings: the local listener on port 8080 with its own PKCS12 keystore and
		// truststore.
		ServerConfiguration serverConfig = ServerConfiguration
				.getInstance(8080, "keystore", "<keystore-password>", "PKCS12",
						"truststore", "<keystore-password>", null);
		ShibbolethConfiguration shibConfig = ShibbolethConfiguration.getInstance(new UsernamePasswordCredentials("test.user", "<password>"));
		// The Shibboleth settings go to the constructor and are set again below, so both calls
		// must be given the same object.
		ShibbolethProxyConfiguration shProxyConfig = new ShibbolethProxyConfiguration(shibConfig);
		shProxyConfig.setClient(clientConfig);
		shProxyConfig.setServer(serverConfig);
		shProxyConfig.setShibboleth(shibConfig);
		// Saves to a file path relative to the working directory, overwriting any earlier file of
		// that name; it runs before every test and again inside the test.
		shProxyConfig.save(filename);
		return shProxyConfig;
	}
	
	/**
	 * <p>setUp.</p>
	 *
	 * @throws java.lang.Exception if any.
	 */
	@Before
	public void setUp() throws Exception {
		
		// save the configuration to a file
		createConfiguration("shibproxyConfig.xml");
	}

	/**
	 * <p>testShibbolethHttpClient.</p>
	 *
	 * @throws java.lang.Exception if any.
	 */
	@Test
	public void testShibbolethHttpClient() throws Exception {
		// Builds the proxy from a freshly saved configuration and checks only that construction
		// does not throw.
		ShibbolethProxy shibProxy = new ShibbolethProxy(createConfiguration("shibproxyConfig.xml"));
		Assert.assertNotNull(shibProxy);
	}
}
