// Part of the local stand-in for Twitter's API, used for running and testing the app without Twitter.
package twitterstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import twitter4j.JSONArray;
import twitter4j.JSONObject;

import twitterstub.Store.Dm;
import twitterstub.Store.Media;
import twitterstub.Store.Place;
import twitterstub.Store.RequestToken;
import twitterstub.Store.Saved;
import twitterstub.Store.Tweet;
import twitterstub.Store.UList;
import twitterstub.Store.User;

/**
 * A small working replacement for Twitter's REST API 1.1, user stream and OAuth 1.0a, listening on
 * 127.0.0.1, so the app (through twitter4j 4.0.4) can run and be tested without Twitter. Its state
 * starts from the classpath resource /twitterstub/seed.json and changes with every call.
 */
public final class TwitterStubServer {
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    /** An answer in Twitter's error form. */
    static final class ApiError extends Exception {
        final int status;
        final int code;

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** One parsed request: URL query and form (or multipart) parameters merged. */
    static final class Req {
        String method;
        String arg;
        User me;
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> oauth = new HashMap<>();

        String get(String name) {
            return params.get(name);
        }

        String need(String name) throws ApiError {
            String value = params.get(name);
            if (value == null || value.isEmpty()) {
                throw new ApiError(400, 38, name + " parameter is missing.");
            }
            return value;
        }

        long num(String name, long fallback) throws ApiError {
            String value = params.get(name);
            if (value == null || value.isEmpty()) {
                return fallback;
            }
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(400, 44, name + " parameter is invalid.");
            }
        }
    }

    private interface Handler {
        Object handle(Req r) throws ApiError;
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final UserStreams streams = new UserStreams();
    private final Store store;
    private final Render render;
    private final String baseUrl;
    private final Map<String, Handler> routes = new HashMap<>();

    private TwitterStubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        store = new Store(baseUrl, streams);
        store.loadSeed("/twitterstub/seed.json");
        render = store.render;
        defineRoutes();
        pool = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "twitter-stub");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(pool);
        http.createContext("/", this::dispatch);
    }

    /** Starts a server on 127.0.0.1 at the port (0 picks a free one), with the seeded state. */
    public static TwitterStubServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        TwitterStubServer server = new TwitterStubServer(port);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** For example "http://127.0.0.1:8123/". */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** Ends open user streams and stops listening. */
    public void stop() {
        streams.closeAll();
        http.stop(0);
        pool.shutdownNow();
    }

    /**
     * Sets the system properties twitter4j reads, so that {@code new ConfigurationBuilder()} talks to
     * this server. Call it before twitter4j's classes load: HttpClientFactory reads the client class once.
     */
    public void configureTwitter4j() {
        String api = baseUrl + "1.1/";
        System.setProperty("twitter4j.restBaseURL", api);
        System.setProperty("twitter4j.streamBaseURL", api);
        System.setProperty("twitter4j.userStreamBaseURL", api);
        System.setProperty("twitter4j.siteStreamBaseURL", api);
        System.setProperty("twitter4j.oauth.requestTokenURL", baseUrl + "oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", baseUrl + "oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", baseUrl + "oauth/access_token");
        System.setProperty("twitter4j.oauth.authenticationURL", baseUrl + "oauth/authenticate");
        System.setProperty("twitter4j.http.httpClient", StubHttpClient.class.getName());
        System.setProperty(StubHttpClient.BASE_PROPERTY, baseUrl);
    }

    /** The seeded access token of a user, by screen name. */
    public String tokenOf(String screenName) {
        synchronized (store) {
            return store.seededTokens.get(idOf(screenName));
        }
    }

    /** The seeded access token secret of a user, by screen name. */
    public String secretOf(String screenName) {
        synchronized (store) {
            return store.tokenSecrets.get(tokenOf(screenName));
        }
    }

    /** The user id of a screen name; IllegalArgumentException if there is no such user. */
    public long idOf(String screenName) {
        synchronized (store) {
            User u = store.byName(screenName);
            if (u == null) {
                throw new IllegalArgumentException("no user " + screenName);
            }
            return u.id;
        }
    }

    /** Runs a server on the port in args[0] (default: a free one) until the process is killed. */
    public static void main(String[] args) throws IOException {
        TwitterStubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.getBaseUrl());
        synchronized (server.store) {
            for (User u : server.store.users.values()) {
                System.out.println("@" + u.screenName + " id=" + u.id + " token=" + server.store.seededTokens.get(u.id)
                        + " secret=" + server.store.tokenSecrets.get(server.store.seededTokens.get(u.id)));
            }
        }
        System.out.flush();
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/1.1/user.json")) {
                userStream(ex);
            } else if (path.startsWith("/1.1/")) {
                api(ex, path.substring(5));
            } else if (path.startsWith("/oauth/")) {
                oauth(ex, path.substring(7));
            } else if (path.startsWith("/profile_images/") || path.startsWith("/media/")) {
                image(ex, path);
            } else {
                sendError(ex, new ApiError(404, 34, "Sorry, that page does not exist."));
            }
        } catch (ApiError e) {
            sendError(ex, e);
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendError(ex, new ApiError(500, 131, "Internal error: " + e));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        long reset = System.currentTimeMillis() / 1000 / 900 * 900 + 900;
        ex.getResponseHeaders().set("Content-Type", contentType);
        // Both rate-limit headers are fixed, so every response reports 179 of 180 calls left.
        // Twitter lowers the remaining count with each call in the window, so code that counts or
        // waits on rate limits never sees a limit reached here.
        ex.getResponseHeaders().set("X-Rate-Limit-Limit", "180");
        ex.getResponseHeaders().set("X-Rate-Limit-Remaining", "179");
        ex.getResponseHeaders().set("X-Rate-Limit-Reset", String.valueOf(reset));
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    private static void sendError(HttpExchange ex, ApiError e) throws IOException {
        JSONObject error = Json.o("errors", Json.a(Collections.singletonList(Json.o("message", e.getMessage(), "code", e.code))));
        send(ex, e.status, "application/json; charset=utf-8", error.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                into.put(decode(pair), "");
            } else {
                into.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        parseForm(ex.getRequestURI().getRawQuery(), r.params);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        byte[] body = out.toByteArray();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), r);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), r.params);
        }
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("OAuth ")) {
            Matcher m = OAUTH_PARAM.matcher(authorization);
            while (m.find()) {
                r.oauth.put(m.group(1), decode(m.group(2)));
            }
        }
        return r;
    }

    /** Splits a multipart body: file parts go to files, text parts to params. */
    private static void parseMultipart(byte[] body, String boundary, Req r) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) {
                r.files.put(name.group(1), bytes);
            } else {
                r.params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private User caller(Req r) throws ApiError {
        // Only the oauth_token in the Authorization header is looked up. The consumer key,
        // signature, nonce and timestamp are never checked, as they are on Twitter for every
        // signed call, so any request that carries a seeded or issued access token is accepted as
        // that user.
        Long id = store.accessTokens.get(r.oauth.get("oauth_token"));
        if (id == null || !store.users.containsKey(id)) {
            throw new ApiError(401, 89, "Invalid or expired token.");
        }
        return store.users.get(id);
    }

    private void api(HttpExchange ex, String path) throws IOException, ApiError {
        Req r = parse(ex);
        String name = path.endsWith(".json") ? path.substring(0, path.length() - 5) : path;
        Handler handler = routes.get(r.method + " " + name);
        if (handler == null && name.lastIndexOf('/') > 0) {
            handler = routes.get(r.method + " " + name.substring(0, name.lastIndexOf('/')) + "/*");
            r.arg = decode(name.substring(name.lastIndexOf('/') + 1));
        }
        if (handler == null) {
            throw new ApiError(404, 34, "Sorry, that page does not exist.");
        }
        Object result;
        synchronized (store) {
            r.me = caller(r);
            result = handler.handle(r);
        }
        send(ex, 200, "application/json; charset=utf-8", result.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void userStream(HttpExchange ex) throws IOException, ApiError {
        Req r = parse(ex);
        String friends;
        synchronized (store) {
            r.me = caller(r);
            friends = Json.o("friends", Json.a(store.relations(r.me.id, false))).toString();
        }
        streams.serve(ex, r.me.id, friends);
    }

    private void image(HttpExchange ex, String path) throws IOException, ApiError {
        byte[] bytes = null;
        String type = "image/png";
        Matcher avatar = Pattern.compile("/profile_images/(\\d+)/([^/]+)").matcher(path);
        Matcher photo = Pattern.compile("/media/(\\d+)\\.\\w+(:\\w+)?").matcher(path);
        synchronized (store) {
            if (avatar.matches() && store.users.containsKey(Long.parseLong(avatar.group(1)))) {
                String file = avatar.group(2);
                int size = file.contains("_mini") ? 24 : file.contains("_normal") ? 48 : file.contains("_bigger") ? 73 : 200;
                bytes = Images.png(store.users.get(Long.parseLong(avatar.group(1))).color, size, size);
            } else if (photo.matches() && store.media.containsKey(Long.parseLong(photo.group(1)))) {
                Media m = store.media.get(Long.parseLong(photo.group(1)));
                bytes = m.bytes;
                type = m.mime;
            }
        }
        if (bytes == null) {
            throw new ApiError(404, 34, "Sorry, that page does not exist.");
        }
        send(ex, 200, type, bytes);
    }

    // ------------------------------------------------------------------ OAuth 1.0a (no signature check)

    private static String randomToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private void oauth(HttpExchange ex, String step) throws IOException, ApiError {
        Req r = parse(ex);
        String answer;
        synchronized (store) {
            if (step.equals("request_token")) {
                RequestToken t = new RequestToken();
                t.token = "req" + randomToken();
                t.secret = randomToken();
                t.callback = r.params.containsKey("oauth_callback") ? r.get("oauth_callback") : r.oauth.get("oauth_callback");
                store.requestTokens.put(t.token, t);
                answer = "oauth_token=" + t.token + "&oauth_token_secret=" + t.secret + "&oauth_callback_confirmed=true";
            } else if (step.equals("authorize") || step.equals("authenticate")) {
                authorizePage(ex, r, step);
                return;
            } else if (step.equals("access_token")) {
                RequestToken t = store.requestTokens.get(r.oauth.get("oauth_token"));
                String verifier = r.params.containsKey("oauth_verifier") ? r.get("oauth_verifier") : r.oauth.get("oauth_verifier");
                // A request that sends no oauth_verifier at all still gets its token exchanged
                // once a user has been picked on the authorize page. Only a verifier that is
                // present is compared. Twitter's access_token step rejects a request without the
                // verifier.
                if (t == null || t.userId < 0 || verifier != null && !verifier.equals(t.verifier)) {
                    throw new ApiError(401, 89, "Invalid request token or verifier.");
                }
                store.requestTokens.remove(t.token);
                User u = store.users.get(t.userId);
                String token = store.newAccessToken(u.id);
                answer = "oauth_token=" + token + "&oauth_token_secret=" + store.tokenSecrets.get(token)
                        + "&user_id=" + u.id + "&screen_name=" + u.screenName;
            } else {
                throw new ApiError(404, 34, "Sorry, that page does not exist.");
            }
        }
        send(ex, 200, "text/plain; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    /** Lets the person pick a stand-in user, then sends the browser back to the callback. */
    private void authorizePage(HttpExchange ex, Req r, String step) throws IOException {
        RequestToken t = store.requestTokens.get(r.get("oauth_token"));
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>Sign in (stand-in)</title></head><body>");
        if (t == null) {
            html.append("<p>Unknown or used request token.</p></body></html>");
            send(ex, 400, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        User chosen = r.get("screen_name") == null ? null : store.byName(r.get("screen_name"));
        if (chosen != null) {
            t.userId = chosen.id;
            t.verifier = "ver" + randomToken();
            if (t.callback != null && !t.callback.isEmpty() && !t.callback.equals("oob")) {
                String location = t.callback + (t.callback.contains("?") ? "&" : "?")
                        + "oauth_token=" + t.token + "&oauth_verifier=" + t.verifier;
                ex.getResponseHeaders().set("Location", location);
                send(ex, 302, "text/html; charset=utf-8", new byte[0]);
                return;
            }
            html.append("<p>Signed in as @").append(chosen.screenName).append(". PIN: <code id=\"pin\">")
                    .append(t.verifier).append("</code></p></body></html>");
        } else {
            html.append("<h1>Sign in to the Twitter stand-in</h1><p>Choose who you are:</p><ul>");
            for (User u : store.users.values()) {
                html.append("<li><a href=\"/oauth/").append(step).append("?oauth_token=").append(t.token)
                        .append("&amp;screen_name=").append(u.screenName).append("\">@").append(u.screenName)
                        .append(" (").append(Render.escape(u.name)).append(")</a></li>");
            }
            html.append("</ul></body></html>");
        }
        send(ex, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ helpers for the endpoints

    private User findUser(Req r, String idKey, String nameKey, boolean required) throws ApiError {
        User u;
        if (r.get(idKey) != null && !r.get(idKey).isEmpty()) {
            u = store.users.get(r.num(idKey, -1));
        } else if (r.get(nameKey) != null && !r.get(nameKey).isEmpty()) {
            u = store.byName(r.get(nameKey));
        } else if (required) {
            throw new ApiError(400, 38, idKey + " or " + nameKey + " parameter is missing.");
        } else {
            return r.me;
        }
        if (u == null) {
            throw new ApiError(404, 50, "User not found.");
        }
        return u;
    }

    private User user(Req r, boolean required) throws ApiError {
        return findUser(r, "user_id", "screen_name", required);
    }

    /** The users named in the user_id and screen_name lists (comma-separated), in request order. */
    private List<User> usersIn(Req r) throws ApiError {
        Set<User> result = new LinkedHashSet<>();
        for (String id : String.valueOf(r.params.getOrDefault("user_id", "")).split(",")) {
            if (!id.trim().isEmpty()) {
                try {
                    User u = store.users.get(Long.parseLong(id.trim()));
                    if (u != null) {
                        result.add(u);
                    }
                } catch (NumberFormatException e) {
                    throw new ApiError(400, 44, "user_id parameter is invalid.");
                }
            }
        }
        for (String name : String.valueOf(r.params.getOrDefault("screen_name", "")).split(",")) {
            User u = name.trim().isEmpty() ? null : store.byName(name.trim());
            if (u != null) {
                result.add(u);
            }
        }
        return new ArrayList<>(result);
    }

    private Tweet status(long id, Req r) throws ApiError {
        Tweet t = store.live(id);
        if (t == null || !store.visible(t, r.me.id)) {
            throw new ApiError(404, 144, "No status found with that ID.");
        }
        return t;
    }

    private long statusId(Req r) throws ApiError {
        if (r.arg != null) {
            try {
                return Long.parseLong(r.arg);
            } catch (NumberFormatException e) {
                throw new ApiError(404, 144, "No status found with that ID.");
            }
        }
        r.need("id");
        return r.num("id", -1);
    }

    /** Newest-first items filtered by since_id (exclusive) and max_id (inclusive), then page and count. */
    private static <T> List<T> page(List<T> newestFirst, Function<T, Long> id, Req r, int defaultCount, int maxCount)
            throws ApiError {
        long since = r.num("since_id", -1);
        long max = r.num("max_id", -1);
        int count = (int) Math.max(1, Math.min(maxCount, r.num("count", defaultCount)));
        int skip = (int) Math.max(0, r.num("page", 1) - 1) * count;
        List<T> result = new ArrayList<>();
        for (T item : newestFirst) {
            long itemId = id.apply(item);
            if ((since <= 0 || itemId > since) && (max <= 0 || itemId <= max)) {
                if (skip > 0) {
                    skip--;
                } else if (result.size() < count) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    private JSONArray timeline(List<Tweet> newestFirst, Req r) throws ApiError {
        List<JSONObject> rendered = new ArrayList<>();
        for (Tweet t : page(newestFirst, x -> x.id, r, 20, 200)) {
            rendered.add(render.status(t, r.me, true));
        }
        return Json.a(rendered);
    }

    private interface Filter {
        boolean keep(Tweet t);
    }

    private List<Tweet> tweets(Filter filter) {
        List<Tweet> result = new ArrayList<>();
        for (Tweet t : store.newestFirst()) {
            if (!t.deleted && filter.keep(t)) {
                result.add(t);
            }
        }
        return result;
    }

    /** Cursor paging: -1 starts, next_cursor 0 ends. */
    private static <T> JSONObject cursored(String key, List<T> items, Function<T, Object> view, Req r, int defaultCount)
            throws ApiError {
        long cursor = r.num("cursor", -1);
        int offset = (int) Math.min(items.size(), cursor > 0 ? cursor : 0);
        int count = (int) Math.max(1, Math.min(5000, r.num("count", defaultCount)));
        int end = Math.min(items.size(), offset + count);
        List<Object> pageItems = new ArrayList<>();
        for (T item : items.subList(offset, end)) {
            pageItems.add(view.apply(item));
        }
        // Cursors here are plain offsets into the list: with 20 items and count 5, the first page
        // gives next_cursor 5 and previous_cursor 0, and the second gives previous_cursor -5.
        // Twitter's cursor values are opaque, so client code should still only pass them back
        // unchanged.
        long next = end < items.size() ? end : 0;
        long previous = offset > 0 ? -offset : 0;
        return Json.o(key, Json.a(pageItems), "next_cursor", next, "next_cursor_str", String.valueOf(next),
                "previous_cursor", previous, "previous_cursor_str", String.valueOf(previous));
    }

    private JSONArray users(List<User> list, User viewer) {
        List<JSONObject> rendered = new ArrayList<>();
        for (User u : list) {
            rendered.add(render.user(u, viewer));
        }
        return Json.a(rendered);
    }

    private List<User> byIds(List<Long> ids) {
        List<User> result = new ArrayList<>();
        for (long id : ids) {
            result.add(store.users.get(id));
        }
        return result;
    }

    private UList list(Req r, boolean mustOwn) throws ApiError {
        UList l = store.lists.get(r.num("list_id", -1));
        if (l == null && r.get("slug") != null) {
            User owner = findUser(r, "owner_id", "owner_screen_name", true);
            for (UList candidate : store.lists.values()) {
                if (candidate.owner == owner.id && candidate.slug.equalsIgnoreCase(r.get("slug"))) {
                    l = candidate;
                }
            }
        }
        if (l == null || l.owner != r.me.id && (mustOwn || "private".equals(l.mode))) {
            throw new ApiError(404, 34, "Sorry, that page does not exist.");
        }
        return l;
    }

    private JSONObject location(Place p) {
        return p.location;
    }

    private JSONObject friendship(User me, User u) {
        List<String> connections = new ArrayList<>();
        if (store.follows(me.id, u.id)) {
            connections.add("following");
        }
        if (store.follows(u.id, me.id)) {
            connections.add("followed_by");
        }
        if (store.blocks.contains(Store.key(me.id, u.id))) {
            connections.add("blocking");
        }
        if (store.mutes.contains(Store.key(me.id, u.id))) {
            connections.add("muting");
        }
        if (connections.isEmpty()) {
            connections.add("none");
        }
        return Json.o("id", u.id, "id_str", String.valueOf(u.id), "name", u.name, "screen_name", u.screenName,
                "connections", Json.a(connections));
    }

    private JSONObject settings(User me) {
        Place place = store.places.containsKey(me.woeid) ? store.places.get(me.woeid) : store.places.get(1);
        // Most of these settings are constants whatever the account holds: geo off, sleep time
        // off, time zone UTC, HTTPS on and both discoverability flags false. Only screen name,
        // language, protected and trend location come from the stored user, while Twitter returns
        // each account's own settings.
        return Json.o("screen_name", me.screenName, "language", me.lang, "geo_enabled", false,
                "always_use_https", true, "discoverable_by_email", false, "discoverable_by_mobile_phone", false,
                "protected", me.isProtected, "use_cookie_personalization", false,
                "sleep_time", Json.o("enabled", false, "start_time", null, "end_time", null),
                "time_zone", Json.o("name", "UTC", "utc_offset", 0, "tzinfo_name", "Etc/UTC"),
                "trend_location", place == null ? new JSONArray() : Json.a(Collections.singletonList(location(place))));
    }

    private static JSONObject photoSize(int w, int h, String resize) {
        return Json.o("w", w, "h", h, "resize", resize);
    }

    // ------------------------------------------------------------------ the REST endpoints

    private void get(String name, Handler handler) {
        routes.put("GET " + name, handler);
    }

    private void post(String name, Handler handler) {
        routes.put("POST " + name, handler);
    }

    private void defineRoutes() {
        // account and users
        get("account/verify_credentials", r -> render.user(r.me, r.me));
        get("account/settings", r -> settings(r.me));
        post("account/update_profile", r -> {
            if (r.get("name") != null && !r.get("name").trim().isEmpty()) {
                r.me.name = r.get("name").trim();
            }
            if (r.get("url") != null) {
                String url = r.get("url").trim();
                r.me.url = url.isEmpty() || url.matches("^https?://.*") ? url : "http://" + url;
            }
            if (r.get("location") != null) {
                r.me.location = r.get("location");
            }
            if (r.get("description") != null) {
                r.me.description = r.get("description");
            }
            return render.user(r.me, r.me);
        });
        get("users/show", r -> render.user(user(r, true), r.me));
        get("users/lookup", r -> users(usersIn(r), r.me));
        get("users/search", r -> {
            String q = r.need("q").trim().toLowerCase(Locale.ROOT);
            q = q.startsWith("@") ? q.substring(1) : q;
            List<User> found = new ArrayList<>();
            for (User u : store.users.values()) {
                if ((u.screenName.toLowerCase(Locale.ROOT).contains(q) || u.name.toLowerCase(Locale.ROOT).contains(q))
                        && !store.blockedEitherWay(r.me.id, u.id)) {
                    found.add(u);
                }
            }
            int perPage = (int) Math.max(1, Math.min(20, r.num("per_page", r.num("count", 20))));
            int from = (int) Math.min(found.size(), Math.max(0, r.num("page", 1) - 1) * perPage);
            return users(found.subList(from, Math.min(found.size(), from + perPage)), r.me);
        });
        get("users/suggestions", r -> {
            List<JSONObject> categories = new ArrayList<>();
            for (Store.Category c : store.categories) {
                categories.add(Json.o("name", c.name, "slug", c.slug, "size", c.users.size()));
            }
            return Json.a(categories);
        });
        get("users/suggestions/*", r -> {
            for (Store.Category c : store.categories) {
                if (c.slug.equalsIgnoreCase(r.arg) || c.name.equalsIgnoreCase(r.arg)) {
                    return Json.o("name", c.name, "slug", c.slug, "size", c.users.size(),
                            "users", users(byIds(c.users), r.me));
                }
            }
            throw new ApiError(404, 34, "Sorry, that page does not exist.");
        });
        post("users/report_spam", r -> {
            User u = user(r, true);
            store.spamReports.add(Store.key(r.me.id, u.id));
            store.block(r.me, u);
            return render.user(u, r.me);
        });
        post("blocks/create", r -> {
            User u = user(r, true);
            store.block(r.me, u);
            return render.user(u, r.me);
        });
        post("mutes/users/create", r -> {
            User u = user(r, true);
            store.mutes.add(Store.key(r.me.id, u.id));
            return render.user(u, r.me);
        });

        // friendships
        post("friendships/create", r -> {
            User u = user(r, true);
            if (u.id == r.me.id) {
                throw new ApiError(403, 158, "You can't follow yourself.");
            }
            if (store.blocks.contains(Store.key(u.id, r.me.id))) {
                throw new ApiError(403, 162, "You have been blocked from following this account.");
            }
            store.blocks.remove(Store.key(r.me.id, u.id));
            if (!store.follows(r.me.id, u.id)) {
                store.follow(r.me, u, true);
            }
            return render.user(u, r.me);
        });
        post("friendships/destroy", r -> {
            User u = user(r, true);
            if (store.follows(r.me.id, u.id)) {
                store.follow(r.me, u, false);
            }
            return render.user(u, r.me);
        });
        get("friendships/lookup", r -> {
            List<JSONObject> result = new ArrayList<>();
            for (User u : usersIn(r)) {
                result.add(friendship(r.me, u));
            }
            return Json.a(result);
        });
        get("friendships/show", r -> {
            User source = findUser(r, "source_id", "source_screen_name", false);
            User target = findUser(r, "target_id", "target_screen_name", true);
            boolean following = store.follows(source.id, target.id);
            boolean followedBy = store.follows(target.id, source.id);
            // Here notifications_enabled, want_retweets and all_replies are constants, and can_dm
            // simply equals followed_by. Twitter reports the source account's actual values for
            // these fields.
            return Json.o("relationship", Json.o(
                    "source", Json.o("id", source.id, "id_str", String.valueOf(source.id), "screen_name", source.screenName,
                            "following", following, "followed_by", followedBy,
                            "blocking", store.blocks.contains(Store.key(source.id, target.id)),
                            "muting", store.mutes.contains(Store.key(source.id, target.id)),
                            "marked_spam", store.spamReports.contains(Store.key(source.id, target.id)),
                            "can_dm", followedBy, "notifications_enabled", false, "want_retweets", true,
                            "all_replies", false),
                    "target", Json.o("id", target.id, "id_str", String.valueOf(target.id), "screen_name",
                            target.screenName, "following", followedBy, "followed_by", following)));
        });
        get("friends/ids", r -> cursored("ids", store.relations(user(r, false).id, false), id -> id, r, 5000));
        get("followers/ids", r -> cursored("ids", store.relations(user(r, false).id, true), id -> id, r, 5000));
        get("friends/list", r -> cursored("users", byIds(store.relations(user(r, false).id, false)),
                u -> render.user(u, r.me), r, 20));
        get("followers/list", r -> cursored("users", byIds(store.relations(user(r, false).id, true)),
                u -> render.user(u, r.me), r, 20));

        // timelines and statuses
        get("statuses/home_timeline", r -> timeline(tweets(t -> store.inHome(t, r.me.id)), r));
        get("statuses/mentions_timeline", r -> timeline(tweets(t -> store.mentions(t, r.me.id)), r));
        get("statuses/user_timeline", r -> {
            User u = user(r, false);
            boolean withRetweets = !"false".equals(r.get("include_rts"));
            return timeline(tweets(t -> t.userId == u.id && store.visible(t, r.me.id)
                    && (withRetweets || t.retweetOf < 0)), r);
        });
        get("statuses/retweets_of_me", r -> timeline(tweets(t -> t.userId == r.me.id && t.retweetOf < 0
                && !store.retweetsOf(t.id).isEmpty()), r));
        Handler show = r -> render.status(status(statusId(r), r), r.me, true);
        get("statuses/show/*", show);
        get("statuses/show", show);
        post("statuses/update", r -> {
            String text = r.get("status") == null ? "" : r.get("status");
            List<Long> mediaIds = new ArrayList<>();
            for (String id : String.valueOf(r.params.getOrDefault("media_ids", "")).split(",")) {
                if (!id.trim().isEmpty()) {
                    Media m = id.trim().matches("\\d+") ? store.media.get(Long.parseLong(id.trim())) : null;
                    if (m == null || m.owner != r.me.id) {
                        throw new ApiError(400, 324, "The validation of media ids failed.");
                    }
                    mediaIds.add(m.id);
                }
            }
            if (text.trim().isEmpty() && mediaIds.isEmpty()) {
                throw new ApiError(400, 170, "Missing required parameter: status.");
            }
            Tweet t = store.post(r.me, text, r.num("in_reply_to_status_id", -1), mediaIds);
            return render.status(t, r.me, true);
        });
        post("statuses/retweet/*", r -> {
            Tweet original = store.original(status(statusId(r), r));
            if (store.retweetBy(r.me.id, original.id) != null) {
                throw new ApiError(403, 327, "You have already retweeted this Tweet.");
            }
            return render.status(store.retweet(r.me, original), r.me, true);
        });
        post("statuses/destroy/*", r -> {
            Tweet t = status(statusId(r), r);
            if (t.userId != r.me.id) {
                throw new ApiError(403, 183, "You may not delete another user's status.");
            }
            JSONObject json = render.status(t, r.me, true);
            store.delete(t);
            return json;
        });
        get("statuses/retweeters/ids", r -> {
            Tweet original = store.original(status(statusId(r), r));
            List<Long> ids = new ArrayList<>();
            for (Tweet t : store.retweetsOf(original.id)) {
                ids.add(t.userId);
            }
            return cursored("ids", ids, id -> id, r, 100);
        });

        // favourites
        post("favorites/create", r -> {
            Tweet original = store.original(status(statusId(r), r));
            if (store.favorited(r.me.id, original.id)) {
                throw new ApiError(403, 139, "You have already favorited this status.");
            }
            store.favorite(r.me, original, true);
            return render.status(original, r.me, true);
        });
        post("favorites/destroy", r -> {
            Tweet original = store.original(status(statusId(r), r));
            if (!store.favorited(r.me.id, original.id)) {
                throw new ApiError(404, 144, "No status found with that ID.");
            }
            store.favorite(r.me, original, false);
            return render.status(original, r.me, true);
        });
        get("favorites/list", r -> {
            long userId = user(r, false).id;
            return timeline(tweets(t -> store.favorited(userId, t.id) && store.visible(t, r.me.id)), r);
        });

        // search
        get("search/tweets", r -> {
            String q = r.get("q");
            if (q == null || q.trim().isEmpty()) {
                throw new ApiError(400, 25, "Query parameters are missing.");
            }
            // The query is lowercased and split on whitespace, and a tweet matches only if every
            // word appears as a substring of its searchable text. Twitter's search operators, such
            // as OR, quoted phrases or from:, get no special meaning here and are matched as plain
            // text.
            List<String> terms = Arrays.asList(q.trim().toLowerCase(Locale.ROOT).split("\\s+"));
            List<Tweet> found = tweets(t -> {
                if (!store.visible(t, r.me.id)) {
                    return false;
                }
                String text = store.searchable(t);
                for (String term : terms) {
                    if (!text.contains(term)) {
                        return false;
                    }
                }
                return true;
            });
            List<Tweet> page = page(found, t -> t.id, r, 15, 100);
            List<JSONObject> rendered = new ArrayList<>();
            for (Tweet t : page) {
                rendered.add(render.status(t, r.me, true));
            }
            long maxId = page.isEmpty() ? 0 : page.get(0).id;
            // completed_in is a constant here, not the time the search took as in Twitter's search
            // metadata.
            JSONObject metadata = Json.o("completed_in", 0.001, "max_id", maxId, "max_id_str", String.valueOf(maxId),
                    "since_id", r.num("since_id", 0), "since_id_str", String.valueOf(r.num("since_id", 0)),
                    "query", encode(q), "count", page.size(),
                    "refresh_url", "?since_id=" + maxId + "&q=" + encode(q) + "&include_entities=1");
            if (page.size() == r.num("count", 15)) {
                Json.put(metadata, "next_results", "?max_id=" + (page.get(page.size() - 1).id - 1) + "&q=" + encode(q)
                        + "&count=" + page.size() + "&include_entities=1");
            }
            return Json.o("statuses", Json.a(rendered), "search_metadata", metadata);
        });

        // direct messages
        get("direct_messages", r -> dms(r, d -> d.to == r.me.id && !store.blockedEitherWay(r.me.id, d.from)));
        get("direct_messages/sent", r -> dms(r, d -> d.from == r.me.id));
        post("direct_messages/new", r -> {
            User to = user(r, true);
            String text = r.need("text");
            if (to.id != r.me.id && (!store.follows(to.id, r.me.id) || store.blockedEitherWay(to.id, r.me.id))) {
                throw new ApiError(403, 150, "You cannot send messages to users who are not following you.");
            }
            return render.dm(store.sendDm(r.me, to, text));
        });
        post("direct_messages/destroy", r -> {
            Dm d = store.dms.get(r.num("id", -1));
            if (d == null || d.from != r.me.id && d.to != r.me.id || d.hiddenFor.contains(r.me.id)) {
                throw new ApiError(404, 34, "Sorry, that page does not exist.");
            }
            d.hiddenFor.add(r.me.id);
            streams.push(r.me.id, Json.o("delete", Json.o("direct_message", Json.o("id", d.id, "id_str",
                    String.valueOf(d.id), "user_id", r.me.id, "user_id_str", String.valueOf(r.me.id)))).toString());
            return render.dm(d);
        });

        // lists
        get("lists/list", r -> {
            User owner = user(r, false);
            List<JSONObject> result = new ArrayList<>();
            for (UList l : store.lists.values()) {
                if (l.owner == owner.id && (l.owner == r.me.id || "public".equals(l.mode))) {
                    result.add(render.list(l, r.me));
                }
            }
            return Json.a(result);
        });
        post("lists/create", r -> render.list(store.newList(r.me.id, r.need("name"), r.get("mode"),
                r.get("description")), r.me));
        post("lists/update", r -> {
            UList l = list(r, true);
            if (r.get("name") != null && !r.get("name").trim().isEmpty()) {
                Store.rename(l, r.get("name").trim());
            }
            if (r.get("mode") != null) {
                l.mode = "private".equals(r.get("mode")) ? "private" : "public";
            }
            if (r.get("description") != null) {
                l.description = r.get("description");
            }
            return render.list(l, r.me);
        });
        post("lists/destroy", r -> {
            UList l = list(r, true);
            JSONObject json = render.list(l, r.me);
            store.lists.remove(l.id);
            return json;
        });
        get("lists/members", r -> cursored("users", byIds(list(r, false).members), u -> render.user(u, r.me), r, 20));
        post("lists/members/create", r -> {
            UList l = list(r, true);
            User u = user(r, true);
            if (!l.members.contains(u.id)) {
                l.members.add(u.id);
            }
            return render.list(l, r.me);
        });
        post("lists/members/destroy", r -> {
            UList l = list(r, true);
            l.members.remove(user(r, true).id);
            return render.list(l, r.me);
        });
        get("lists/statuses", r -> {
            UList l = list(r, false);
            return timeline(tweets(t -> l.members.contains(t.userId) && store.visible(t, r.me.id)), r);
        });

        // saved searches
        get("saved_searches/list", r -> {
            List<JSONObject> result = new ArrayList<>();
            for (Saved s : store.savedSearches.values()) {
                if (s.owner == r.me.id) {
                    result.add(render.saved(s));
                }
            }
            return Json.a(result);
        });
        post("saved_searches/create", r -> render.saved(store.saveSearch(r.me.id, r.need("query"))));
        post("saved_searches/destroy/*", r -> {
            Saved s = r.arg.matches("\\d+") ? store.savedSearches.get(Long.parseLong(r.arg)) : null;
            if (s == null || s.owner != r.me.id) {
                throw new ApiError(404, 34, "Sorry, that page does not exist.");
            }
            store.savedSearches.remove(s.id);
            return render.saved(s);
        });

        // trends, configuration, media
        get("trends/available", r -> {
            List<JSONObject> result = new ArrayList<>();
            for (Place p : store.places.values()) {
                result.add(location(p));
            }
            return Json.a(result);
        });
        get("trends/place", r -> {
            Place place = store.places.get((int) r.num("id", -1));
            if (place == null) {
                throw new ApiError(404, 34, "Sorry, that page does not exist.");
            }
            List<JSONObject> trends = new ArrayList<>();
            for (Object[] trend : store.trends(place)) {
                String name = (String) trend[0];
                int volume = (Integer) trend[1];
                trends.add(Json.o("name", name, "url", "http://twitter.com/search?q=" + encode(name),
                        "query", encode(name), "promoted_content", null, "tweet_volume", volume > 0 ? volume : null));
            }
            String now = Json.isoDate(System.currentTimeMillis());
            return Json.a(Collections.singletonList(Json.o("trends", Json.a(trends), "as_of", now, "created_at", now,
                    "locations", Json.a(Collections.singletonList(Json.o("name", Json.str(place.location, "name", ""),
                            "woeid", place.woeid))))));
        });
        get("help/configuration", r -> Json.o("photo_size_limit", 3145728, "short_url_length", 23,
                "short_url_length_https", 23, "characters_reserved_per_media", 24, "max_media_per_upload", 1,
                "dm_text_character_limit", 10000,
                "non_username_paths", Json.a(Arrays.asList("about", "account", "search", "settings")),
                "photo_sizes", Json.o("large", photoSize(1024, 2048, "fit"), "medium", photoSize(600, 1200, "fit"),
                        "small", photoSize(340, 480, "fit"), "thumb", photoSize(150, 150, "crop"))));
        post("media/upload", r -> {
            byte[] bytes = r.files.get("media");
            if (bytes == null && r.get("media_data") != null) {
                bytes = Base64.getMimeDecoder().decode(r.get("media_data"));
            }
            if (bytes == null || bytes.length == 0) {
                throw new ApiError(400, 38, "media parameter is missing.");
            }
            Media m = store.addMedia(r.me.id, bytes);
            return Json.o("media_id", m.id, "media_id_string", String.valueOf(m.id), "size", bytes.length,
                    "expires_after_secs", 86400, "image", Json.o("image_type", m.mime, "w", m.width, "h", m.height));
        });
    }

    private interface DmFilter {
        boolean keep(Dm d);
    }

    private JSONArray dms(Req r, DmFilter filter) throws ApiError {
        List<Dm> found = new ArrayList<>();
        for (Dm d : store.dms.descendingMap().values()) {
            if (!d.hiddenFor.contains(r.me.id) && filter.keep(d)) {
                found.add(d);
            }
        }
        List<JSONObject> rendered = new ArrayList<>();
        for (Dm d : page(found, d -> d.id, r, 20, 200)) {
            rendered.add(render.dm(d));
        }
        return Json.a(rendered);
    }
}
