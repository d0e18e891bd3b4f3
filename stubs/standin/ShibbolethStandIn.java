/*
 * STAND-IN, not part of the proxy: a small Shibboleth-protected site for tests and trials on this
 * machine, since no real service provider (SP) or identity provider (IdP) can be had here. One
 * process holds both:
 * - the SP, over HTTP and HTTPS: a request without a session is sent (302) to the IdP with its
 *   URL as target; the assertion consumer takes the IdP's assertion, starts a session (cookie)
 *   and sends the client back to the target; with a session, any method gets a page naming the
 *   user, the method, the path and the size of the body received (PROPFIND: 207);
 * - the IdP: HTTP Basic against the accounts it was started with, answered by the auto-post form
 *   that carries TARGET and the Base64 SAMLResponse to the SP.
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

public class ShibbolethStandIn {

    static final String SSO_PATH = "/idp/profile/Shibboleth/SSO";
    static final String CONSUMER_PATH = "/Shibboleth.sso/SAML/POST";
    static final String SESSION_COOKIE = "_shibsession_standin";

    private final Map<String, String> accounts;
    /** assertion ID issued by the IdP -> user; an assertion is consumed once */
    private final Map<String, String> assertions = new ConcurrentHashMap<>();
    /** session cookie value -> user */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final HttpServer http;
    private final HttpsServer https;

    public ShibbolethStandIn(int httpPort, int httpsPort, String keystoreFile, String keystorePassword,
            Map<String, String> accounts) throws Exception {
        this.accounts = accounts;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystoreFile)) {
            keyStore.load(in, keystorePassword.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, keystorePassword.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        https = HttpsServer.create(new InetSocketAddress(httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        for (HttpServer server : new HttpServer[] { http, https }) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getHttpsPort() {
        return https.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String base = (exchange instanceof HttpsExchange ? "https://" : "http://")
                    + exchange.getRequestHeaders().getFirst("Host");
            String path = exchange.getRequestURI().getPath();
            if (path.equals(SSO_PATH)) {
                identityProvider(exchange);
            } else if (path.equals(CONSUMER_PATH)) {
                assertionConsumer(exchange);
            } else {
                content(exchange, base);
            }
        } finally {
            exchange.close();
        }
    }

    /** IdP: HTTP Basic login, then the auto-post form with the assertion for the SP. */
    private void identityProvider(HttpExchange exchange) throws IOException {
        String user = null;
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] login = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
            if (login.length == 2 && login[1].equals(accounts.get(login[0]))) {
                user = login[0];
            }
        }
        if (user == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Stand-in IdP\"");
            send(exchange, 401, "text/plain", "Login required\n");
            return;
        }
        Map<String, String> query = decodeForm(exchange.getRequestURI().getRawQuery());
        String id = UUID.randomUUID().toString();
        assertions.put(id, user);
        // The assertion here is unsigned text holding only an ID, an issuer and a subject, with no
        // validity window, unlike a Shibboleth IdP, which signs what it issues and bounds its
        // validity in time.
        String assertion = "<Assertion ID=\"" + id + "\" Issuer=\"stand-in IdP\"><Subject>" + user
                + "</Subject></Assertion>";
        send(exchange, 200, "text/html", "<html><body onload=\"document.forms[0].submit()\">\n"
                + "<form action=\"" + query.get("shire") + "\" method=\"POST\">\n"
                + "<input type=\"hidden\" name=\"TARGET\" value=\"" + query.get("target") + "\"/>\n"
                + "<input type=\"hidden\" name=\"SAMLResponse\" value=\""
                + Base64.getEncoder().encodeToString(assertion.getBytes(StandardCharsets.UTF_8)) + "\"/>\n"
                + "</form>\n</body></html>\n");
    }

    /** SP assertion consumer: an assertion its IdP issued starts a session. */
    private void assertionConsumer(HttpExchange exchange) throws IOException {
        Map<String, String> form = decodeForm(new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8));
        String user = null;
        try {
            // Only the ID attribute is read and looked up; no signature, audience or time is
            // checked, unlike a Shibboleth SP, which rejects an assertion whose IdP signature does
            // not verify.
            Matcher id = Pattern.compile("ID=\"([^\"]*)\"").matcher(new String(
                    Base64.getDecoder().decode(String.valueOf(form.get("SAMLResponse"))), StandardCharsets.UTF_8));
            if (id.find()) {
                user = assertions.remove(id.group(1));
            }
        } catch (IllegalArgumentException e) {
            // not Base64: not an assertion of ours
        }
        if (user == null) {
            send(exchange, 403, "text/plain", "Assertion not issued by this SP's IdP\n");
            return;
        }
        String session = UUID.randomUUID().toString();
        // Sessions here never expire or get removed, unlike a Shibboleth SP, whose sessions end
        // after a set lifetime or idle timeout.
        sessions.put(session, user);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
        exchange.getResponseHeaders().set("Location", form.get("TARGET"));
        send(exchange, 302, "text/plain", "");
    }

    /** SP content: a page computed from the request, or the redirect to the IdP without a session. */
    private void content(HttpExchange exchange, String base) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String user = null;
        for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE) && sessions.containsKey(pair[1])) {
                    user = sessions.get(pair[1]);
                }
            }
        }
        if (user == null) {
            exchange.getResponseHeaders().set("Location", base + SSO_PATH
                    + "?target=" + URLEncoder.encode(base + exchange.getRequestURI(), StandardCharsets.UTF_8)
                    + "&shire=" + URLEncoder.encode(base + CONSUMER_PATH, StandardCharsets.UTF_8));
            send(exchange, 302, "text/plain", "");
            return;
        }
        String method = exchange.getRequestMethod();
        send(exchange, method.equals("PROPFIND") ? 207 : 200, "text/plain", "user=" + user + " method=" + method
                + " path=" + exchange.getRequestURI() + " body=" + body.length + " bytes\n");
    }

    private static Map<String, String> decodeForm(String encoded) {
        Map<String, String> result = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                String[] nameValue = pair.split("=", 2);
                result.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length == 2 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Starts the stand-in: [httpPort [httpsPort [user:password ...]]], by default 8081, 8443 and
     * the account test.user:test.password, with the key stubs/localhost.p12 (password changeit).
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> accounts = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] account = args[i].split(":", 2);
            accounts.put(account[0], account[1]);
        }
        if (accounts.isEmpty()) {
            accounts.put("test.user", "test.password");
        }
        ShibbolethStandIn standIn = new ShibbolethStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8081,
                args.length > 1 ? Integer.parseInt(args[1]) : 8443, "stubs/localhost.p12", "changeit", accounts);
        System.out.println("Stand-in SP/IdP: http://localhost:" + standIn.getHttpPort()
                + "/ and https://localhost:" + standIn.getHttpsPort() + "/, accounts " + accounts.keySet());
    }
}
