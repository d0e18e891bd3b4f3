package eu.dalderex.security.shibboleth.shibproxy;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.jetty.HttpConnection;
import org.mortbay.jetty.Response;
import org.mortbay.jetty.handler.AbstractHandler;

public class ResponseLogHandler extends AbstractHandler {

	private static final Log logger = LogFactory.getLog(ResponseLogHandler.class);

	@Override
	public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch) throws IOException, ServletException {

		// Unlike the request handler, this one builds the summary before the level check. It
		// only logs and writes nothing to the response.
		LogUtils.trace(logger, LogUtils.logResponse(getBaseResponse(response)));
	}

	public static Response getBaseResponse(HttpServletResponse response) {
		// For a wrapped response this falls back to the Jetty Response of the current thread's
		// connection, so it must run on the thread handling the request.
		return (response instanceof Response) ? (Response) response : HttpConnection.getCurrentConnection().getResponse();
	}
}
