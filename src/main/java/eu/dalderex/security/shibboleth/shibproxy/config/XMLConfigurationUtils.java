/*
 * Copies entries from one configuration into another and is the mechanism the section classes use
 * to nest, extract and clone their settings.
 */
package eu.dalderex.security.shibboleth.shibproxy.config;

import java.util.Iterator;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XMLConfigurationUtils {
	
	private static final Log logger = LogFactory.getLog(XMLConfigurationUtils.class);
	
	private XMLConfigurationUtils() {}
	
	/**
	 * @param source
	 * @param sourcePrefix
	 * @param target
	 * @param targetPrefix
	 * @return
	 */
	public static Configuration copy(Configuration source, String sourcePrefix, Configuration target, String targetPrefix) {
	    // A null sourcePrefix is passed as an empty string; each key is used exactly as the source
	    // reports it, so a source prefix is kept, not stripped.
	    for (Iterator<String> it = source.getKeys(sourcePrefix == null ? "" : sourcePrefix); it.hasNext();) {
	        String key = it.next();
	        String targetKey = key;
	        // A null or empty targetPrefix copies keys unchanged; otherwise proxyHost under Client
	        // becomes Client.proxyHost.
	        if ((targetPrefix != null) && (targetPrefix.length() != 0)) {
	            // attribute keys ("[@...]") are appended without a separating dot
	            targetKey = targetPrefix + (key.startsWith("[@") ? "" : ".") + key;
	        }
	        target.setProperty(targetKey, source.getProperty(key));
	    }
	    return target;
	}
	
}
