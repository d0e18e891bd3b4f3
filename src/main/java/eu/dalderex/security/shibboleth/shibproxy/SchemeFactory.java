/*
 * Builds HttpClient Scheme objects for http and https and adds them to a SchemeRegistry, filling
 * in default ports.
 */
package eu.dalderex.security.shibboleth.shibproxy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;

public class SchemeFactory
{
    private static final Log logger = LogFactory.getLog(SchemeFactory.class);

    /**
     * The ports are the fallback when a caller passes a negative port.
     */
    public static String HTTP_SCHEME = "http";
    public static String HTTPS_SCHEME = "https";
    public static int HTTP_PORT = 80;
    public static int HTTPS_PORT = 443;
    
    public static Scheme createHttpsScheme(SSLSocketFactory socketFactory, 
                    int port)
    {
        // Only negative ports are replaced: -1 becomes 443, while 0 goes on unchanged.
        if (port < 0)
        {
            port = HTTPS_PORT;
        }
        return new Scheme(HTTPS_SCHEME, socketFactory, port);
    }

    public static Scheme createHttpScheme(int port)
    {
        if (port < 0)
        {
            port = HTTP_PORT;
        }
        return new Scheme(HTTP_SCHEME, PlainSocketFactory.getSocketFactory(), port);
    }

    public static SchemeRegistry registerScheme(SchemeRegistry schemeRegistry, Scheme scheme)
    {
        // A null registry is replaced by a new one, so callers must keep the returned registry; a
        // scheme already registered by name is replaced.
        if (schemeRegistry == null) schemeRegistry = new SchemeRegistry();
                    
        schemeRegistry.register(scheme);
        
        return schemeRegistry;
    }
}
