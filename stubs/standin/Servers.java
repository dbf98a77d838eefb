/*
 * Stand-ins for the outside servers that the app's Workers ask (not the real services). They listen
 * on the code's own ports of the addresses that the hosts file (-Djdk.net.hosts.file, stubs/hosts)
 * gives their names, and answer from the request and that file:
 * - the dig page, https://dns-lookup.example/dig/?dns=NAME: NAME's addresses, or 404;
 * - the Bing search, https://www.bing.com/search?q=ip:ADDR: a <cite> for each name of ADDR;
 * - the neighbours page, http://www.my-ip-neighbors.com/?domain=NAME: a domain cell for each name
 *   sharing NAME's address;
 * - whois on port 43, told apart by the address reached: IANA's refers a domain to whois.nic.TLD
 *   where the hosts file has that name, and that registry answers with the domain's record.
 * HTTPS serves the self-signed key store that the test JVM trusts (-Djavax.net.ssl.trustStore).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Servers {

    private static boolean started;

    /** Starts all the stand-ins, once; they serve until the JVM ends. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        HttpsServer https = HttpsServer.create(address("dns-lookup.example", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/dig/", Servers::dig);
        https.createContext("/search", Servers::bing);
        https.start();
        HttpServer http = HttpServer.create(address("www.my-ip-neighbors.com", 80), 0);
        http.createContext("/", Servers::neighbours);
        http.start();
        for (String whois : new String[]{"whois.iana.org", "whois.nic.example"}) {
            ServerSocket server = new ServerSocket();
            server.bind(address(whois, 43));
            Thread thread = new Thread(() -> whois(server));
            thread.setDaemon(true);
            thread.start();
        }
        started = true;
    }

    private static InetSocketAddress address(String name, int port) throws UnknownHostException {
        return new InetSocketAddress(InetAddress.getByName(name), port);
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /** The names that the hosts file gives to the address, in its order. */
    private static List<String> names(String address) throws IOException {
        List<String> names = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("jdk.net.hosts.file")))) {
            String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
            if (fields[0].equals(address)) {
                for (int i = 1; i < fields.length; i++) {
                    names.add(fields[i]);
                }
            }
        }
        return names;
    }

    private static String param(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void dig(HttpExchange exchange) throws IOException {
        String name = param(exchange, "dns");
        StringBuilder page = new StringBuilder("; <<>> DiG <<>> " + name + "\n;; ANSWER SECTION:\n");
        try {
            if (name.isEmpty()) {
                throw new UnknownHostException("no name");
            }
            for (InetAddress address : InetAddress.getAllByName(name)) {
                page.append(name).append(".\t300\tIN\tA\t").append(address.getHostAddress()).append('\n');
            }
        } catch (UnknownHostException e) {
            reply(exchange, 404, "NXDOMAIN " + name + "\n");
            return;
        }
        reply(exchange, 200, page.toString());
    }

    private static void bing(HttpExchange exchange) throws IOException {
        String query = param(exchange, "q");
        StringBuilder page = new StringBuilder("<html><body><ol>\n");
        for (String name : names(query.substring(query.indexOf(':') + 1))) {
            page.append("<li><a href=\"https://").append(name).append("/\">").append(name)
                    .append("</a><cite>https://").append(name).append("/index.html</cite></li>\n");
        }
        reply(exchange, 200, page + "</ol></body></html>\n");
    }

    private static void neighbours(HttpExchange exchange) throws IOException {
        StringBuilder page = new StringBuilder("<html><body><table>\n");
        try {
            List<String> names = names(InetAddress.getByName(param(exchange, "domain")).getHostAddress());
            for (int i = 0; i < names.size(); i++) {
                String name = i % 2 == 0 ? "<strong>" + names.get(i) + "</strong>" : names.get(i);
                page.append("<tr><td class=\"domain\">").append(name).append("</td></tr>\n");
            }
        } catch (UnknownHostException e) {
            page.append("<tr><td>No sites found.</td></tr>\n");
        }
        reply(exchange, 200, page + "</table></body></html>\n");
    }

    /** One query line in, the reply out, then the connection closes. */
    private static void whois(ServerSocket server) {
        while (true) {
            try (Socket socket = server.accept()) {
                String query = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                        StandardCharsets.ISO_8859_1)).readLine().trim();
                boolean iana = socket.getLocalAddress().equals(InetAddress.getByName("whois.iana.org"));
                String reply = iana ? iana(query) : registry(query);
                socket.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static String iana(String query) {
        String tld = query.substring(query.lastIndexOf('.') + 1).toLowerCase();
        String reply = "% IANA WHOIS server\n% for more information on IANA, visit http://www.iana.org\n\n"
                + "domain:       " + tld.toUpperCase() + "\n";
        try {
            // Unlike IANA's whois, which refers many top-level domains to servers named otherwise
            // (com goes to whois.verisign-grs.com), this reply always refers to whois.nic. plus
            // the top-level domain, and only when the hosts file resolves that name.
            String registry = "whois.nic." + tld;
            InetAddress.getByName(registry);
            reply += "refer:        " + registry + "\n";
        } catch (UnknownHostException e) {
            reply += "status:       no registry whois server known here\n";
        }
        return reply + "\nsource:       IANA\n";
    }

    private static String registry(String query) {
        try {
            StringBuilder record = new StringBuilder("Domain Name: " + query.toUpperCase() + "\n");
            for (InetAddress address : InetAddress.getAllByName(query)) {
                record.append("Address: ").append(address.getHostAddress()).append('\n');
            }
            return record.toString();
        } catch (UnknownHostException e) {
            return "No match for \"" + query.toUpperCase() + "\".\n";
        }
    }
}
