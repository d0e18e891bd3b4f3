package eu.dalderex.security.shibboleth.shibproxy;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.ListIterator;

import javax.servlet.http.Cookie;

import org.apache.commons.logging.Log;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.RequestLine;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.Response;

/**
 * Utility class for logging http messages
 *
 */
final class LogUtils {

	/**
	 * Each wrapper checks the level first, so a disabled level drops the message without calling
	 * the logger. The message string itself is still built by the caller before this check runs.
	 */
	public static void trace(Log logger, Object message) {
		if(logger.isTraceEnabled()) {
			logger.trace(message);
		}
	}

	public static void debug(Log logger, Object message) {
		if(logger.isDebugEnabled()) {
			logger.debug(message);
		}
	}

	public static void info(Log logger, Object message) {
		if(logger.isInfoEnabled()) {
			logger.info(message);
		}
	}

	public static void warn(Log logger, Object message) {
		if(logger.isWarnEnabled()) {
			logger.warn(message);
		}
	}

	public static void error(Log logger, Object message) {
		if(logger.isErrorEnabled()) {
			logger.error(message);
		}
	}

	public static void fatal(Log logger, Object message) {
		if(logger.isFatalEnabled()) {
			logger.fatal(message);
		}
	}

	public static void trace(Log logger, Object message, Throwable t) {
		if(logger.isTraceEnabled()) {
			logger.trace(message, t);
		}
	}

	public static void debug(Log logger, Object message, Throwable t) {
		if(logger.isDebugEnabled()) {
			logger.debug(message, t);
		}
	}

	public static void info(Log logger, Object message, Throwable t) {
		if(logger.isInfoEnabled()) {
			logger.info(message, t);
		}
	}

	public static void warn(Log logger, Object message, Throwable t) {
		if(logger.isWarnEnabled()) {
			logger.warn(message, t);
		}
	}

	public static void error(Log logger, Object message, Throwable t) {
		if(logger.isErrorEnabled()) {
			logger.error(message, t);
		}
	}

	public static void fatal(Log logger, Object message, Throwable t) {
		if(logger.isFatalEnabled()) {
			logger.fatal(message, t);
		}
	}


	/**
	 * Returns a summery String of a http request. Use it to write a request message to a log file.
	 *
	 * This method calls the following methods:
	 * <ul>
	 * <li>logRequestLine(HttpRequest request)</li>
	 * <li>logHeaders(HttpRequest request)</li>
	 * <li>logContent(HttpRequest request)</li>
	 * </ul>
	 *
	 * @param HttpRequest request - The http request
	 *
	 * @return String
	 */
	public static String logRequest(HttpRequest request) {

		// The sections are joined with newlines in a fixed order: request line, headers, then
		// content. Building the content may replace a non-repeatable entity on the request with a
		// buffered copy.
		return new StringBuilder("HttpRequest (")
			.append(request.getClass().getName())
			.append(")\n").append(logRequestLine(request))
			.append("\n").append(logHeaders(request))
			.append("\n").append(logContent(request))
			.append("\n").toString();
	}

	/**
	 * Returns a summery String of a http servlet request. Use it to write a servlet request message to a log file.
	 *
	 * This method calls the following methods:
	 * <ul>
	 * <li>logRemoteEndpoint(Request request)</li>
	 * <li>logLocalEndpoint(Request request)</li>
	 * <li>logAttributes(Request request)</li>
	 * <li>logParameters(Request request)</li>
	 * <li>logRequestLine(Request request)</li>
	 * <li>logHeaders(Request request)</li>
	 * <li>logCookies(Request request)</li>
	 * <li>logContent(Request request)</li>
	 * </ul>
	 *
	 * @param Request request - The http servlet request
	 *
	 * @return String
	 */
	public static String logRequest(Request request) {

		// Each part is produced by its own helper and joined with newlines. The remote and local
		// endpoints share one line.
		return new StringBuilder("HttpRequest (")
			.append(request.getClass().getName())
			.append(")\n")
			.append("Remote: ").append(logRemoteEndpoint(request))
			.append(" Local: ").append(logLocalEndpoint(request))
			.append("\n").append(logAttributes(request))
			.append("\n").append(logParameters(request))
			.append("\n").append(logRequestLine(request))
			.append("\n").append(logHeaders(request))
			.append("\n").append(logCookies(request))
			.append("\n").append(logContent(request))
			.append("\n").toString();
	}


	/**
	 * Returns a summery String of a http response. Use it to write a response to a log file.
	 *
	 * This method calls the following methods:
	 * <ul>
	 * <li>logStatusLine(HttpResponse response)</li>
	 * <li>logHeaders(HttpResponse response)</li>
	 * <li>logContent(HttpResponse response)</li>
	 * </ul>
	 *
	 * @param HttpResponse response - The http response
	 *
	 * @return String
	 */
	public static String logResponse(HttpResponse response) {

		// Logging the content reads the whole entity body into memory. If the entity is not
		// repeatable, a buffered copy replaces it on the response, so the body can still be
		// consumed after logging.
		return new StringBuilder("HttpResponse (")
			.append(response.getClass().getName())
			.append(")\n").append(logStatusLine(response))
			.append("\n").append(logHeaders(response))
			.append("\n").append(logContent(response))
			.append("\n").toString();
	}

	/**
	 * Returns a summery String of a http servlet response. Use it to write a servlet response to a log file.
	 *
	 * This method calls the following methods:
	 * <ul>
	 * <li>logStatusLine(Response response)</li>
	 * <li>logContent(Response response)</li>
	 * </ul>
	 *
	 * @param Response response - The http servlet response
	 * @return String
	 */
	public static String logResponse(Response response) {

		// Unlike the HttpResponse form, this one has no header section; it shows only the status
		// line and the content summary.
		return new StringBuilder("HttpResponse (")
			.append(response.getClass().getName())
			.append(")\n").append(logStatusLine(response))
			.append("\n").append(logContent(response))
			.append("\n").toString();
	}

	/**
	 * Returns a summery String of a http request line. Use it to write a request line to a log file.
	 *
	 * @param HttpRequest request - The http request
	 * @return String
	 */
	public static String logRequestLine(HttpRequest request) {

		RequestLine reqLine = request.getRequestLine();
		return new StringBuilder("RequestLine: ")
			.append(reqLine.getMethod()).append(" ")
			.append(reqLine.getUri()).append(" ")
			.append(reqLine.getProtocolVersion()).toString();

	}

	/**
	 * Returns a summery String of a http servlet request line. Use it to write a servlet request line to a log file.
	 *
	 * @param Request request - The http servlet request
	 * @return String
	 */
	public static String logRequestLine(Request request) {

		return new StringBuilder("RequestLine: ")
			.append(request.getMethod()).append(" ")
			.append(request.getUri()).append(" ")
			.append(request.getProtocol()).toString();
	}

	/**
	 * Returns a summery String of a http response status line. Use it to write a response status line to a log file.
	 *
	 * @param HttpResponse response - The http response
	 * @return String
	 */
	public static String logStatusLine(HttpResponse response) {

		StatusLine statLine = response.getStatusLine();
		return new StringBuilder("StatusLine: ")
			.append(statLine.getStatusCode()).append(" ")
			.append(statLine.getReasonPhrase()).append(" ")
			.append(statLine.getProtocolVersion()).toString();
	}

	/**
	 * Returns a summery String of a http servlet response status line. Use it to write a servlet response status line to a log file.
	 *
	 * @param Response response - The http servlet response
	 * @return String
	 */
	public static String logStatusLine(Response response) {

		// No protocol version is available here, so the line carries only the status code and
		// reason.
		return new StringBuilder("StatusLine: ")
			.append(response.getStatus()).append(" ")
			.append(response.getReason()).toString();
	}

	/**
	 * Returns the remote host, address and port of a http servlet request.
	 */
	public static String logRemoteEndpoint(Request request) {

		// String.valueOf turns a null host into the text "null" rather than passing null to the
		// StringBuilder constructor, which would throw.
		return new StringBuilder(String.valueOf(request.getRemoteHost()))
			.append("(").append(request.getRemoteAddr())
			.append("):").append(request.getRemotePort()).toString();
	}

	/**
	 * Returns the local name, address and port of a http servlet request.
	 */
	public static String logLocalEndpoint(Request request) {

		return new StringBuilder(String.valueOf(request.getLocalName()))
			.append("(").append(request.getLocalAddr())
			.append("):").append(request.getLocalPort()).toString();
	}

	/**
	 * Returns a formatted String with all headers of a http message.
	 * Use it to write a http message header to a log file.
	 *
	 * @param message - The http message with all headers
	 *
	 * @return String
	 */
	public static String logHeaders(HttpMessage message) {

		StringBuffer ret = new StringBuffer("HTTP-Headers: ");
		Header[] headers = message.getAllHeaders();
		// A null header array and an empty one are both reported as "None".
		if(headers != null && headers.length > 0) {
			ret.append("\n=================");
			for(int i = 0; i < headers.length; i++) {
				ret.append("\n")
					.append(headers[i].getName()).append(" = ")
					.append(headers[i].getValue());
			}
			ret.append("\n=================");
		} else {
			ret.append("None");
		}
		return ret.toString();
	}

	/**
	 * Returns a formatted String with all headers of a http servlet message.
	 * Use it to write a servlet message header to a log file.
	 *
	 * @param Request request - The http servlet message with all headers
	 * @return String
	 */
	public static String logHeaders(Request request) {

		StringBuffer ret = new StringBuffer("HTTP-Headers: ");
		Enumeration<String> headerNames = request.getHeaderNames();
		// The servlet API allows a null header-name enumeration when header access is denied. That
		// case is logged as an error text, not treated as "no headers".
		if(headerNames == null) {
			ret.append("Error (access to header information not allowed)\n");
		} else {
			if (headerNames.hasMoreElements()) {
				ret.append("\n=================");
				// A header name with several values gives one "name = value" line per value.
				while (headerNames.hasMoreElements()) {
					String headerName = headerNames.nextElement();
					Enumeration<String> headerValues = request.getHeaders(headerName);
					// A null value enumeration for one name is reported on that name's line, and
					// logging continues with the other headers.
					if(headerValues == null) {
						ret.append("\n")
							.append(headerName)
							.append(" = Error (access to header information not allowed)");
					} else {
						while (headerValues.hasMoreElements()) {
							String headerValue = headerValues.nextElement();
							ret.append("\n")
								.append(headerName).append(" = ")
								.append(headerValue);
						}
					}
				}
				ret.append("\n=================");
			}
			else {
				ret.append("None");
			}
		}
		return ret.toString();
	}

	/**
	 * Returns a formatted String with all non-null attributes of a http servlet request.
	 */
	public static String logAttributes(Request request) {

		StringBuffer ret = new StringBuffer("Attributes: ");
		Enumeration<String> attributeNames = request.getAttributeNames();
		// getAttributeNames is dereferenced without a null check. Attributes whose value is null
		// are skipped, so the block can end up with only its separator line.
		if (attributeNames.hasMoreElements()) {
			ret.append("\n=================\n");
			while (attributeNames.hasMoreElements()) {
				String attributeName = attributeNames.nextElement();
				if(request.getAttribute(attributeName) != null) {
					ret.append(attributeName)
						.append(" = ")
						.append(request.getAttribute(attributeName).toString())
						.append("\n");
				}
			}
		}
		else {
			ret.append("None");
		}
		return ret.toString();
	}

	/**
	 * Returns a formatted String with all parameter values of a http servlet request.
	 */
	public static String logParameters(Request request) {

		StringBuffer ret = new StringBuffer("Parameters: ");
		Enumeration<String> parameterNames = request.getParameterNames();
		if (parameterNames.hasMoreElements()) {
			ret.append("\n=================\n");
			while (parameterNames.hasMoreElements()) {
				String parameterName = parameterNames.nextElement();
				String[] parameterValues = request.getParameterValues(parameterName);
				// A name with several values gives one line per value; a null value array writes
				// nothing for that name.
				if(parameterValues != null) {
					for (int i = 0; i < parameterValues.length; i++) {
						ret.append(parameterName).append(" = ")
							.append(parameterValues[i]).append("\n");
					}
				}
			}
		}
		else {
			ret.append("None");
		}
		return ret.toString();
	}

	/**
	 * Returns a formatted String with all cookies of a http servlet message.
	 * Used by logRequest().
	 *
	 * @param request - The http servlet message with all cookies
	 *
	 * @return String
	 */
	public static String logCookies(Request request) {

		StringBuffer ret = new StringBuffer("Cookies: ");
		Cookie[] cookies = request.getCookies();
		// Only a null array prints "None"; an empty array prints just the separator line.
		if(cookies != null) {
			ret.append("\n=================\n");
			for(int i = 0; i < cookies.length; i++) {
				ret.append(" Name: ").append(cookies[i].getName());
				ret.append(" Domain: ").append(cookies[i].getDomain());
				ret.append(" Path: ").append(cookies[i].getPath());
				ret.append(" MaxAge: ").append(cookies[i].getMaxAge());
				ret.append(" Secure: ").append(cookies[i].getSecure());
				ret.append(" Version: ").append(cookies[i].getVersion());
				ret.append(" Comment: ").append(cookies[i].getComment());
				// There is no space before "Value=>", so it follows the Comment text directly. The
				// value goes on its own line.
				ret.append("Value=>\n").append(cookies[i].getValue()).append("\n");
			}
		} else {
			ret.append("None");
		}
		return ret.toString();
	}

	/**
	 * Returns a formatted String of the http servlet message content.
	 * Use it to write the content of a http servlet message to a log file.
	 *
	 * @param request - The http servlet message
	 *
	 * @return String
	 */
	public static String logContent(Request request) {

		StringBuffer ret = new StringBuffer("Content: ");

		// A negative content length means the length is unknown, and it is shown as "None". A zero
		// length is printed as "0 Bytes".
		if(request.getContentLength() < 0) {
			ret.append("None");
		} else {
			ret.append(request.getContentLength()).append(" Bytes");
			if(request.getContentType() != null) {
				ret.append("(").append(request.getContentType()).append(")");
			}
		}
		return ret.toString();
	}

	/**
	 * Returns a formatted String of the http response content.
	 * Use it to write the content of a http response to a log file.
	 *
	 * @param response - The http response
	 *
	 * @return String
	 */
	public static String logContent(HttpResponse response) {

		StringBuffer ret = new StringBuffer();
		if(response.getEntity() == null) {
			ret.append("Content: None");
		} else {
			ret.append("Content(").append(response.getEntity().getClass().getName()).append("):");
			try {
				// EntityUtils.toString consumes the stream. Wrapping a non-repeatable entity in a
				// BufferedHttpEntity and setting it back keeps the body available for the real
				// receiver afterwards.
				if(!response.getEntity().isRepeatable()) {
					response.setEntity(new BufferedHttpEntity(response.getEntity()));
				}
				ret.append(logEntity(response.getEntity()));
			} catch (ParseException e) {
				// Read failures are written into the returned text and never thrown, so logging
				// cannot break message handling.
				ret.append("Error logging content (ParseException):").append(e.getMessage());
			} catch (IOException e) {
				ret.append("Error logging content (IOException):").append(e.getMessage());
			}
		}

		return ret.toString();
	}

	/**
	 * Returns a formatted String of the http request content.
	 * Use it to write the content of a http request to a log file.
	 *
	 * @param request - The http request
	 *
	 * @return String
	 */
	public static String logContent(HttpRequest request) {

		StringBuffer ret = new StringBuffer();
		//Content only possible if request is a HttpEntityEnclosingRequest
		if(request instanceof HttpEntityEnclosingRequest) {
			if(((HttpEntityEnclosingRequest)request).getEntity() != null) {
				ret.append("Content(")
					.append(((HttpEntityEnclosingRequest)request).getEntity().getClass().getName()).append("):");
				try {
					// This has the same buffering rule as the response form: without it, logging
					// would drain a one-shot request body before it is sent.
					if(!((HttpEntityEnclosingRequest)request).getEntity().isRepeatable()) {
						((HttpEntityEnclosingRequest)request).setEntity(new BufferedHttpEntity(((HttpEntityEnclosingRequest)request).getEntity()));
					}
					ret.append(logEntity(((HttpEntityEnclosingRequest)request).getEntity()));
				} catch (ParseException e) {
					ret.append("Error logging content (ParseException):").append(e.getMessage());
				} catch (IOException e) {
					ret.append("Error logging content (IOException):").append(e.getMessage());
				}
			} else {
				ret.append("Content: None");
			}
		} else {
			ret.append("Content: None");
		}
		return ret.toString();
	}

	/**
	 * Returns a formatted String of a http entity.
	 * Use it to write a http entity to a log file.
	 *
	 * @param HttpEntity entity - The http entity to log
	 *
	 * @return String
	 *
	 * @throws ParseException
	 * @throws IOException
	 */
	public static String logEntity(HttpEntity entity) throws ParseException, IOException {

		StringBuffer ret = new StringBuffer();

		if(entity != null) {
			// getContentLength may be negative when the length is unknown, and that value is
			// printed as it is.
			ret.append(" ").append(entity.getContentLength()).append(" Bytes");
			if(entity.getContentType() != null) {
				ret.append(" ").append(entity.getContentType());
			}
			if(entity.getContentEncoding() != null) {
				ret.append(" ").append(entity.getContentEncoding());
			}
			// This reads the full body as text. The caller must pass a repeatable entity, or the
			// body will be unavailable afterwards.
			ret.append("\n").append(EntityUtils.toString(entity));
		}
		return ret.toString();
	}

	/**
	 * Returns a formatted String about the http servlet response content.
	 * Used by logResponse().
	 *
	 * @param response - The http servlet message with all content
	 *
	 * @return String
	 */
	public static String logContent(Response response) {

		StringBuffer ret = new StringBuffer("Content: ");
		// Unlike the request form, zero counts as "None" here, because the count reflects bytes
		// actually written.
		if(response.getContentCount() <= 0) {
			ret.append("None");
		} else {
			ret.append(response.getContentCount()).append(" Bytes");
			if(response.getContentType() != null) {
				ret.append("(").append(response.getContentType()).append(")");
			}
		}
		return ret.toString();
	}

	/**
	 * Returns a formatted String of the http context listing the class names
	 * of the known context attributes and the cookies of the cookie store.
	 *
	 * @param context - The http context
	 *
	 * @return String
	 */
	public static String logContext(HttpContext context) {

		StringBuffer ret = new StringBuffer();
		if(context == null) {
			ret.append("Context: None");
		} else {
			// Only the class names of these fixed attribute keys are listed, not their values. The
			// cookie store is the exception and is expanded in full.
			ret.append("Context(").append(context.getClass().getName()).append(")");
			ret.append("\n=================");
			if(context.getAttribute("http.connection") != null) {
				ret.append("\nhttp.connection = ").append(context.getAttribute("http.connection").getClass().getName());
			}
			if(context.getAttribute("http.proxy_host") != null) {
				ret.append("\nhttp.proxy_host = ").append(context.getAttribute("http.proxy_host").getClass().getName());
			}
			if(context.getAttribute("http.request_sent") != null) {
				ret.append("\nhttp.request_sent = ").append(context.getAttribute("http.request_sent").getClass().getName());
			}
			if(context.getAttribute("http.request") != null) {
				ret.append("\nhttp.request = ").append(context.getAttribute("http.request").getClass().getName());
			}
			if(context.getAttribute("http.response") != null) {
				ret.append("\nhttp.response = ").append(context.getAttribute("http.response").getClass().getName());
			}
			if(context.getAttribute("http.target_host") != null) {
				ret.append("\nhttp.target_host = ").append(context.getAttribute("http.target_host").getClass().getName());
			}
			if(context.getAttribute("http.authscheme-registry") != null) {
				ret.append("\nhttp.authscheme-registry = ").append(context.getAttribute("http.authscheme-registry").getClass().getName());
			}
			if(context.getAttribute("http.cookie-origin") != null) {
				ret.append("\nhttp.cookie-origin = ").append(context.getAttribute("http.cookie-origin").getClass().getName());
			}
			if(context.getAttribute("http.cookie-spec") != null) {
				ret.append("\nhttp.cookie-spec = ").append(context.getAttribute("http.cookie-spec").getClass().getName());
			}
			if(context.getAttribute("http.cookie-store") != null) {
				// The cast assumes the value under this key is a CookieStore; anything else throws
				// ClassCastException.
				ret.append("\n").append(logCookies((CookieStore)context.getAttribute("http.cookie-store")));
			}
			if(context.getAttribute("http.cookiespec-registry") != null) {
				ret.append("\nhttp.cookiespec-registry = ").append(context.getAttribute("http.cookiespec-registry").getClass().getName());
			}
			if(context.getAttribute("http.auth.credentials-provider") != null) {
				ret.append("\nhttp.auth.credentials-provider = ").append(context.getAttribute("http.auth.credentials-provider").getClass().getName());
			}
			if(context.getAttribute("http.auth.proxy-scope") != null) {
				ret.append("\nhttp.auth.proxy-scope = ").append(context.getAttribute("http.auth.proxy-scope").getClass().getName());
			}
			if(context.getAttribute("http.auth.target-scope") != null) {
				ret.append("\nhttp.auth.target-scope = ").append(context.getAttribute("http.auth.target-scope").getClass().getName());
			}
			ret.append("\n=================");
		}
		return ret.toString();
	}

	/**
	 * Returns a formatted String with all cookies of a http cookieStore .
	 * Use it to write a cookieStore to a log file.
	 *
	 * @param cookieStore - The cookie store with all cookies
	 *
	 * @return String
	 */
	public static String logCookies(CookieStore cookieStore) {

		StringBuffer ret = new StringBuffer("");
		// A null store, a null list and an empty list all give "Cookies: None".
		if(cookieStore == null || cookieStore.getCookies() == null || cookieStore.getCookies().isEmpty()) {
			ret.append("Cookies: None");
		} else {
			ret.append("Cookies(").append(cookieStore.getClass().getName()).append("):");
			ret.append("\n=================");
			ListIterator<org.apache.http.cookie.Cookie> cookies = cookieStore.getCookies().listIterator();
			while(cookies.hasNext()) {
				org.apache.http.cookie.Cookie cookie = cookies.next();
				ret.append(" Name: ").append(cookie.getName());
				ret.append(" Domain: ").append(cookie.getDomain());
				ret.append(" Path: ").append(cookie.getPath());
				// The label reads "ExpiryData" exactly as written. A null date is printed as
				// "null".
				ret.append(" ExpiryData: ").append(cookie.getExpiryDate());
				ret.append(" Ports: ").append(Arrays.toString(cookie.getPorts()));
				ret.append(" Persistent: ").append(cookie.isPersistent());
				ret.append(" Secure: ").append(cookie.isSecure());
				ret.append(" Version: ").append(cookie.getVersion());
				ret.append(" Comment: ").append(cookie.getComment());
				ret.append(" CommentURL: ").append(cookie.getCommentURL());
				ret.append("Value=>\n").append(cookie.getValue()).append("\n");
			}
			ret.append("\n=================");
		}
		return ret.toString();
	}

    /**
     * Returns the entire Keystore.<b>
     * Use in Test ONLY!<b>
     *
     * @return String - Keystore
     *
     * @throws KeyStoreException
     */
	public static String logKeystore(KeyStore keystore) throws KeyStoreException {

		StringBuffer ret = new StringBuffer("");
		// Key entries list only their alias, while certificate entries append the full certificate
		// text. Aliases of any other entry type are skipped.
		if(keystore != null) {
			ret.append("KeyStore(").append(keystore.getClass().getName()).append(")")
				.append(" Type= ").append(keystore.getType())
				.append(" Provider= ").append(keystore.getProvider());
			Enumeration<String> aliases = keystore.aliases();
			while(aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if(keystore.isKeyEntry(alias)) {
					ret.append("\nKey ").append(alias);
				} else if (keystore.isCertificateEntry(alias)) {
					ret.append("\nCertificate ").append(alias).append(" ").append(keystore.getCertificate(alias).toString());
				}
			}
		} else {
			ret.append("KeyStore: None");
		}
		return ret.toString();
	}
}
