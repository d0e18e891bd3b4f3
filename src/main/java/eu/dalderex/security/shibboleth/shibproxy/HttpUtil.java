package eu.dalderex.security.shibboleth.shibproxy;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;

/**
 * HTTP utility methods
 */
public class HttpUtil {

	/** Logger */
	private static final Log logger = LogFactory.getLog(HttpUtil.class);

	/**
	 * Copy data of a HTTP response and replace content in existing response.
	 *
	 * @param dest the destination HttpResponse
	 * @param src the source HttpResponse
	 */
	public static void copy(HttpResponse dest, HttpResponse src) {
		if ((dest == null) || (src == null)) {
			throw new IllegalArgumentException("arguments may not be null");
		}
		dest.setStatusLine(src.getStatusLine());
		dest.setHeaders(src.getAllHeaders());
		dest.setParams(src.getParams());
		// dest receives src's entity object itself, not a duplicate, so a non-repeatable body can
		// be read only once through either response.
		dest.setEntity(src.getEntity());
	}

	/**
	 * Copy request
	 * @param src the HTTP request
	 * @return the HTTP request
	 */
	public static HttpRequest copy(HttpRequest src) {
		HttpRequest dest = null;
		if (src == null) {
			throw new IllegalArgumentException("arguments may not be null");
		}
		// Only entity-enclosing requests keep their body; the others carry just the request line
		// and headers.
		if (src instanceof HttpEntityEnclosingRequest) {
			dest = new BasicHttpEntityEnclosingRequest(src.getRequestLine());
			((HttpEntityEnclosingRequest)dest).setEntity(((HttpEntityEnclosingRequest)src).getEntity());
		} else {
			dest = new BasicHttpRequest( src.getRequestLine());
		}
		// Only headers are carried over; request params are not.
		dest.setHeaders(src.getAllHeaders());
		return dest;
	}

	/**
	 * Redirect request: create new request instance with target URI.
	 * @param src the HTTP request
	 * @param uri the URI
	 * @return the HTTP request
	 */
	public static HttpRequest redirect(HttpRequest src, String uri) {
		HttpRequest dest = null;
		if (src == null) {
			throw new IllegalArgumentException("arguments may not be null");
		}
		if (src instanceof HttpEntityEnclosingRequest) {
			// Method and protocol version are kept and only the URI changes; headers, including
			// Host, are copied unchanged.
			dest = new BasicHttpEntityEnclosingRequest(src.getRequestLine().getMethod(),
					uri, src.getRequestLine().getProtocolVersion());
			((HttpEntityEnclosingRequest)dest).setEntity(((HttpEntityEnclosingRequest)src).getEntity());
		} else {
			dest = new BasicHttpRequest(src.getRequestLine().getMethod(),
					uri, src.getRequestLine().getProtocolVersion());
		}
		dest.setHeaders(src.getAllHeaders());
		return dest;
	}

	/**
	 * Create HTTP route for target host using no (null) or a proxy
	 *
	 * @param target the target HTTP host
	 * @param proxy the optional proxy HTTP host
	 * @return the HTTP route
	 */
	public static HttpRoute createProxyRoute(HttpHost target, HttpHost proxy) {
		boolean secure = false;
		// Only the scheme decides security, case-insensitively, so "HTTPS" also makes the route
		// secure.
		if (target.getSchemeName().equalsIgnoreCase("https")) {
			secure = true;
		}
		if (proxy != null) {
			// With a proxy and a secure target, HttpRoute assumes TLS layered over a tunnel
			// through the proxy; a null local address leaves the choice to the system.
			return new HttpRoute(target,  null, proxy, secure);
		}
		return new HttpRoute(target, null, secure);
	}

	/**
	 * Get the target Host from Request URI
	 *
	 * @param request the HTTP request
	 * @param defaultPort the default HTTP port
	 * @param defaultScheme the default scheme
	 * @return the HTTP host
	 * @throws URISyntaxException thrown on invalid request URI
	 */
	public static HttpHost getTargetHost(HttpRequest request, int defaultPort, String defaultScheme) throws URISyntaxException {
		String hostname = null;
		int port = defaultPort;
		String scheme = defaultScheme;
		// A malformed request URI throws URISyntaxException instead of falling back to the
		// defaults.
		URI requestURI = new URI(request.getRequestLine().getUri());
		// absolute URI OR relative URI with Host header
		if (requestURI.getHost() != null) {
			hostname = requestURI.getHost();
		} else {
			// Only the first Host header is used. Example: URI "/sso" with Host "idp:8443" and
			// defaults 80/"http" gives idp, 8443, http.
			Header[] hostHeaders = request.getHeaders("Host");
			if ((hostHeaders != null) && (hostHeaders.length > 0)) {
				// the Host header may carry the port too
				URI hostURI = new URI("//" + hostHeaders[0].getValue());
				hostname = hostURI.getHost();
				if (hostURI.getPort() != -1) {
					port = hostURI.getPort();
				}
			}
		}
		// A relative URI has port -1, so this override applies only when the request URI names its
		// own port.
		if (requestURI.getPort() != -1) {
			port = requestURI.getPort();
		}
		if (requestURI.getScheme() != null) {
			scheme = requestURI.getScheme();
		}
		// hostname stays null when the URI has no host and there is no Host header.
		return new HttpHost(hostname, port, scheme);
	}

	/**
	 * Verify if the HTTP method is a WebDAV method style:
	 * RFC4918 WebDAV
	 * RFC3253 WebDAV versioning
	 * RFC3253 WebDAV ordering
	 * RFC3648 WebDAV workspace (as of JavaDoc)
	 * RFC3744 Access control (as of JavaDoc)
	 * RFC3744 Access control versioning (as of JavaDoc)
	 * RFC5323 WebDAV searching
	 * Not in JavaDoc: MERGE and BASELINE-CONTROL
	 *
	 * <P>
	 * <DL>
	 * <DT>RFC 4918</DT><DD>HTTP Extensions for Web Distributed Authoring and Versioning (WebDAV)</DD>
	 * <DT>RFC 3253</DT><DD>Versioning Extensions to WebDAV (Web Distributed Authoring and Versioning)</DD>
	 * <DT>RFC 3648</DT><DD>Web Distributed Authoring and Versioning (WebDAV) Ordered Collections Protocol</DD>
	 * <DT>RFC 3744</DT><DD>Web Distributed Authoring and Versioning (WebDAV) Access Control Protocol</DD>
	 * <DT>RFC 5323</DT><DD>Web Distributed Authoring and Versioning (WebDAV) SEARCH</DD>
	 * </DL>
	 *
	 * @param method the HTTP method
	 * @return true if method is a WebDAV operation
	 */
	static boolean isWebDAVMethod(String method) {
		// The comparison ignores case; a null method throws NullPointerException. OPTIONS is
		// included, so it returns true for it as well.
		if (!(method.equalsIgnoreCase("PROPFIND")
				|| method.equalsIgnoreCase("PROPPATCH")
				|| method.equalsIgnoreCase("MKCOL")
				|| method.equalsIgnoreCase("COPY")
				|| method.equalsIgnoreCase("MOVE")
				|| method.equalsIgnoreCase("LOCK")
				|| method.equalsIgnoreCase("UNLOCK")
				|| method.equalsIgnoreCase("VERSION-CONTROL")
				|| method.equalsIgnoreCase("REPORT")
				|| method.equalsIgnoreCase("CHECKIN")
				|| method.equalsIgnoreCase("CHECKOUT")
				|| method.equalsIgnoreCase("UNCHECKOUT")
				|| method.equalsIgnoreCase("MKWORKSPACE")
				|| method.equalsIgnoreCase("UPDATE")
				|| method.equalsIgnoreCase("LABEL")
				|| method.equalsIgnoreCase("MERGE")
				|| method.equalsIgnoreCase("BASELINE-CONTROL")
				|| method.equalsIgnoreCase("MKACTIVITY")
				|| method.equalsIgnoreCase("ORDERPATCH")
				|| method.equalsIgnoreCase("ACL")
				|| method.equalsIgnoreCase("SEARCH")
				|| method.equalsIgnoreCase("OPTIONS")
				)) {
			return false;
		}
		return true;
	}
}
