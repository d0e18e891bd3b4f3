package eu.dalderex.security.shibboleth.shibproxy;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Logging of HTTP responses
 */
public class HttpResponseLogger implements HttpResponseInterceptor {

	/** Logger */
	private static final Log logger = LogFactory.getLog(HttpResponseLogger.class);

	/* (non-Javadoc)
	 * @see org.apache.http.HttpResponseInterceptor#process(org.apache.http.HttpResponse, org.apache.http.protocol.HttpContext)
	 */
	@Override
	public void process(HttpResponse response, HttpContext context)
			throws HttpException, IOException {
		// The log text, including any content read from the response, is built only when trace is
		// enabled.
		if (logger.isTraceEnabled()) {
			// The bytes after an upstream proxy's answer to CONNECT belong to the tunnel, so that
			// answer is logged without reading its content.
			HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
			// A missing request in the context counts as not CONNECT, so the full response is
			// logged.
			boolean connect = request != null && "CONNECT".equalsIgnoreCase(request.getRequestLine().getMethod());
			LogUtils.trace(logger, LogUtils.logContext(context) + "\n"
				+ (connect ? LogUtils.logStatusLine(response) + "\n" + LogUtils.logHeaders(response) : LogUtils.logResponse(response)));
		}
	}
}
