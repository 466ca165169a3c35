// Stands in for the app's backend: an HTTP server on localhost that serves the REST API the app calls, plus Stripe's token endpoint and Google's Maps web services.
package com.talsanex.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Routes each request to {@link BackendState} (REST API and OAuth), {@link StripeStandIn}
 * (POST /v1/tokens) or {@link GoogleMapsStandIn} (/maps/api/). Start it with {@link #start(int)}
 * (0 = a free port) in tests, or with {@link #main(String[])} as its own process.
 */
public final class BackendServer {

    /** An answer other than 2xx: HTTP status and the JSON body to send. */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final JsonObject body;

        Failure(int status, JsonObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }
    }

    private static final String SETTINGS = "/backend/backend.properties";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService executor;
    private final ScheduledExecutorService scheduler;
    private final BackendState state;
    private final StripeStandIn stripe;

    private BackendServer(int port, Properties settings) throws IOException {
        ZoneId zone = ZoneId.of(settings.getProperty("backend.timeZone"));
        JsonObject seed;
        try (Reader reader = new InputStreamReader(resource(settings.getProperty("backend.seed")), StandardCharsets.UTF_8)) {
            seed = GSON.fromJson(reader, JsonObject.class);
        }
        TripGenerator trips = new TripGenerator(seed, zone, Integer.parseInt(settings.getProperty("backend.tripDays").trim()));
        stripe = new StripeStandIn(settings, zone);
        scheduler = Executors.newSingleThreadScheduledExecutor(daemon("backend-payments"));
        state = new BackendState(settings, seed, trips, stripe, scheduler);
        executor = Executors.newCachedThreadPool(daemon("backend-http"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.createContext("/maps/api/", new GoogleMapsStandIn()::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts on localhost with the settings file's values; port 0 picks a free port. */
    public static BackendServer start(int port) throws IOException {
        return start(port, new Properties());
    }

    /** Like {@link #start(int)}, with some settings (keys of backend.properties) replaced. */
    public static BackendServer start(int port, Properties overrides) throws IOException {
        Properties settings = settings();
        settings.putAll(overrides);
        return new BackendServer(port, settings);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://localhost:PORT/", the value for the app's denali.url and stripe.url settings. */
    public String getBaseUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        scheduler.shutdownNow();
    }

    /** Text messages the SMS gateway would have sent; Message.code is the verification code. */
    public List<BackendState.Message> smsOutbox() {
        return state.smsOutbox();
    }

    /** E-mails the mail gateway would have sent; Message.code is the password-reset token. */
    public List<BackendState.Message> emailOutbox() {
        return state.emailOutbox();
    }

    /** Members, tokens, bookings and the rest, for a test's look at what the server holds. */
    public BackendState state() {
        return state;
    }

    public static void main(String[] args) throws IOException {
        Properties settings = settings();
        BackendServer backend = new BackendServer(Integer.parseInt(settings.getProperty("backend.port").trim()), settings);
        System.out.println("Backend stand-in listening on " + backend.getBaseUrl() + " (Ctrl-C stops it)");
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            backend.stop();
        }
    }

    /** The settings file, each key overridden by a system property of the same name. */
    private static Properties settings() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = resource(SETTINGS)) {
            settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("backend.") || key.startsWith("featureToggle.") || key.startsWith("stripe.")) {
                settings.setProperty(key, System.getProperty(key));
            }
        }
        return settings;
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream(name);
        if (in == null) throw new IOException("Missing classpath resource " + name);
        return in;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        int status;
        JsonElement answer;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            answer = route(exchange, method, path.split("/"), parseForm(exchange.getRequestURI().getRawQuery()), body);
            status = answer == null ? 204 : 200;
        } catch (Failure f) {
            status = f.status;
            answer = f.body;
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            answer = BackendState.apiErrorBody(7000, "Something went wrong on the server.");
        }
        System.out.println("[http] " + method + " " + path + " -> " + status);
        if (answer == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            if (status == 401) exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /** Returns the JSON to answer with 200, or null for 204. p[0] is "" (the path starts with "/"). */
    private JsonElement route(HttpExchange exchange, String method, String[] p, Map<String, String> query, byte[] body) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        boolean get = "GET".equals(method);
        boolean post = "POST".equals(method);
        boolean delete = "DELETE".equals(method);
        int n = p.length;

        if (post && n == 3 && p[1].equals("v1") && p[2].equals("tokens")) {
            // Stripe's v1 API takes form-encoded bodies; this stub also reads a JSON object,
            // flattened to the same card[number]-style keys.
            Map<String, String> params = isJson(body) ? flatten(json(body)) : parseForm(text(body));
            // Stripe also accepts the key as the user name of HTTP Basic authentication, which
            // this stub does not read.
            String key = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : params.get("key");
            return stripe.createToken(key, params);
        }
        if (post && n == 3 && p[1].equals("oauth") && p[2].equals("token")) {
            return state.refresh(parseForm(text(body)));
        }
        if (n < 3 || !p[1].equals("api")) {
            throw notFound();
        }
        String resource = p[2];
        if (get && n == 3 && resource.equals("featureToggles")) {
            return state.featureToggles();
        }
        if (get && n == 3 && resource.equals("informationCards")) {
            return state.informationCards(query.get("clientId"));
        }
        if (resource.equals("recoverpassword") && post && n == 4) {
            if (p[3].equals("request")) {
                state.recoverPassword(query.get("email"));
                return null;
            }
            if (p[3].equals("confirm")) {
                state.confirmPassword(json(body));
                return null;
            }
        }
        if (resource.equals("member") && post && n == 4 && p[3].equals("emlogin")) {
            return state.login(json(body));
        }
        if (resource.equals("member") && post && n == 4 && p[3].equals("emsignup")) {
            return state.signUp(json(body));
        }

        long caller = state.authenticate(auth);
        if (get && n == 3 && resource.equals("corridors")) {
            return state.corridors();
        }
        if (get && n == 5 && resource.equals("corridors") && p[4].equals("trips")) {
            return state.tripPage((int) id(p[3]), longParam(query, "fromTimestamp"), longParam(query, "toTimestamp"));
        }
        if (get && n == 3 && resource.equals("vehiclereportcategories")) {
            return state.vehicleReportCategories();
        }
        if (!resource.equals("member") || n < 4) {
            throw notFound();
        }
        long member = id(p[3]);
        if (member != caller) {
            throw BackendState.error(401, 7016, "The access token does not belong to this member.");
        }
        String sub = n > 4 ? p[4] : "";
        if (n == 4) {
            if (get) return state.user(member);
            if (post) return state.updateUser(member, json(body));
        } else if (n == 5 && post) {
            switch (sub) {
                case "chpassword":
                    state.changePassword(member, json(body));
                    return null;
                case "location":
                    state.uploadLocation(member, json(body));
                    return null;
                case "pushToken":
                    state.pushToken(member, json(body));
                    return null;
                case "sendValidationSMS":
                    state.sendValidationSms(member);
                    return null;
                case "phverify":
                    state.verifyPhone(member, json(body));
                    return null;
                case "dmv":
                    state.addDriverLicense(member, json(body));
                    return null;
                case "cc":
                    return state.addCreditCard(member, json(body));
                case "vehiclereport":
                    return new JsonPrimitive(state.submitVehicleReport(member, json(body)));
                case "zoombookings":
                    return state.createBooking(member, json(body));
                case "favorite":
                    return new JsonPrimitive(state.upsertFavourite(member, json(body)));
                default:
                    break;
            }
        } else if (n == 5 && get) {
            switch (sub) {
                case "cc":
                    return state.creditCards(member);
                case "zoombookings":
                    return state.bookings(member);
                case "favorites":
                    return state.favourites(member);
                default:
                    break;
            }
        } else if (n == 6 && sub.equals("zoombookings") && get) {
            return state.booking(member, id(p[5]));
        } else if (n == 6 && delete) {
            switch (sub) {
                case "zoombookings":
                    state.cancelBooking(member, id(p[5]));
                    return null;
                case "cc":
                    state.deleteCreditCard(member, id(p[5]));
                    return null;
                case "favorite":
                    state.deleteFavourite(member, id(p[5]));
                    return null;
                default:
                    break;
            }
        } else if (n == 7 && post && sub.equals("cc") && p[6].equals("default")) {
            state.setDefaultCreditCard(member, id(p[5]));
            return null;
        }
        throw notFound();
    }

    private static Failure notFound() {
        return BackendState.error(404, 7013, "There is nothing here.");
    }

    private static long id(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw notFound();
        }
    }

    private static Long longParam(Map<String, String> query, String key) {
        String value = query.get(key);
        if (value == null || value.isEmpty()) return null;
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            throw BackendState.error(400, 7003, key + " must be a time in milliseconds.");
        }
    }

    private static boolean isJson(byte[] body) {
        String s = text(body).trim();
        return s.startsWith("{");
    }

    private static JsonObject json(byte[] body) {
        String s = text(body).trim();
        if (s.isEmpty()) return new JsonObject();
        try {
            JsonElement e = GSON.fromJson(s, JsonElement.class);
            if (e != null && e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException ignored) {
            // answered below
        }
        throw BackendState.error(400, 7003, "The request body must be a JSON object.");
    }

    /** {"card":{"number":..}} or {"number":..} as card[number]-style keys and plain keys. */
    private static Map<String, String> flatten(JsonObject o) {
        Map<String, String> map = new HashMap<>();
        for (String key : o.keySet()) {
            JsonElement e = o.get(key);
            if (e.isJsonObject()) {
                for (Map.Entry<String, String> inner : flatten(e.getAsJsonObject()).entrySet()) {
                    map.put(key + "[" + inner.getKey() + "]", inner.getValue());
                }
            } else if (e.isJsonPrimitive()) {
                map.put(key, e.getAsString());
            }
        }
        return map;
    }

    static Map<String, String> parseForm(String form) {
        Map<String, String> map = new HashMap<>();
        if (form == null || form.isEmpty()) return map;
        try {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            throw BackendState.error(400, 7003, "Malformed form or query.");
        }
        return map;
    }

    private static String text(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int r; (r = in.read(buffer)) > 0; ) out.write(buffer, 0, r);
        return out.toByteArray();
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }
}
