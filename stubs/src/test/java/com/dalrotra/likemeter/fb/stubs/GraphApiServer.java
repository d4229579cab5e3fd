/*
 * Stand-in for the Facebook Graph API server, for tests only. It serves one user's profile (/me),
 * posts (/me/posts) and likers (/{post or photo id}/likes) over HTTPS on 127.0.0.1, reading
 * everything from a JSON data file; pages, cursors and counts are computed from that file on each
 * request. Any other path (the SDK's own settings requests) gets {}. The TLS key comes from
 * stubs/graph/graph.p12, relative to the working directory (the project root under Maven).
 * A picture URL in the data file that is a path starting with "/" is handed out on this server's
 * own address, and a GET on it answers a PNG in one colour chosen from the path, as Facebook's
 * picture servers stand in the same host; any other URL is handed out unchanged.
 *
 * Data file form:
 * {
 *   "page_size": 2,                          optional, caps every page of posts and of likers
 *   "user": {"id", "name", "picture", "cover"},          picture and cover are image URLs or paths
 *   "friends": [{"id", "name", "picture"}, ...],
 *   "posts": [{"id", "created_time": unix seconds, "type", "status_type",
 *              optional "message", "story", "name", "link", "description", "full_picture", "icon",
 *              "likes": [liker id, ...],
 *              "photos": [{"id", "src", "width", "height", "likes": [liker id, ...]}, ...]}, ...]
 * }
 * Likers are friends (or the user) named by id; their pic_crop is built from their picture.
 * Posts are served newest first. One photo gives a "photo" attachment, two or more an "album"
 * attachment (title and url from the post's name and link) with one sub-attachment per photo; a
 * post with a link and no photos gives a "share" attachment. full_picture defaults to the first
 * photo's src.
 */
package com.dalrotra.likemeter.fb.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GraphApiServer {
    private static final String KEYSTORE = "stubs/graph/graph.p12";
    private static final char[] KEYSTORE_PASSWORD = "graphstub".toCharArray();
    private static final int DEFAULT_LIMIT = 25;
    private static final int PIC_CROP_SIZE = 50;
    private static final int PICTURE_SIZE = 200;
    private static final String[] POST_FIELDS = {"id", "message", "name", "description", "link",
            "full_picture", "icon", "type", "status_type", "story"};

    private final HttpsServer server;
    private final JsonObject user;
    private final String userId;
    private final int pageSize;
    private final Map<String, JsonObject> people = new HashMap<String, JsonObject>();
    private final List<JsonObject> posts = new ArrayList<JsonObject>();
    private final List<String> postIds = new ArrayList<String>();
    /** Liker ids of every post and every photo, by object id. */
    private final Map<String, List<String>> likers = new HashMap<String, List<String>>();
    /** The paths of the pictures served here. */
    private final Set<String> pictures = new HashSet<String>();

    private GraphApiServer(HttpsServer server, JsonObject data) {
        this.server = server;
        user = data.getAsJsonObject("user");
        userId = id(user);
        pageSize = data.has("page_size") ? data.get("page_size").getAsInt() : 0;
        people.put(userId, user);
        servePictures(user, "picture", "cover");
        for (JsonElement friend : array(data, "friends")) {
            people.put(id(friend), friend.getAsJsonObject());
            servePictures(friend.getAsJsonObject(), "picture");
        }
        for (JsonElement post : array(data, "posts")) {
            posts.add(post.getAsJsonObject());
            servePictures(post.getAsJsonObject(), "full_picture", "icon");
            likers.put(id(post), ids(post, "likes"));
            for (JsonElement photo : array(post.getAsJsonObject(), "photos")) {
                likers.put(id(photo), ids(photo, "likes"));
                servePictures(photo.getAsJsonObject(), "src");
            }
        }
        Collections.sort(posts, (a, b) -> Long.compare(createdTime(b), createdTime(a)));
        for (JsonObject post : posts) {
            postIds.add(id(post));
        }
    }

    /** Loads the data file, binds 127.0.0.1 on a free port and starts serving. */
    public static GraphApiServer start(File dataFile) throws IOException {
        JsonObject data;
        try (Reader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        GraphApiServer graph = new GraphApiServer(server, data);
        server.createContext("/", graph::handle);
        server.start();
        return graph;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Makes the object's picture URLs that are paths absolute URLs on this server. */
    private void servePictures(JsonObject object, String... keys) {
        for (String key : keys) {
            JsonElement value = object.get(key);
            if (value != null && value.isJsonPrimitive() && value.getAsString().startsWith("/")) {
                pictures.add(value.getAsString());
                object.addProperty(key, origin() + value.getAsString());
            }
        }
    }

    /** A square PNG in one colour, its hue chosen from the path so that pictures differ. */
    private static byte[] picture(String path) throws IOException {
        BufferedImage image = new BufferedImage(PICTURE_SIZE, PICTURE_SIZE, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[PICTURE_SIZE * PICTURE_SIZE];
        Arrays.fill(pixels, Color.HSBtoRGB((path.hashCode() & 0xffff) / 65536f, 0.7f, 0.85f));
        image.setRGB(0, 0, PICTURE_SIZE, PICTURE_SIZE, pixels, 0, PICTURE_SIZE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, KEYSTORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot set up TLS from " + KEYSTORE, e);
        }
    }

    /**
     * No access token is checked here; the Graph API rejects requests without a valid one.
     */
    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            // The SDK sends Content-Encoding: gzip even on GETs, which have no body at all.
            byte[] body = readAll(exchange.getRequestBody());
            if (body.length > 0) {
                if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
                }
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                if (contentType == null || contentType.startsWith("application/x-www-form-urlencoded")) {
                    params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
                }
            }
            byte[] out;
            if (pictures.contains(exchange.getRequestURI().getPath())) {
                out = picture(exchange.getRequestURI().getPath());
                exchange.getResponseHeaders().set("Content-Type", "image/png");
            } else {
                // "/v2.7//me/posts/" -> "/me/posts"
                String path = exchange.getRequestURI().getPath()
                        .replaceFirst("^/v\\d+\\.\\d+", "").replaceAll("/+", "/").replaceAll("(.)/$", "$1");
                out = answer(path, params).toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            }
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace(System.out); // HttpServer would otherwise drop it silently
            throw e;
        } finally {
            exchange.close();
        }
    }

    /**
     * The fields parameter is ignored: answers always carry the fixed field set, where the Graph
     * API returns only the fields requested.
     */
    private JsonObject answer(String path, Map<String, String> params) throws IOException {
        String[] segments = path.substring(1).split("/");
        boolean isUser = segments[0].equals("me") || segments[0].equals(userId);
        if (isUser && segments.length == 1) {
            return me();
        }
        if (isUser && segments.length == 2 && segments[1].equals("posts")) {
            return posts(params);
        }
        if (segments.length == 2 && segments[1].equals("likes")) {
            return likes(segments[0], params.get("after"), limit(params));
        }
        // Any other path gets {} here; the Graph API answers an unknown path with an error.
        return new JsonObject();
    }

    private JsonObject me() {
        JsonObject picture = new JsonObject();
        copy(user, "picture", picture, "url");
        picture.addProperty("is_silhouette", false);
        JsonObject me = new JsonObject();
        copy(user, "id", me, "id");
        copy(user, "name", me, "name");
        me.add("picture", wrap("data", picture));
        if (user.has("cover")) {
            JsonObject cover = new JsonObject();
            cover.addProperty("id", userId + "_cover");
            copy(user, "cover", cover, "source");
            cover.addProperty("offset_y", "0");
            me.add("cover", cover);
        }
        return me;
    }

    /** A page of posts; a __paging_token names the last post of the previous page. */
    private JsonObject posts(Map<String, String> params) throws IOException {
        int limit = limit(params);
        String token = params.get("__paging_token");
        String until = params.get("until");
        int start = 0;
        if (token != null && !token.isEmpty()) {
            int found = postIds.indexOf(decode(token));
            start = found < 0 ? posts.size() : found + 1; // unknown token: nothing more to serve
        } else if (until != null && !until.isEmpty()) {
            while (start < posts.size() && createdTime(posts.get(start)) >= Long.parseLong(until)) {
                start++;
            }
        }
        int end = Math.min(posts.size(), start + limit);
        JsonArray data = new JsonArray();
        for (int i = start; i < end; i++) {
            data.add(post(posts.get(i)));
        }
        JsonObject page = wrap("data", data);
        if (end < posts.size()) {
            JsonObject last = posts.get(end - 1);
            String fields = params.containsKey("fields") ? params.get("fields") : "";
            String next = baseUrl() + "/" + userId + "/posts?fields="
                    + URLEncoder.encode(fields, "UTF-8") + "&limit=" + limit + "&until=" + createdTime(last)
                    + "&__paging_token=" + encode(id(last));
            JsonObject paging = new JsonObject();
            paging.addProperty("next", next);
            page.add("paging", paging);
        }
        return page;
    }

    private JsonObject post(JsonObject source) {
        JsonObject post = new JsonObject();
        for (String field : POST_FIELDS) {
            copy(source, field, post, field);
        }
        JsonArray photos = array(source, "photos");
        if (!post.has("full_picture") && photos.size() > 0) {
            copy(photos.get(0).getAsJsonObject(), "src", post, "full_picture");
        }
        JsonObject attachment = new JsonObject();
        if (photos.size() > 1) {
            JsonArray subattachments = new JsonArray();
            for (JsonElement photo : photos) {
                subattachments.add(photoAttachment(photo.getAsJsonObject()));
            }
            attachment.addProperty("type", "album");
            copy(source, "name", attachment, "title");
            copy(source, "link", attachment, "url");
            attachment.add("subattachments", wrap("data", subattachments));
        } else if (photos.size() == 1) {
            attachment = photoAttachment(photos.get(0).getAsJsonObject());
        } else if (source.has("link")) {
            attachment.addProperty("type", "share");
            copy(source, "name", attachment, "title");
            copy(source, "link", attachment, "url");
        }
        if (attachment.size() > 0) {
            JsonArray attachments = new JsonArray();
            attachments.add(attachment);
            post.add("attachments", wrap("data", attachments));
        }
        int firstPage = pageSize > 0 ? pageSize : DEFAULT_LIMIT;
        post.add("likes", likes(id(source), null, firstPage));
        return post;
    }

    private static JsonObject photoAttachment(JsonObject photo) {
        JsonObject image = new JsonObject();
        copy(photo, "src", image, "src");
        copy(photo, "width", image, "width");
        copy(photo, "height", image, "height");
        JsonObject target = new JsonObject();
        copy(photo, "id", target, "id");
        JsonObject attachment = new JsonObject();
        attachment.addProperty("type", "photo");
        attachment.add("target", target);
        attachment.add("media", wrap("image", image));
        return attachment;
    }

    /** A page of likers of a post or photo; a cursor is the encoded id of a liker. */
    private JsonObject likes(String objectId, String after, int limit) {
        List<String> ids = likers.containsKey(objectId) ? likers.get(objectId) : Collections.<String>emptyList();
        int start = 0;
        if (after != null && !after.isEmpty()) {
            int found = ids.indexOf(decode(after));
            start = found < 0 ? ids.size() : found + 1; // unknown cursor: nothing more to serve
        }
        int end = Math.min(ids.size(), start + limit);
        JsonArray data = new JsonArray();
        for (int i = start; i < end; i++) {
            data.add(liker(ids.get(i)));
        }
        JsonObject page = wrap("data", data);
        if (end > start) {
            JsonObject cursors = new JsonObject();
            cursors.addProperty("before", encode(ids.get(start)));
            cursors.addProperty("after", encode(ids.get(end - 1)));
            JsonObject paging = wrap("cursors", cursors);
            if (end < ids.size()) {
                paging.addProperty("next", baseUrl() + "/" + objectId + "/likes?limit=" + limit
                        + "&summary=true&after=" + encode(ids.get(end - 1)));
            }
            page.add("paging", paging);
        }
        // The summary is always added here; the Graph API adds it only when summary=true is asked
        // for.
        JsonObject summary = new JsonObject();
        summary.addProperty("total_count", ids.size());
        page.add("summary", summary);
        return page;
    }

    private JsonObject liker(String id) {
        JsonObject liker = new JsonObject();
        liker.addProperty("id", id);
        JsonObject person = people.get(id);
        if (person != null) {
            copy(person, "name", liker, "name");
            JsonObject picCrop = new JsonObject();
            copy(person, "picture", picCrop, "url");
            picCrop.addProperty("width", PIC_CROP_SIZE);
            picCrop.addProperty("height", PIC_CROP_SIZE);
            liker.add("pic_crop", picCrop);
        }
        return liker;
    }

    private int limit(Map<String, String> params) {
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : DEFAULT_LIMIT;
        return Math.max(1, pageSize > 0 ? Math.min(limit, pageSize) : limit);
    }

    private String origin() {
        return "https://graph.localhost:" + port();
    }

    private String baseUrl() {
        return origin() + "/v2.7";
    }

    private static long createdTime(JsonObject post) {
        return post.has("created_time") ? post.get("created_time").getAsLong() : 0;
    }

    private static String encode(String value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(String value) {
        try {
            return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static JsonArray array(JsonObject object, String key) {
        return object.has(key) ? object.getAsJsonArray(key) : new JsonArray();
    }

    private static String id(JsonElement object) {
        return object.getAsJsonObject().get("id").getAsString();
    }

    private static List<String> ids(JsonElement object, String key) {
        List<String> ids = new ArrayList<String>();
        for (JsonElement id : array(object.getAsJsonObject(), key)) {
            ids.add(id.getAsString());
        }
        return ids;
    }

    /** Copies a value unless it is missing or null, so null fields are left out of answers. */
    private static void copy(JsonObject from, String fromKey, JsonObject to, String toKey) {
        JsonElement value = from.get(fromKey);
        if (value != null && !value.isJsonNull()) {
            to.add(toKey, value);
        }
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
