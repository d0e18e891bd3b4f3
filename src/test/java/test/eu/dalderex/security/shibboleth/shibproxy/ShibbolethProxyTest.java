package test.eu.dalderex.security.shibboleth.shibproxy;

import eu.dalderex.security.shibboleth.shibproxy.KeyStoreUtil;
import eu.dalderex.security.shibboleth.shibproxy.RequestLogHandler;
import eu.dalderex.security.shibboleth.shibproxy.SSLProxySocketConnector;
import eu.dalderex.security.shibboleth.shibproxy.ShibbolethProxy;
import eu.dalderex.security.shibboleth.shibproxy.config.ClientConfiguration;
import eu.dalderex.security.shibboleth.shibproxy.config.ServerConfiguration;
import eu.dalderex.security.shibboleth.shibproxy.config.ShibbolethConfiguration;
import eu.dalderex.security.shibboleth.shibproxy.config.ShibbolethProxyConfiguration;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.ConfigurationFactory;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import standin.ShibbolethStandIn;

/**
 * <p>ShibbolethProxyTest class.</p>
 *
 */
public class ShibbolethProxyTest {
	
	private static final Log logger = LogFactory.getLog(ShibbolethProxyTest.class);

	/** Key of the stand-in SP/IdP; tests run in target/ */
	static final String KEYSTORE = "../stubs/localhost.p12";
	/** The stand-in SP/IdP, started once for all tests, with the account of the test's settings */
	private static ShibbolethStandIn standIn;
	/** Port of the proxy under test */
	static int port;

	private ShibbolethProxy shibProxy;

	/**
	 * <p>createConfiguration.</p>
	 *
	 * @param filename a {@link java.lang.String} object.
	 * @return a {@link eu.dalderex.security.shibboleth.shibproxy.config.ShibbolethProxyConfiguration} object.
	 * @throws org.apache.commons.configuration.ConfigurationException if any.
	 */
	public static ShibbolethProxyConfiguration createConfiguration(String filename) throws ConfigurationException {
		// Client side settings: no outgoing proxy, and the stand-in's key as keystore and
		// truststore (PKCS12) used for TLS towards the service provider.
		ClientConfiguration clientConfig = ClientConfiguration
		.getInstance(null, 0, KEYSTORE,
				"changeit", "PKCS12", KEYSTORE,
				"changeit", null);
		// Server side settings: the local listener on a free port with the stand-in's key for
		// the tunnels it intercepts.
		ServerConfiguration serverConfig = ServerConfiguration
				.getInstance(port, KEYSTORE, "changeit", "PKCS12",
						KEYSTORE, "changeit", null);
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
	 * @param https whether the HTTPS or the HTTP side of the stand-in SP is meant
	 * @return the URL of the stand-in SP
	 */
	static synchronized String serviceProvider(boolean https) throws Exception {
		if (standIn == null) {
			standIn = new ShibbolethStandIn(0, 0, KEYSTORE, "changeit", Collections.singletonMap("test.user", "<password>"));
		}
		return https ? "https://localhost:" + standIn.getHttpsPort() : "http://localhost:" + standIn.getHttpPort();
	}

	static void choosePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
	}

	/**
	 * Makes a proxy on a free port and waits until it listens.
	 */
	static ShibbolethProxy startProxy() throws Exception {
		choosePort();
		ShibbolethProxy proxy = new ShibbolethProxy(createConfiguration("shibproxyConfig.xml"));
		waitForProxy();
		return proxy;
	}

	static void waitForProxy() throws Exception {
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("localhost", port)) {
				return;
			} catch (ConnectException e) {
				if (i == 200) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}

	/**
	 * Checks the status of a response and that its page holds the expected text.
	 */
	static void assertPage(HttpResponse response, int status, String expected) throws Exception {
		String content = EntityUtils.toString(response.getEntity());
		Assert.assertEquals(content, status, response.getStatusLine().getStatusCode());
		Assert.assertTrue(content, content.contains(expected));
	}

	/**
	 * Sends a request through the proxy under test, as a browser would, trusting its key, and
	 * checks the response.
	 */
	private static void fetch(HttpUriRequest request, int status, String expected) throws Exception {
		DefaultHttpClient browser = new DefaultHttpClient();
		browser.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("localhost", port));
		browser.getConnectionManager().getSchemeRegistry().register(new Scheme("https",
				new SSLSocketFactory(KeyStoreUtil.createKeyStore(KEYSTORE, "changeit", "PKCS12")), 443));
		assertPage(browser.execute(request), status, expected);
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

	@After
	public void tearDown() {
		if (shibProxy != null) {
			shibProxy.stop();
		}
	}

	/**
	 * <p>testShibbolethHttpClient.</p>
	 *
	 * @throws java.lang.Exception if any.
	 */
	@Test
	public void testShibbolethHttpClient() throws Exception {
		// Builds the proxy from a freshly saved configuration; it logs in for the browser and
		// returns the protected page.
		shibProxy = startProxy();
		Assert.assertNotNull(shibProxy);
		fetch(new HttpGet(serviceProvider(false) + "/protected/page?x=1"), 200, "user=test.user method=GET path=/protected/page?x=1 ");
	}

	@Test
	public void testFormPostKeepsBody() throws Exception {
		shibProxy = startProxy();
		// log in first: like any POST, one without a session is answered by the SP's redirect
		fetch(new HttpGet(serviceProvider(false) + "/"), 200, "");
		HttpPost post = new HttpPost(serviceProvider(false) + "/form");
		StringEntity form = new StringEntity("a=b&c=d");
		form.setContentType("application/x-www-form-urlencoded");
		post.setEntity(form);
		fetch(post, 200, "method=POST path=/form body=7 bytes");
		// at trace level too, where the request log lists the form's parameters
		Logger log = Logger.getLogger(RequestLogHandler.class.getName());
		log.setLevel(Level.FINEST);
		try {
			fetch(post, 200, "method=POST path=/form body=7 bytes");
		} finally {
			log.setLevel(null);
		}
	}

	/**
	 * Settings with a credentials type other than UsernamePassword: the proxy refuses to start.
	 */
	@Test
	public void testUnsupportedCredentialsType() throws Exception {
		ShibbolethProxyConfiguration conf = createConfiguration("shibproxyConfig.xml");
		conf.setProperty("Shibboleth.Credentials[@type]", "Certificate");
		conf.save("shibproxyConfig.xml");
		try {
			new ShibbolethProxy(new XMLConfiguration("shibproxyConfig.xml"));
			Assert.fail("the proxy started with unsupported credentials");
		} catch (ConfigurationException e) {
			Assert.assertEquals("Unsupported credentials type: Certificate", e.getMessage());
		}
	}

	@Test
	public void testStop() throws Exception {
		shibProxy = startProxy();
		shibProxy.stop();
		try {
			new Socket("localhost", port).close();
			Assert.fail("the proxy still listens after stop()");
		} catch (ConnectException e) {
			// expected
		}
	}

	/**
	 * The settings as main reads them: config.xml naming the saved settings file.
	 */
	@Test
	public void testConfigurationFactory() throws Exception {
		try (Writer config = new FileWriter("config.xml")) {
			config.write("<configuration><xml fileName=\"shibproxyConfig.xml\"/></configuration>");
		}
		choosePort();
		createConfiguration("shibproxyConfig.xml");
		shibProxy = new ShibbolethProxy(new ConfigurationFactory("config.xml").getConfiguration());
		waitForProxy();
		fetch(new HttpGet(serviceProvider(false) + "/"), 200, "user=test.user");
	}

	/**
	 * HTTPS through the proxy: each CONNECT tunnel ends in the proxy, on its own connection, and
	 * plain requests still work after them.
	 */
	@Test
	public void testConnect() throws Exception {
		shibProxy = startProxy();
		fetch(new HttpGet(serviceProvider(true) + "/secure"), 200, "user=test.user method=GET path=/secure ");
		fetch(new HttpGet(serviceProvider(true) + "/secure/again"), 200, "path=/secure/again ");
		fetch(new HttpGet(serviceProvider(false) + "/plain"), 200, "path=/plain ");
	}

	/**
	 * Without the proxy's own key a CONNECT tunnel fails, and the log tells the missing file.
	 */
	@Test
	public void testMissingKeystore() throws Exception {
		choosePort();
		ShibbolethProxyConfiguration conf = createConfiguration("shibproxyConfig.xml");
		conf.setProperty("Server.keystoreFile", "missing.p12");
		shibProxy = new ShibbolethProxy(conf);
		waitForProxy();
		final List<Throwable> failures = Collections.synchronizedList(new ArrayList<Throwable>());
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				failures.add(record.getThrown());
			}
			@Override
			public void flush() {
			}
			@Override
			public void close() {
			}
		};
		Logger log = Logger.getLogger(SSLProxySocketConnector.class.getName());
		log.addHandler(handler);
		try {
			fetch(new HttpGet(serviceProvider(true) + "/secure"), 200, "");
			Assert.fail("a tunnel without the proxy's key");
		} catch (IOException e) {
			Assert.assertTrue(failures.toString(), failures.get(0) instanceof FileNotFoundException);
		} finally {
			log.removeHandler(handler);
		}
	}
}
