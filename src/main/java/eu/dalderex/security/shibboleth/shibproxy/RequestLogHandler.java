/*
 * Logs a trace-level summary of each request that reaches this handler, built by
 * LogUtils.logRequest, and never touches the response. getBaseRequest turns the servlet request
 * into Jetty's Request so that the Jetty-specific accessors used by the summary are available.
 */
package eu.dalderex.security.shibboleth.shibproxy;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.jetty.HttpConnection;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.handler.AbstractHandler;

/**
 * Loggs a summery of a http servlet request.
 *
 */
public class RequestLogHandler extends AbstractHandler {

	private static final Log logger = LogFactory.getLog(RequestLogHandler.class);

	@Override
	public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch) throws IOException, ServletException {

		// The summary is built only at trace level.
		if (logger.isTraceEnabled()) {
			LogUtils.trace(logger, LogUtils.logRequest(getBaseRequest(request)));
		}
	}



	public static Request getBaseRequest(HttpServletRequest request) {
		// A wrapped request is not a Jetty Request, so the request of the connection currently
		// being handled is used instead.
		return (request instanceof Request) ? (Request) request : HttpConnection.getCurrentConnection().getRequest();
	}
}
