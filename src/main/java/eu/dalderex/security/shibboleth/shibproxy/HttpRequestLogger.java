/*
 * Request interceptor for Apache HttpClient that writes the execution context, a newline, then the
 * request to the trace log through LogUtils.
 */
package eu.dalderex.security.shibboleth.shibproxy;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Logging of HTTP requests
 */
public class HttpRequestLogger implements HttpRequestInterceptor {

	/** Logger */
	private static final Log logger = LogFactory.getLog(HttpRequestLogger.class);

	/* (non-Javadoc)
	 * @see org.apache.http.HttpRequestInterceptor#process(org.apache.http.HttpRequest, org.apache.http.protocol.HttpContext)
	 */
	@Override
	public void process(HttpRequest request, HttpContext context)
			throws HttpException, IOException {
		// The message string is built before LogUtils.trace is called, so it is built even when
		// trace logging is off.
		LogUtils.trace(logger, LogUtils.logContext(context) + "\n" + LogUtils.logRequest(request));
	}
}
