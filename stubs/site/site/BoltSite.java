// Stand-in for the provider's customer site, https://www.bolt.id, which can't be reached here: an
// HTTPS server on 127.0.0.1:443 with the key in stubs/site.p12. Surefire's argLine points www.bolt.id
// at it (stubs/hosts) and makes the JVM trust that key. It serves the accounts that its starter puts
// in, keeps sessions by cookie and renders every page from the account logged in. Paths that its starter
// puts in maintenance get a page with neither form nor info; those in dropped get their connection closed.
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BoltSite implements HttpHandler {

    public static final String WRONG_LOGIN = "Nomor atau password salah";
    public static final String EXPIRED = "Sesi berakhir, silakan coba lagi";
    private static final String SESSION = "bolt_session";
    private static BoltSite running;

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    public final Set<String> maintenance = ConcurrentHashMap.newKeySet();
    public final Set<String> dropped = ConcurrentHashMap.newKeySet();

    public static class Account {
        public String password;
        public String name;
        public String[][] rows;
    }

    private static class Session {
        final String token = UUID.randomUUID().toString();
        String msisdn;
    }

    /** Starts the site once in this JVM and gives it back with no accounts. */
    public static synchronized BoltSite start() throws Exception {
        if (running == null) {
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            running = new BoltSite();
            server.createContext("/", running);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        running.accounts.clear();
        running.maintenance.clear();
        running.dropped.clear();
        return running;
    }

    /** Adds or replaces an account; each row is one div.table of the info page, its cells in td. */
    public Account putAccount(String msisdn, String password, String name, String[]... rows) {
        Account account = new Account();
        account.password = password;
        account.name = name;
        account.rows = rows;
        accounts.put(msisdn, account);
        return account;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (dropped.contains(path)) {
            exchange.close();
            return;
        }
        Session session = null;
        List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
        if (cookieHeaders != null) {
            for (String header : cookieHeaders) {
                for (String cookie : header.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals(SESSION) && sessions.containsKey(pair[1])) {
                        session = sessions.get(pair[1]);
                    }
                }
            }
        }
        if (session == null) {
            session = new Session();
            String id = UUID.randomUUID().toString();
            sessions.put(id, session);
            exchange.getResponseHeaders().add("Set-Cookie", SESSION + "=" + id + "; Path=/");
            exchange.getResponseHeaders().add("Set-Cookie", "XSRF-TOKEN=" + session.token + "; Path=/");
        }

        String alert = null;
        if (path.equals("/my-bolt.login") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = readForm(exchange);
            Account account = accounts.get(String.valueOf(form.get("nomor")));
            if (!session.token.equals(form.get("_token"))) {
                alert = EXPIRED;
            } else if (account == null || !account.password.equals(form.get("password"))) {
                alert = WRONG_LOGIN;
            } else {
                session.msisdn = form.get("nomor");
            }
        }
        Account user = session.msisdn == null ? null : accounts.get(session.msisdn);

        StringBuilder body = new StringBuilder("<html><body>");
        if (alert != null) {
            body.append("<div class=\"alert alert-danger\">").append(alert).append("</div>");
        }
        if (maintenance.contains(path)) {
            body.append("<p>Maintenance</p>");
        } else if (user != null && path.equals("/my-bolt-info-layanan")) {
            body.append("<div id=\"info1\">");
            for (String[] row : user.rows) {
                body.append("<div class=\"table\"><table><tr>");
                for (String cell : row) {
                    body.append("<td>").append(escape(cell)).append("</td>");
                }
                body.append("</tr></table></div>");
            }
            body.append("</div>");
        } else {
            if (user != null) {
                body.append("<span class=\"userName\">Halo, ").append(escape(user.name)).append("</span>");
            }
            body.append("<form method=\"post\" action=\"/my-bolt.login\">")
                    .append("<input type=\"hidden\" name=\"_token\" value=\"").append(session.token).append("\">")
                    .append("<input name=\"nomor\"><input type=\"password\" name=\"password\"></form>");
        }
        byte[] bytes = body.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : text.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                form.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
            }
        }
        return form;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
