/*
 * Stand-in for the three servers that the SDK calls and that can't be had here: the store service
 * (app/info, account/login), the bank API (account/token) and the payment gateway
 * (payment/gettoken), sign-in and billing services. A small HTTP server on 127.0.0.1 at a free
 * port, for the tests and HostExample only. Its state is what its caller adds (apps and accounts);
 * it issues new tokens and records nothing as paid. start() also installs, once per JVM, the
 * setting that sends the SDK's https requests for those three hosts to it; the SDK keeps its URLs.
 */
package ir.melnolor.sdk.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public final class StandInServer {

    static final List<String> HOSTS = Arrays.asList(
            "www.store-service.example", "www.bankapi.example", "www.paygate.example");
    private static final String PORT_PROPERTY = "standin.port";

    private final HttpServer server;
    private final Map<String, String[]> apps = new ConcurrentHashMap<>();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Every call, in order: "METHOD host/path token", the token being the one signed into it, or empty. */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    private static final class Account {
        String password, firstName, lastName;
        boolean needsPermissions;
    }

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a stand-in and points the three hosts at it. */
    public static synchronized StandInServer start() throws IOException {
        StandInServer standIn = new StandInServer();
        System.setProperty(PORT_PROPERTY, String.valueOf(standIn.server.getAddress().getPort()));
        // A JVM takes one factory, and Robolectric loads this class in more than one class loader
        if (System.getProperty("standin.installed") == null) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Redirect() : null);
            System.setProperty("standin.installed", "true");
        }
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    public void addApp(String appKey, String name, String developer) {
        apps.put(appKey, new String[]{name, developer});
    }

    public void addAccount(String userName, String password, String firstName, String lastName,
                           boolean needsPermissions) {
        Account account = new Account();
        account.password = password;
        account.firstName = firstName;
        account.lastName = lastName;
        account.needsPermissions = needsPermissions;
        accounts.put(userName, account);
    }

    private String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        // "amx <appKey>:<device>:<signature>:<nonce>:<ts>[:<token>]"
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String[] parts = auth == null ? new String[]{""} : auth.split(":");
        String appKey = parts[0].replaceFirst("^amx ", "");
        String token = parts.length > 5 ? parts[5] : "";
        calls.add(exchange.getRequestMethod() + " " + path + " " + token);
        JsonObject body = readJson(exchange.getRequestBody());
        JsonObject answer = new JsonObject();

        if (path.endsWith(".png")) {
            send(exchange, 200, "image/png", icon());
            return;
        } else if (path.equals("www.store-service.example/api/service/app/info")) {
            String[] app = apps.get(appKey);
            if (app == null) {
                sendText(exchange, 401, "unknown app");
                return;
            }
            answer.addProperty("Name", app[0]);
            answer.addProperty("Developer", app[1]);
            answer.addProperty("Icon", address() + "/icon.png");
        } else if (path.equals("www.store-service.example/api/service/account/login")) {
            String userName = body.has("UserName") ? body.get("UserName").getAsString() : "";
            Account account = accounts.get(userName);
            if (account == null || !body.has("Password")
                    || !account.password.equals(body.get("Password").getAsString())) {
                sendText(exchange, 401, "wrong user name or password");
                return;
            }
            answer.addProperty("Token", newToken());
            answer.addProperty("FirstName", account.firstName);
            answer.addProperty("LastName", account.lastName);
            answer.addProperty("Avatar", address() + "/avatar/" + userName + ".png");
            answer.addProperty("NeedSetPermission", account.needsPermissions);
        } else if (path.equals("www.bankapi.example/api/service/account/token")) {
            if (!tokens.contains(token)) {
                sendText(exchange, 401, "unknown token");
                return;
            }
            answer.addProperty("Token", newToken());
        } else if (path.equals("www.paygate.example/api/service/payment/gettoken")) {
            if (!tokens.contains(token)) {
                sendText(exchange, 401, "unknown token");
                return;
            }
            if (!body.has("ResNum") || body.get("ResNum").getAsString().isEmpty()) {
                sendText(exchange, 400, "no ResNum");
                return;
            }
            if (!body.has("Amount") || body.get("Amount").getAsDouble() <= 0) {
                sendText(exchange, 400, "amount must be above 0");
                return;
            }
            answer.addProperty("Token", newToken());
        } else {
            sendText(exchange, 404, "not found");
            return;
        }
        send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private String newToken() {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return token;
    }

    private static JsonObject readJson(InputStream in) throws IOException {
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        return text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
    }

    private static byte[] icon() throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++)
            for (int y = 0; y < 48; y++)
                image.setRGB(x, y, new Color(0x1E, 0x88, 0xE5).getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void sendText(HttpExchange exchange, int code, String message) throws IOException {
        send(exchange, code, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** Sends https requests for the three hosts to the stand-in, as http://127.0.0.1:port/host/path. */
    private static final class Redirect extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            // Once start() has installed the factory, every https URL made afterwards in this JVM
            // comes here, so a host other than the three fails with an IOException, where the
            // JDK's own https handler would open a connection to it.
            if (!HOSTS.contains(url.getHost()))
                throw new IOException("only the stand-in's hosts are reachable here, not " + url.getHost());
            int port = Integer.parseInt(System.getProperty(PORT_PROPERTY));
            // The factory answers null for http, so this opens a plain http connection through the
            // JDK's default handler: it is an HttpURLConnection but not an HttpsURLConnection, and
            // casting it to HttpsURLConnection throws a ClassCastException, which the JDK's own
            // https handler would not.
            return new URL("http", "127.0.0.1", port, "/" + url.getHost() + url.getFile()).openConnection();
        }
    }
}
