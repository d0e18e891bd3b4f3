package eu.dalderex.security.shibboleth.shibproxy;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthenticationHandler;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.RequestDirector;
import org.apache.http.client.UserTokenHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.util.EntityUtils;

/**
 * HTTP client that logs in at the Shibboleth IdP with the configured credentials whenever the
 * service provider sends it there, and returns the requested page in place of the IdP's form.
 */
public class ShibbolethHttpClient extends DefaultHttpClient {

	/** Logger */
	private static final Log logger = LogFactory.getLog(ShibbolethHttpClient.class);

	/** Context attribute of the requests of a login, which are not logged in again */
	private static final String LOGIN_ATTRIBUTE = "shibproxy.login";

	/**
	 * @param proxyHost the upstream proxy host, none if null or empty
	 * @param proxyPort the upstream proxy port
	 * @param keystoreFile the client keystore (client certificate towards the SP)
	 * @param keystorePassword the client keystore password
	 * @param keystoreType the client keystore type
	 * @param truststoreFile the client truststore (certificates of the SP and IdP)
	 * @param truststorePassword the client truststore password
	 * @param truststoreType the client truststore type
	 * @param credentials the credentials for the IdP
	 * @throws Exception on errors creating the SSL socket factory
	 */
	public ShibbolethHttpClient(String proxyHost, int proxyPort,
			String keystoreFile, String keystorePassword, String keystoreType,
			String truststoreFile, String truststorePassword, String truststoreType,
			UsernamePasswordCredentials credentials) throws Exception {
		// The connection manager is built by a static method because the call to super must come
		// first.
		super(createConnectionManager(keystoreFile, keystorePassword, keystoreType,
				truststoreFile, truststorePassword, truststoreType), new BasicHttpParams());
		// A null or empty proxy host means a direct route to every target.
		final HttpHost proxy = (proxyHost == null || proxyHost.length() == 0) ? null : new HttpHost(proxyHost, proxyPort);
		setRoutePlanner(new HttpRoutePlanner() {
			@Override
			public HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context) {
				return HttpUtil.createProxyRoute(target, proxy);
			}
		});
		// AuthScope.ANY offers the credentials to any host and realm that asks for HTTP
		// authentication.
		getCredentialsProvider().setCredentials(AuthScope.ANY, credentials);
		addRequestInterceptor(new HttpRequestLogger());
		addResponseInterceptor(new HttpResponseLogger());
	}

	private static ClientConnectionManager createConnectionManager(
			String keystoreFile, String keystorePassword, String keystoreType,
			String truststoreFile, String truststorePassword, String truststoreType) throws Exception {
		// The keystore password also unlocks the key inside it.
		SSLSocketFactory socketFactory = new SSLSocketFactory(
				KeyStoreUtil.createKeyStore(keystoreFile, keystorePassword, keystoreType), keystorePassword,
				KeyStoreUtil.createKeyStore(truststoreFile, truststorePassword, truststoreType));
		// The host name must match the certificate, or the connection fails with an SSLException.
		socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		SchemeRegistry schemeRegistry = SchemeFactory.registerScheme(null, SchemeFactory.createHttpScheme(-1));
		SchemeFactory.registerScheme(schemeRegistry, SchemeFactory.createHttpsScheme(socketFactory, -1));
		// It is thread-safe because one client serves the requests of all of the proxy's Jetty
		// threads at once.
		return new ThreadSafeClientConnManager(new BasicHttpParams(), schemeRegistry);
	}

	/**
	 * Hooks the login in behind each request director.
	 */
	@Override
	protected RequestDirector createClientRequestDirector(HttpRequestExecutor requestExec,
			ClientConnectionManager conman, ConnectionReuseStrategy reustrat,
			ConnectionKeepAliveStrategy kastrat, HttpRoutePlanner rouplan,
			HttpProcessor httpProcessor, HttpRequestRetryHandler retryHandler,
			RedirectHandler redirectHandler, AuthenticationHandler targetAuthHandler,
			AuthenticationHandler proxyAuthHandler, UserTokenHandler stateHandler,
			HttpParams params) {
		final RequestDirector director = super.createClientRequestDirector(requestExec, conman,
				reustrat, kastrat, rouplan, httpProcessor, retryHandler, redirectHandler,
				targetAuthHandler, proxyAuthHandler, stateHandler, params);
		// The wrapper sends every response through login, except for requests marked as part of a
		// login. Those requests go through execute too, so without the mark a login would start
		// another login.
		return new RequestDirector() {
			@Override
			public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context)
					throws HttpException, IOException {
				HttpResponse response = director.execute(target, request, context);
				if (context.getAttribute(LOGIN_ATTRIBUTE) != null) {
					return response;
				}
				return login(response, request, context);
			}
		};
	}

	/**
	 * Log in when the response is the IdP's form (or, for a WebDAV request, the SP's redirect to
	 * the IdP, which httpclient does not follow), then send the request again to its target.
	 *
	 * @param response the response to the request
	 * @param request the request
	 * @param context the context of the request
	 * @return the response, its content replaced by that of the target after a login
	 */
	private HttpResponse login(HttpResponse response, HttpRequest request, HttpContext context)
			throws HttpException, IOException {
		// The child context still reads the caller's attributes, while the login mark stays out of
		// the caller's context.
		HttpContext loginContext = new BasicHttpContext(context);
		loginContext.setAttribute(LOGIN_ATTRIBUTE, Boolean.TRUE);
		HttpResponse form = response;
		Header location = response.getFirstHeader("Location");
		int status = response.getStatusLine().getStatusCode();
		// Only a 3xx with a Location header counts. Its body is consumed first so that its
		// connection is released before the GET.
		if (HttpUtil.isWebDAVMethod(request.getRequestLine().getMethod())
				&& status >= 300 && status < 400 && location != null) {
			consume(response);
			form = send(new HttpGet(location.getValue()), loginContext);
		}
		// A page that is not the IdP's form, which is the usual case once a session exists, is
		// passed back unchanged.
		if (!isIdPForm(form)) {
			return form;
		}
		IdPResponseParser parser = new IdPResponseParser(form);
		LogUtils.debug(logger, "Login at the IdP, posting to " + parser.getParamAction());
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("TARGET", parser.getTarget()));
		parameters.add(new BasicNameValuePair("SAMLResponse", parser.getSAMLResponse()));
		BasicHttpEntityEnclosingRequest post = new BasicHttpEntityEnclosingRequest(
				parser.getParamMethod().toUpperCase(), parser.getParamAction());
		post.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
		// Only the post's effect on the SP counts; its body is read and dropped to free the
		// connection.
		consume(send(post, loginContext));
		// The answer from TARGET is copied into the first response object, so the caller keeps the
		// object it was given.
		HttpUtil.copy(response, send(HttpUtil.redirect(request, parser.getTarget()), loginContext));
		return response;
	}

	/**
	 * @return true if the response is the IdP's form that posts the SAMLResponse to the SP
	 */
	private static boolean isIdPForm(HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		if (entity == null) {
			return false;
		}
		// A stream can be read only once, so it is buffered and put back on the response. That way
		// the caller can still read the page after this check.
		if (!entity.isRepeatable()) {
			entity = new BufferedHttpEntity(entity);
			response.setEntity(entity);
		}
		String content = EntityUtils.toString(entity);
		// The check is a plain text match: a form tag together with an input named SAMLResponse.
		return content.contains("<form") && content.contains("name=\"SAMLResponse\"");
	}

	private HttpResponse send(HttpRequest request, HttpContext context) throws IOException {
		try {
			return execute(HttpUtil.getTargetHost(request, -1, SchemeFactory.HTTP_SCHEME), request, context);
		} catch (URISyntaxException e) {
			// Only the message is kept, because the callers of send handle only IOException.
			throw new IOException(e.getMessage());
		}
	}

	private static void consume(HttpResponse response) throws IOException {
		// Consuming the content releases the connection to the manager, and a response without an
		// entity has nothing to release.
		if (response.getEntity() != null) {
			response.getEntity().consumeContent();
		}
	}
}
