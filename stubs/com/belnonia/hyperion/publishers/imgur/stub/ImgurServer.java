/*
 * Stands in for Imgur's API v3 as the app reaches it through its Mashape endpoint
 * (imgur-apiv3.p.mashape.com), which can't be had here: a small working Imgur on 127.0.0.1 (the
 * JDK's HttpServer). Uploads are kept in memory and served back by their link; albums, deletes,
 * credits and the rate-limit headers work as the app uses them; the OAuth2 authorize page is a
 * plain sign-in (the first sign-in of a name sets its password) and the token endpoint exchanges
 * its codes and refresh tokens. Point the app at it with the system property "imgur.endpoint" set
 * to getEndpoint().
 */
package com.belnonia.hyperion.publishers.imgur.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImgurServer implements HttpHandler {
    private static final long WINDOW = 60 * 60 * 1000L;
    private final HttpServer mServer;
    private final int mClientLimit, mUserLimit, mPostLimit;
    private final Map<String, JSONObject> mImages = new LinkedHashMap<>();
    private final Map<String, byte[]> mImageBytes = new HashMap<>();
    private final Map<String, JSONObject> mAlbums = new LinkedHashMap<>();
    private final Map<String, String> mPasswords = new HashMap<>();
    private final Map<String, String[]> mCodes = new HashMap<>();        // code -> client id, user
    private final Map<String, String[]> mTokens = new HashMap<>();       // access token -> client id, user
    private final Map<String, String[]> mRefreshTokens = new HashMap<>(); // refresh token -> client id, user
    private final Map<String, Integer> mUsed = new HashMap<>();          // quota key -> credits used
    private long mWindowStart = System.currentTimeMillis();

    private ImgurServer(int clientLimit, int userLimit, int postLimit) throws IOException {
        mClientLimit = clientLimit;
        mUserLimit = userLimit;
        mPostLimit = postLimit;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    /**
     * Starts on a free port with Imgur's quotas: credits per client and per user (the account, or
     * the address when anonymous), and uploads per user, an hour at a time.
     */
    public static ImgurServer start(int clientLimit, int userLimit, int postLimit) throws IOException {
        return new ImgurServer(clientLimit, userLimit, postLimit);
    }

    public static ImgurServer start() throws IOException {
        return start(12500, 2000, 1250);
    }

    /**
     * The API base, as the app names it ("…/3/").
     */
    public String getEndpoint() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/3/";
    }

    public void stop() {
        mServer.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().normalize().getPath();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange);
            String id = path.replaceAll("^/|\\.\\w+$", "");
            if (path.equals("/oauth2/authorize")) {
                authorize(exchange, query, parseForm(new String(body, StandardCharsets.UTF_8)));
            } else if (mImageBytes.containsKey(id)) {
                send(exchange, 200, mImages.get(id).getString("type"), mImageBytes.get(id));
            } else if (!path.startsWith("/3/") && !path.startsWith("/oauth2/")) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else if (exchange.getRequestHeaders().getFirst("X-Mashape-Key") == null) {
                send(exchange, 401, "application/json", new JSONObject().put("message", "Missing Mashape application key.").toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/oauth2/token")) {
                token(exchange, parseForm(new String(body, StandardCharsets.UTF_8)));
            } else {
                api(exchange, path, body);
            }
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * GET shows the sign-in form; its POST redirects to the client's redirect_uri with a code, or
     * with error=access_denied when the user denies access.
     */
    private void authorize(HttpExchange exchange, Map<String, String> query, Map<String, String> form) throws IOException {
        String user = form.get("username"), error = "";
        if (query.get("redirect_uri") == null) {
            send(exchange, 400, "text/plain", "redirect_uri missing".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String redirect = query.get("redirect_uri") + (query.get("redirect_uri").contains("?") ? "&" : "?");
        String state = (query.get("state") == null ? "" : "&state=" + encode(query.get("state")));
        if ("POST".equals(exchange.getRequestMethod())) {
            if (!"yes".equals(form.get("allow"))) {
                exchange.getResponseHeaders().set("Location", redirect + "error=access_denied" + state);
                send(exchange, 302, "text/plain", new byte[0]);
                return;
            }
            if (user != null && !user.isEmpty() && form.get("password") != null) {
                if (!mPasswords.containsKey(user)) mPasswords.put(user, form.get("password"));
                if (mPasswords.get(user).equals(form.get("password"))) {
                    String code = UUID.randomUUID().toString();
                    // The query's client_id is stored with the code but never checked here against
                    // a registered app, while real Imgur refuses an unknown client_id on its
                    // authorize page.
                    mCodes.put(code, new String[] {query.get("client_id"), user});
                    exchange.getResponseHeaders().set("Location", redirect + "code=" + code + state);
                    send(exchange, 302, "text/plain", new byte[0]);
                    return;
                }
            }
            error = "<p>Wrong user name or password.</p>";
        }
        String page = "<html><body><h1>Sign in to Imgur</h1>" + error +
                "<form method=\"post\"><input name=\"username\"> <input name=\"password\" type=\"password\">" +
                "<button name=\"allow\" value=\"yes\">Allow</button><button name=\"allow\" value=\"no\">Deny</button></form></body></html>";
        send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
        String grant = form.get("grant_type");
        String[] client = ("authorization_code".equals(grant) ? mCodes.remove(form.get("code")) :
                "refresh_token".equals(grant) ? mRefreshTokens.get(form.get("refresh_token")) : null);
        if (client == null || !client[0].equals(form.get("client_id"))) {
            send(exchange, 400, "application/json", new JSONObject().put("error", "invalid_grant").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        String accessToken = UUID.randomUUID().toString(), refreshToken = UUID.randomUUID().toString();
        // Access tokens are never removed from mTokens, so the expires_in of 2419200 seconds is
        // not enforced and a token works for as long as the server runs, unlike Imgur's access
        // tokens, which stop working after their lifetime.
        mTokens.put(accessToken, client);
        mRefreshTokens.remove(form.get("refresh_token"));
        mRefreshTokens.put(refreshToken, client);
        JSONObject json = new JSONObject().put("access_token", accessToken).put("expires_in", 2419200)
                .put("token_type", "bearer").put("refresh_token", refreshToken)
                .put("account_id", Math.abs(client[1].hashCode())).put("account_username", client[1]);
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void api(HttpExchange exchange, String path, byte[] body) throws IOException, JSONException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String[] token = (authorization.startsWith("Bearer ") ? mTokens.get(authorization.substring(7)) : null);
        String user = (token == null ? null : token[1]);
        String client = "client:" + (token == null ? authorization.substring(authorization.indexOf(' ') + 1) : token[0]);
        // Any "Client-ID " value is accepted, and its text becomes its own client quota key, while
        // Imgur rejects a client id it did not issue.
        if (user == null && !authorization.startsWith("Client-ID ")) {
            reply(exchange, 403, error("The access token provided is invalid."));
            return;
        }
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (!countCredits(exchange, userKey(exchange, user), client, post)) {
            reply(exchange, 429, error("Too Many Requests"));
            return;
        }

        String[] segments = path.substring(1).split("/");
        String method = exchange.getRequestMethod();
        Object data = null;
        int status = 200;
        if (path.equals("/oauth2/secret")) {
            data = (user == null ? null : new JSONObject().put("account_username", user));
            status = (user == null ? 401 : 200);
        } else if (path.equals("/3/credits")) {
            data = new JSONObject().put("ClientLimit", mClientLimit).put("ClientRemaining", remaining(client, mClientLimit))
                    .put("UserLimit", mUserLimit).put("UserRemaining", remaining(userKey(exchange, user), mUserLimit))
                    .put("UserReset", (mWindowStart + WINDOW) / 1000);
        } else if (post && (path.equals("/3/upload") || path.equals("/3/image"))) {
            data = upload(multipart(body, exchange.getRequestHeaders().getFirst("Content-Type")), user);
            status = (data == null ? 400 : 200);
        } else if (post && path.equals("/3/album")) {
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            String id = newId();
            JSONObject album = new JSONObject().put("id", id).put("deletehash", newId() + newId())
                    .put("title", request.optString("title")).put("description", request.optString("description"))
                    .put("privacy", request.optString("privacy", "public")).putOpt("account_url", user)
                    .put("datetime", System.currentTimeMillis() / 1000).put("images", new JSONArray()).put("images_count", 0);
            mAlbums.put(id, album);
            data = album;
        } else if ("DELETE".equals(method) && segments.length == 3 && segments[1].equals("image")) {
            data = delete(segments[2], user);
            status = (data == null ? 404 : 200);
        } else if ("GET".equals(method) && segments.length >= 3 && segments[1].equals("album") && mAlbums.containsKey(segments[2])) {
            JSONObject album = mAlbums.get(segments[2]);
            data = (segments.length == 4 && segments[3].equals("images") ? album.getJSONArray("images") : album);
        } else if ("GET".equals(method) && (segments.length == 4 || segments.length == 5 && segments[4].equals("count"))
                && segments[1].equals("account") && segments[3].equals("albums")) {
            String account = (segments[2].equals("me") ? user : segments[2]);
            if (account == null) {
                reply(exchange, 401, error("Authentication required"));
                return;
            }
            JSONArray albums = new JSONArray();
            for (JSONObject album : mAlbums.values()) {
                if (account.equals(album.opt("account_url"))) albums.put(album);
            }
            data = (segments.length == 5 ? (Object) albums.length() : albums);
        } else {
            status = 404;
        }
        reply(exchange, status, status == 200 ? data : error(status == 404 ? "Unable to find " + path : "Invalid request"));
    }

    private JSONObject upload(Map<String, byte[]> parts, String user) throws JSONException {
        byte[] bytes = parts.get("image");
        if (bytes == null) return null;
        String albumId = text(parts, "album");
        JSONObject album = mAlbums.get(albumId);
        // Only the owner of an album adds to it by its id; anyone else needs its delete hash
        if (albumId != null && album == null) {
            for (JSONObject anonymous : mAlbums.values()) {
                if (albumId.equals(anonymous.getString("deletehash"))) album = anonymous;
            }
        } else if (album != null && (user == null || !user.equals(album.opt("account_url")))) {
            return null;
        }
        if (albumId != null && album == null) return null;

        String id = newId();
        String type = "image/gif";
        try {
            type = String.valueOf(URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes)));
        } catch (IOException e) {
            // Kept as a GIF
        }
        String link = getEndpoint().replace("/3/", "/") + id + "." + type.substring(type.indexOf('/') + 1);
        JSONObject image = new JSONObject().put("id", id).put("deletehash", newId() + newId())
                .putOpt("title", text(parts, "title")).putOpt("description", text(parts, "description"))
                .put("datetime", System.currentTimeMillis() / 1000).put("type", type).put("animated", type.equals("image/gif"))
                .put("size", bytes.length).put("link", link).putOpt("account_url", user);
        mImages.put(id, image);
        mImageBytes.put(id, bytes);
        if (album != null) {
            album.getJSONArray("images").put(image);
            album.put("images_count", album.getJSONArray("images").length());
        }
        return image;
    }

    /**
     * By the delete hash, or by the id for the image's owner.
     */
    private Object delete(String hash, String user) throws JSONException {
        for (JSONObject image : mImages.values()) {
            if (hash.equals(image.getString("deletehash")) || (hash.equals(image.getString("id")) && user != null && user.equals(image.opt("account_url")))) {
                String id = image.getString("id");
                mImages.remove(id);
                mImageBytes.remove(id);
                for (JSONObject album : mAlbums.values()) {
                    JSONArray images = album.getJSONArray("images");
                    for (int i = images.length() - 1; i >= 0; i--) {
                        if (id.equals(images.getJSONObject(i).getString("id"))) images.remove(i);
                    }
                    album.put("images_count", images.length());
                }
                return true;
            }
        }
        return null;
    }

    /**
     * Charges one credit to the client and the user, and one upload for a POST, and sends what is
     * left in the rate-limit headers. False when a quota is spent.
     */
    private boolean countCredits(HttpExchange exchange, String userKey, String clientKey, boolean post) {
        long now = System.currentTimeMillis();
        if (now >= mWindowStart + WINDOW) {
            mUsed.clear();
            mWindowStart = now;
        }
        boolean allowed = remaining(clientKey, mClientLimit) > 0 && remaining(userKey, mUserLimit) > 0 &&
                (!post || remaining("post:" + userKey, mPostLimit) > 0);
        if (allowed) {
            mUsed.put(clientKey, mUsed.getOrDefault(clientKey, 0) + 1);
            mUsed.put(userKey, mUsed.getOrDefault(userKey, 0) + 1);
            if (post) mUsed.put("post:" + userKey, mUsed.getOrDefault("post:" + userKey, 0) + 1);
        }
        exchange.getResponseHeaders().set("X-RateLimit-ClientLimit", String.valueOf(mClientLimit));
        exchange.getResponseHeaders().set("X-RateLimit-ClientRemaining", String.valueOf(remaining(clientKey, mClientLimit)));
        exchange.getResponseHeaders().set("X-RateLimit-UserLimit", String.valueOf(mUserLimit));
        exchange.getResponseHeaders().set("X-RateLimit-UserRemaining", String.valueOf(remaining(userKey, mUserLimit)));
        exchange.getResponseHeaders().set("X-RateLimit-UserReset", String.valueOf((mWindowStart + WINDOW) / 1000));
        if (post) {
            exchange.getResponseHeaders().set("X-Post-Rate-Limit-Limit", String.valueOf(mPostLimit));
            exchange.getResponseHeaders().set("X-Post-Rate-Limit-Remaining", String.valueOf(remaining("post:" + userKey, mPostLimit)));
            exchange.getResponseHeaders().set("X-Post-Rate-Limit-Reset", String.valueOf((mWindowStart + WINDOW - now) / 1000));
        }
        return allowed;
    }

    private static String text(Map<String, byte[]> parts, String name) {
        return (parts.containsKey(name) ? new String(parts.get(name), StandardCharsets.UTF_8) : null);
    }

    private String userKey(HttpExchange exchange, String user) {
        return (user != null ? "user:" + user : "address:" + exchange.getRemoteAddress().getAddress());
    }

    private int remaining(String key, int limit) {
        return Math.max(0, limit - mUsed.getOrDefault(key, 0));
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", message);
    }

    private void reply(HttpExchange exchange, int status, Object data) throws IOException, JSONException {
        JSONObject json = new JSONObject().put("data", data == null ? JSONObject.NULL : data).put("success", status == 200).put("status", status);
        send(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream output = exchange.getResponseBody();
        output.write(body);
        output.close();
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        return exchange.getRequestBody().readAllBytes();
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 7);
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static Map<String, String> parseForm(String text) throws UnsupportedEncodingException {
        Map<String, String> values = new HashMap<>();
        if (text == null) return values;
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return values;
    }

    /**
     * The parts of a multipart/form-data body by name.
     */
    private static Map<String, byte[]> multipart(byte[] body, String contentType) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
        if (!boundary.find()) return parts;
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headersEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int position = indexOf(body, delimiter, 0);
        while (position >= 0 && position + delimiter.length + 2 <= body.length && body[position + delimiter.length] != '-') {
            int start = indexOf(body, headersEnd, position) + headersEnd.length;
            int next = indexOf(body, delimiter, start);
            if (start < headersEnd.length || next < 0) break;
            String headers = new String(body, position, start - position, StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) parts.put(name.group(1), Arrays.copyOfRange(body, start, next - 2));
            position = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
