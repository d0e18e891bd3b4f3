package test.eu.dalderex.security.shibboleth.shibproxy;

import eu.dalderex.security.shibboleth.shibproxy.ShibbolethHttpClient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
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
	 * Never assigned here and setUp does not set it, so it stays null unless assigned elsewhere;
	 * both tests depend on it being non-null.
	 */
	private static ShibbolethHttpClient shibClient = null; 

	/**
	 * <p>setUp.</p>
	 *
	 * @throws java.lang.Exception if any.
	 */
	@Before
	public void setUp() throws Exception {
		if(logger.isDebugEnabled()){ logger.debug("setUp() - start"); }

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
		
		HttpGet request = new HttpGet("https://sp.service.example/");
		// Sends a live HTTPS request, so the test needs network access to the service provider
		// host and a working login.
		HttpResponse response = shibClient.execute(request);		
		
		if(logger.isInfoEnabled()){ logger.info("testExecute() - response=" + response.getStatusLine().getReasonPhrase() ); }
		if(logger.isInfoEnabled()){ logger.info("testExecute() - response=" + response.getEntity().toString() ); }

		// Writing the entity to System.out consumes its content, so the body can be read only once
		// per response.
		response.getEntity().writeTo(System.out);

		request = new HttpGet("https://sp.service.example/drupal-5.2");
		response = shibClient.execute(request);		
		response.getEntity().writeTo(System.out);
		request = new HttpGet("https://sp.service.example/trac");
		response = shibClient.execute(request);		
		response.getEntity().writeTo(System.out);
		// Requests the root again after the other pages, so the client is reused across requests
		// rather than rebuilt.
		request = new HttpGet("https://sp.service.example/");
		response = shibClient.execute(request);		
		response.getEntity().writeTo(System.out);
	}
	
}
