package eu.dalderex.security.shibboleth.shibproxy;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

/**
 * Parser to retrieve attributes from IdP HTTP response.
 */
public class IdPResponseParser {

	/** Logger */
	private static final Log logger = LogFactory.getLog(IdPResponseParser.class);

	/** Shibboleth authentication HTTP response */
	private HttpResponse response = null;
	/** Authentication form action */
	private String paramAction = null;
	/** Authentication form method */
	private String paramMethod = null;
	/** Authentication form target parameter */
	private String paramTarget = null;
	/** Authentication form SAMLResponse parameter */
	private String paramSAMLResponse = null;

	/**
	 * Constructor: must provide IdP response
	 * @param response the IdP response
	 * @throws ParseException on parse errors
	 * @throws IOException on I/O errors
	 */
	public IdPResponseParser(HttpResponse response) throws ParseException, IOException {
		this.response = response;
		// Parsing consumes the response entity, so a non-repeatable body cannot be read again
		// afterwards.
		parse();
	}

	/**
	 * Trigger parsing and get parameter values.
	 * @throws ParseException on parse errors
	 * @throws IOException on I/O errors
	 */
	public void parse() throws ParseException, IOException {
		// get entity from response
		HttpEntity entity = response.getEntity();
		// Without an entity, all four values keep their previous state, which is null after
		// construction.
		if (entity != null) {
			// read entity into string
			String content = EntityUtils.toString(entity);

			// get the <form .. > action and method attributes
			int iForm = content.indexOf("<form");
			// With no "<form", iForm is -1, which indexOf treats as 0, so the whole content is
			// searched.
			paramAction = getFormAttribute("action", content, iForm);
			paramMethod = getFormAttribute("method", content, iForm);

			// get the <input .. > TARGET and SAMLResponse values
			int iFormInput = content.indexOf("<input", iForm);
			paramTarget = getFormParameter("TARGET", content, iFormInput);
			paramSAMLResponse = getFormParameter("SAMLResponse", content, iFormInput);
		} else {
			LogUtils.debug(logger, "HttpEntity not available");
		}
	}

	/**
	 * Get the form attribute
	 * @param name the name of the attribute
	 * @param buf the content
	 * @param iStart the start position
	 * @return the value, null if the form has no such attribute
	 */
	private String getFormAttribute(String name, String buf, int iStart) {
		final String param = name + "=\"";
		// Only a double-quoted attribute in exact case is found. Example: action="/sso" gives
		// /sso.
		int iParam = buf.indexOf(param, iStart);
		if (iParam == -1) {
			return null;
		}
		// A missing closing quote gives -1, and substring then throws
		// StringIndexOutOfBoundsException.
		int iParamEnd = buf.indexOf("\"", iParam + param.length());
		return buf.substring(iParam + param.length(), iParamEnd);
	}

	/**
	 * Get the form parameter value
	 * @param name the parameter name
	 * @param buf the content
	 * @param iStart the start position
	 * @return the value, null if the form has no such parameter
	 */
	private String getFormParameter(String name, String buf, int iStart) {
		// This matches the name followed by a quote, e.g. name="TARGET", and then takes the next
		// value="..." after it.
		final String param = name + "\"";
		final String value = "value=\"";
		int iParamName = buf.indexOf(param, iStart);
		if (iParamName == -1) {
			return null;
		}
		// If no value=" follows, indexOf returns -1 and the start becomes -1 + 7 = 6.
		int iParamValue = buf.indexOf(value, iParamName) + value.length();
		int iParamValueEnd = buf.indexOf("\"", iParamValue);
		// Line breaks and tabs are dropped, so a value wrapped over lines, such as a long
		// SAMLResponse, comes back as one string.
		return buf.substring(iParamValue, iParamValueEnd).replaceAll("[\n\r\t]", "");
	}

	/**
	 * @return IdP response form action
	 */
	public String getParamAction() {
		return paramAction;
	}

	/**
	 * @return IdP response form method
	 */
	public String getParamMethod() {
		return paramMethod;
	}

	/**
	 * @return IdP response form TARGET parameter
	 */
	public String getTarget() {
		return paramTarget;
	}

	/**
	 * @return IdP response form SAMLResponse parameter
	 */
	public String getSAMLResponse() {
		return paramSAMLResponse;
	}
}
