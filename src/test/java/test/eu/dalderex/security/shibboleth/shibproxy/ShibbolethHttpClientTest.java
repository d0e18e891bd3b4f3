package test.eu.dalderex.security.shibboleth.shibproxy;

import eu.dalderex.security.shibboleth.shibproxy.HttpResponseLogger;
import eu.dalderex.security.shibboleth.shibproxy.HttpUtil;
import eu.dalderex.security.shibboleth.shibproxy.IdPResponseParser;
import eu.dalderex.security.shibboleth.shibproxy.ShibbolethHttpClient;
import eu.dalderex.security.shibboleth.shibproxy.ShibbolethProxy;
import eu.dalderex.security.shibboleth.shibproxy.config.ClientConfiguration;
import eu.dalderex.security.shibboleth.shibproxy.config.ShibbolethProxyConfiguration;
import eu.dalderex.security.shibboleth.shibproxy.config.UsernamePasswordCredentialsConfiguration;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * <p>ShibbolethHttpClientTest class.</p>
 *
 */
public class ShibbolethHttpClientTest {

	private static final Log logger = LogFactory.getLog(ShibbolethHttpClientTest.class);
	
	/**
	 * Made anew in setUp from the test's settings, so each test starts without a session.
	 */
	private static ShibbolethHttpClient shibClient = null; 

	/** The stand-in SP over HTTPS */
	private static String serviceProvider;

	/**
	 * A client made from the Client and Shibboleth settings of {@link ShibbolethProxyTest}.
	 */
	private static ShibbolethHttpClient createClient(String proxyHost, int proxyPort, String password) throws Exception {
		ShibbolethProxyConfiguration conf = ShibbolethProxyTest.createConfiguration("shibproxyConfig.xml");
		ClientConfiguration client = conf.getClient();
		UsernamePasswordCredentialsConfiguration credentials =
				(UsernamePasswordCredentialsConfiguration) conf.getShibboleth().getCredentials();
		return new ShibbolethHttpClient(proxyHost, proxyPort,
				client.getKeystoreFile(), client.getKeystorePassword(), client.getKeystoreType(),
				client.getTruststoreFile(), client.getTruststorePassword(), client.getTruststoreType(),
				new UsernamePasswordCredentials(credentials.getUsername(), password == null ? credentials.getPassword() : password));
	}

	/**
	 * <p>setUp.</p>
	 *
	 * @throws java.lang.Exception if any.
	 */
	@Before
	public void setUp() throws Exception {
		if(logger.isDebugEnabled()){ logger.debug("setUp() - start"); }

		serviceProvider = ShibbolethProxyTest.serviceProvider(true);
		shibClient = createClient(null, 0, null);

		if(logger.isDebugEnabled()){ logger.debug("setUp() - end"); }
	}

	/**
	 * <p>testShibbolethHttpClient.</p>
	 */
	@Test
	public void testShibbolethHttpClient() {
		if(logger.isDebugEnabled()){ logger.debug("testShibbolethHttpClient() - start"); }

		Assert.assertNotNull(shibClient);
		
		if(logger.isDebugEnabled()){ logger.debug("testShibbolethHttpClient() - end"); }
	}

	/**
	 * <p>testExecute.</p>
	 *
	 * @throws java.lang.Exception if any.
	 */
	@Test
	public void testExecute() throws Exception {
		
		HttpGet request = new HttpGet(serviceProvider + "/");
		// The first request logs in at the stand-in IdP; the page comes back in place of the
		// IdP's form.
		HttpResponse response = shibClient.execute(request);		
		
		if(logger.isInfoEnabled()){ logger.info("testExecute() - response=" + response.getStatusLine().getReasonPhrase() ); }
		if(logger.isInfoEnabled()){ logger.info("testExecute() - response=" + response.getEntity().toString() ); }

		ShibbolethProxyTest.assertPage(response, 200, "user=test.user method=GET path=/ ");

		request = new HttpGet(serviceProvider + "/drupal-5.2");
		response = shibClient.execute(request);		
		ShibbolethProxyTest.assertPage(response, 200, "path=/drupal-5.2 ");
		request = new HttpGet(serviceProvider + "/trac");
		response = shibClient.execute(request);		
		ShibbolethProxyTest.assertPage(response, 200, "path=/trac ");
		// Requests the root again after the other pages, so the client is reused across requests
		// rather than rebuilt.
		request = new HttpGet(serviceProvider + "/");
		response = shibClient.execute(request);		
		ShibbolethProxyTest.assertPage(response, 200, "user=test.user method=GET path=/ ");
	}

	/**
	 * A WebDAV request without a session: the SP's redirect is followed to the IdP, and the
	 * request is sent again, with its body, after the login.
	 */
	@Test
	public void testWebDAVLogin() throws Exception {
		BasicHttpEntityEnclosingRequest propfind = new BasicHttpEntityEnclosingRequest("PROPFIND", serviceProvider + "/dav/");
		propfind.setEntity(new StringEntity("<propfind/>"));
		URI uri = new URI(serviceProvider);
		ShibbolethProxyTest.assertPage(shibClient.execute(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()), propfind), 207,
				"user=test.user method=PROPFIND path=/dav/ body=11 bytes");
	}

	@Test
	public void testWrongPassword() throws Exception {
		ShibbolethProxyTest.assertPage(createClient(null, 0, "wrong").execute(new HttpGet(serviceProvider + "/")), 401, "");
	}

	/**
	 * Through an upstream proxy, here a second proxy of the project's own, which logs in itself:
	 * the client's wrong password is never asked for.
	 */
	@Test
	public void testUpstreamProxy() throws Exception {
		ShibbolethProxy upstream = ShibbolethProxyTest.startProxy();
		try {
			ShibbolethProxyTest.assertPage(createClient("localhost", ShibbolethProxyTest.port, "wrong")
					.execute(new HttpGet(ShibbolethProxyTest.serviceProvider(false) + "/upstream")), 200,
					"user=test.user method=GET path=/upstream ");
		} finally {
			upstream.stop();
		}
	}

	/**
	 * HTTPS through Debian's tinyproxy as the upstream proxy: its answer to CONNECT is followed
	 * by the tunnel, which the response log must not read, at trace level neither.
	 */
	@Test
	public void testHttpsThroughTinyproxy() throws Exception {
		ShibbolethProxyTest.choosePort();
		int port = ShibbolethProxyTest.port;
		try (Writer config = new FileWriter("tinyproxy.conf")) {
			config.write("Port " + port + "\nListen 127.0.0.1\nTimeout 10\nConnectPort " + new URI(serviceProvider).getPort() + "\n");
		}
		Process tinyproxy = new ProcessBuilder("tinyproxy", "-d", "-c", "tinyproxy.conf").redirectErrorStream(true)
				.redirectOutput(new File("tinyproxy.log")).start();
		Logger log = Logger.getLogger(HttpResponseLogger.class.getName());
		try {
			ShibbolethProxyTest.waitForProxy();
			ShibbolethProxyTest.assertPage(createClient("localhost", port, null).execute(new HttpGet(serviceProvider + "/tunnel")), 200,
					"user=test.user method=GET path=/tunnel ");
			log.setLevel(Level.FINEST);
			ShibbolethProxyTest.assertPage(createClient("localhost", port, null).execute(new HttpGet(serviceProvider + "/traced")), 200,
					"path=/traced ");
		} finally {
			log.setLevel(null);
			tinyproxy.destroy();
		}
	}

	/**
	 * An HTTPS site whose certificate names another host is refused: the stand-in's key is for
	 * localhost and 127.0.0.1 only.
	 */
	@Test
	public void testHostnameMismatch() throws Exception {
		try {
			shibClient.execute(new HttpGet("https://127.0.0.2:" + new URI(serviceProvider).getPort() + "/"));
			Assert.fail("a certificate for another host was accepted");
		} catch (SSLException e) {
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("hostname"));
		}
	}

	/**
	 * A relative request URI takes its host and port from the Host header.
	 */
	@Test
	public void testTargetHostFromHostHeader() throws Exception {
		BasicHttpRequest request = new BasicHttpRequest("GET", "/page");
		request.addHeader("Host", "localhost:8081");
		HttpHost host = HttpUtil.getTargetHost(request, -1, "http");
		Assert.assertEquals("localhost", host.getHostName());
		Assert.assertEquals(8081, host.getPort());
	}

	/**
	 * An IdP form without a method attribute and without a TARGET input: neither is taken from
	 * elsewhere in the page.
	 */
	@Test
	public void testIdPFormWithoutTargetOrMethod() throws Exception {
		BasicHttpResponse form = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		form.setEntity(new StringEntity("<form action=\"https://sp/acs\">"
				+ "<input type=\"hidden\" name=\"SAMLResponse\" value=\"c2FtbA==\"/></form>"));
		IdPResponseParser parser = new IdPResponseParser(form);
		Assert.assertEquals("https://sp/acs", parser.getParamAction());
		Assert.assertNull(parser.getParamMethod());
		Assert.assertNull(parser.getTarget());
		Assert.assertEquals("c2FtbA==", parser.getSAMLResponse());
	}
}
