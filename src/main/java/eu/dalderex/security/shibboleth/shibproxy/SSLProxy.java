/*
 * Runs a Jetty server that passes each incoming request through a ShibbolethHttpClient and copies
 * the upstream answer back to the caller. The constructor wires up one socket connector, the
 * client and a handler collection. run starts the server and blocks until it stops. The forwarding
 * handler answers CONNECT itself by flagging the shared connector. Every other request is rebuilt
 * as an httpclient request without Host, Content-Length or hop-by-hop headers, and its status,
 * remaining headers and body are written back.
 */
package eu.dalderex.security.shibboleth.shibproxy;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.AbstractHandler;
import org.mortbay.jetty.handler.HandlerCollection;
import org.mortbay.util.IO;

/**
 * The proxy server: a Jetty server on the proxy port whose requests are forwarded to the
 * Shibboleth-protected site by a {@link ShibbolethHttpClient}, which logs in when needed.
 */
public class SSLProxy extends Thread {

	/** Logger */
	private static final Log logger = LogFactory.getLog(SSLProxy.class);

	/** Hop-by-hop headers, which are not forwarded */
	private static final Set<String> HOP_BY_HOP_HEADERS = new HashSet<String>(Arrays.asList("connection",
			"keep-alive", "proxy-connection", "proxy-authenticate", "proxy-authorization", "te", "trailer",
			"transfer-encoding", "upgrade"));

	/** The proxy's Jetty server */
	private final Server server = new Server();

	public SSLProxy(int serverPort, String proxyHost, int proxyPort,
			String keystoreFile, String keystorePassword, String keystoreType,
			String truststoreFile, String truststorePassword, String truststoreType,
			String clientKeystoreFile, String clientKeystorePassword, String clientKeystoreType,
			String clientTruststoreFile, String clientTruststorePassword, String clientTruststoreType,
			UsernamePasswordCredentials credentials) throws Exception {
		// The listening side uses the server keystore, while the client below gets its own
		// keystore and truststore for the upstream connections.
		SSLProxySocketConnector connector = new SSLProxySocketConnector(keystoreFile, keystorePassword, keystoreType);
		connector.setPort(serverPort);
		server.addConnector(connector);
		// One client instance is shared by every request the handler forwards.
		ShibbolethHttpClient client = new ShibbolethHttpClient(proxyHost, proxyPort,
				clientKeystoreFile, clientKeystorePassword, clientKeystoreType,
				clientTruststoreFile, clientTruststorePassword, clientTruststoreType, credentials);
		HandlerCollection handlers = new HandlerCollection();
		// The forwarding handler reads a form POST's body before the request log lists its parameters.
		handlers.setHandlers(new Handler[] { new ForwardHandler(connector, client), new RequestLogHandler(),
				new ResponseLogHandler() });
		server.setHandler(handlers);
	}

	/**
	 * @return the proxy's Jetty server
	 */
	public Server getServer() {
		return server;
	}

	/**
	 * Start the server and wait on it.
	 */
	@Override
	public void run() {
		try {
			server.start();
			// join blocks this thread until the server stops. A failure in start or join is logged
			// as fatal, and the thread then ends.
			server.join();
		} catch (Exception e) {
			LogUtils.fatal(logger, "Error starting server. Exception: " + e.getMessage());
		}
	}

	/**
	 * Forwards each request to its site with the Shibboleth client, and ends a CONNECT tunnel in
	 * the proxy, whose requests then come here too.
	 */
	private static class ForwardHandler extends AbstractHandler {

		/**
		 * This is the same connector the server listens on, so the handler can flag it when a
		 * CONNECT arrives.
		 */
		private final SSLProxySocketConnector connector;
		private final ShibbolethHttpClient client;

		ForwardHandler(SSLProxySocketConnector connector, ShibbolethHttpClient client) {
			this.connector = connector;
			this.client = client;
		}

		@Override
		public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch)
				throws IOException, ServletException {
			// A CONNECT gets a 200 here without any upstream connection. The connector flag is set
			// before the reply, so it is in place when the client starts its tunnelled traffic.
			if ("CONNECT".equalsIgnoreCase(request.getMethod())) {
				connector.setNeedSSLHandshake(true);
				response.setStatus(HttpServletResponse.SC_OK);
				RequestLogHandler.getBaseRequest(request).setHandled(true);
				return;
			}
			String uri = request.getRequestURL().toString();
			if (request.getQueryString() != null) {
				uri += "?" + request.getQueryString();
			}
			HttpRequest forward = new BasicHttpRequest(request.getMethod(), uri);
			// Only a request that declares a body gets an entity, and its whole body is read into
			// memory. A GET with neither header goes out as a plain request.
			if (request.getHeader("Content-Length") != null || request.getHeader("Transfer-Encoding") != null) {
				forward = new BasicHttpEntityEnclosingRequest(request.getMethod(), uri);
				((BasicHttpEntityEnclosingRequest) forward).setEntity(new ByteArrayEntity(IO.readBytes(request.getInputStream())));
			}
			for (Enumeration<?> names = request.getHeaderNames(); names.hasMoreElements();) {
				String name = (String) names.nextElement();
				// Host is left out because the target comes from the URI, and Content-Length
				// because the byte-array entity supplies its own. Names are lower-cased because
				// the set holds only lower-case names.
				if (!name.equalsIgnoreCase("Host") && !name.equalsIgnoreCase("Content-Length")
						&& !HOP_BY_HOP_HEADERS.contains(name.toLowerCase())) {
					for (Enumeration<?> values = request.getHeaders(name); values.hasMoreElements();) {
						forward.addHeader(name, (String) values.nextElement());
					}
				}
			}

			HttpResponse answer;
			try {
				// A URISyntaxException from working out the target host is rethrown as a
				// ServletException.
				answer = client.execute(HttpUtil.getTargetHost(forward, -1, SchemeFactory.HTTP_SCHEME), forward);
			} catch (URISyntaxException e) {
				throw new ServletException(e);
			}
			response.setStatus(answer.getStatusLine().getStatusCode());
			for (Header header : answer.getAllHeaders()) {
				// Leaving out Transfer-Encoding and Connection leaves the framing of this reply to
				// Jetty.
				if (!HOP_BY_HOP_HEADERS.contains(header.getName().toLowerCase())) {
					response.addHeader(header.getName(), header.getValue());
				}
			}
			if (answer.getEntity() != null) {
				answer.getEntity().writeTo(response.getOutputStream());
			}
			// Without this mark, Jetty would treat the request as unhandled once the handler
			// collection returns.
			RequestLogHandler.getBaseRequest(request).setHandled(true);
		}
	}
}
