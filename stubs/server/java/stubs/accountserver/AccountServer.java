/*
 * Every request runs route while holding the server's own lock, so the maps and nextId change for
 * one request at a time, and the reply is written after the lock is released; a RuntimeException
 * or ParseException thrown on the way becomes a 400 answer. route matches on the method and path
 * together and handles sign-up, login, password reset, username checks and confirmation links
 * before it looks up the caller's account from the Authorization header. A posted bulk is first
 * checked in full and its local_id references are turned into server ids, and only then are its
 * rows stored. The answer then lists the rows and deletions whose stored time is at or after the
 * time the client sent.
 */
package stubs.accountserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * A small working replacement of the account and sync web API (the endpoints of the app's
 * SyncRestInterface that the app calls), for tests and local runs. It listens on 127.0.0.1 and
 * keeps everything in memory: accounts registered and logged in by e-mail and the password hash
 * the app sends, the API keys it hands out (checked on every other call, 401 otherwise), each
 * account's synced rows, history, settings, devices and two-factor state. It sends no
 * e-mail or SMS: two-factor codes and e-mail confirmation links are printed, and a test reads the
 * current code with twoFactorCode. Neither a trial nor a subscription is ever granted; purchases
 * stay unpaid.
 */
public final class AccountServer implements HttpHandler {

    private final HttpServer http;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> keys = new HashMap<>();
    private final Map<String, Account> confirmations = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1;

    /** One account and everything kept for it. */
    private static final class Account {
        String username;
        String password;
        boolean emailVerified;
        String phone;
        boolean twoFactor;
        String code;
        JsonObject settings = new JsonObject();
        final Map<String, JsonObject> devices = new HashMap<>();
        final Map<String, Map<Long, JsonObject>> sets = new TreeMap<>();
        final Map<String, Map<Long, Long>> deleted = new TreeMap<>();
        final List<JsonObject> history = new ArrayList<>();
    }

    /** A row of a posted bulk, checked but not stored yet. */
    private static final class Posted {
        String set;
        JsonObject row;
        Long localId;
        boolean isNew;
    }

    private static final class Reply {
        final int code;
        final String body;

        Reply(int code, JsonElement body) {
            this.code = code;
            this.body = body == null ? null : body.toString();
        }
    }

    private AccountServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free one. */
    public static AccountServer start(int port) throws IOException {
        return new AccountServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void close() {
        http.stop(0);
    }

    /** The two-factor code the account's next check accepts, or null before a phone is registered. */
    public synchronized String twoFactorCode(String username) {
        Account account = accounts.get(username.toLowerCase(Locale.ROOT));
        return account == null ? null : account.code;
    }

    /** Runs the server on the port given (default 8000) until the process is stopped. */
    public static void main(String[] args) throws IOException {
        AccountServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        System.out.println("Account server on http://127.0.0.1:" + server.port() + "/ (Ctrl+C stops it)");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        synchronized (this) {
            try {
                reply = route(exchange);
            } catch (RuntimeException | ParseException e) {
                reply = detail(400, "Malformed request: " + e);
            }
        }
        byte[] bytes = reply.body == null ? null : reply.body.getBytes(StandardCharsets.UTF_8);
        if (bytes != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(reply.code, bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private Reply route(HttpExchange exchange) throws IOException, ParseException {
        String path = exchange.getRequestURI().getPath();
        String route = exchange.getRequestMethod() + " " + path;
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String text = read(exchange.getRequestBody());
        JsonElement body = text.isEmpty() ? JsonNull.INSTANCE : new JsonParser().parse(text);
        switch (route) {
            case "POST /api/v2/user/":
            case "POST /api/v3/trial/signup/":
                return register(body.getAsJsonObject());
            case "POST /api/v3/login/":
                return login(body.getAsJsonObject());
            case "POST /api/v3/password/reset/":
                return resetPassword(body.getAsJsonObject());
            case "GET /api/v3/username/check/":
                return checkUsername(query.get("username"));
            default:
                break;
        }
        if (route.startsWith("GET /confirm/")) {
            Account confirmed = confirmations.remove(path.substring("/confirm/".length()));
            if (confirmed == null) {
                return detail(404, "Unknown confirmation link.");
            }
            confirmed.emailVerified = true;
            return detail(200, "E-mail confirmed.");
        }
        Account account = keys.get(apiKey(exchange.getRequestHeaders().getFirst("Authorization")));
        if (account == null) {
            return detail(401, "Invalid API key.");
        }
        String device = exchange.getRequestHeaders().getFirst("X-SA-DEVICE-TOKEN");
        switch (route) {
            case "GET /api/v2/account/email/confirm/":
                String token = newKey();
                confirmations.put(token, account);
                System.out.println("E-mail confirmation link for " + account.username + ": http://127.0.0.1:"
                        + port() + "/confirm/" + token);
                return new Reply(200, null);
            case "GET /api/v3/setting/mobile/":
                return new Reply(200, account.settings);
            case "PUT /api/v3/setting/mobile/":
                account.settings = body.getAsJsonObject();
                return new Reply(200, null);
            case "POST /api/v3/terminal/bulk/":
                return postBulk(account, body.getAsJsonObject());
            case "GET /api/v3/terminal/bulk/":
                return new Reply(200, bulkAnswer(account, since(query.get("last_synced__gte")),
                        Collections.<String, Map<Long, Long>>emptyMap(), System.currentTimeMillis()));
            case "POST /api/v3/device/":
                JsonObject posted = body.getAsJsonObject();
                posted.addProperty("id", nextId++);
                account.devices.put(device, posted);
                return new Reply(201, posted);
            case "PUT /api/v3/device/current/":
                JsonObject current = account.devices.computeIfAbsent(device, k -> new JsonObject());
                for (Map.Entry<String, JsonElement> field : body.getAsJsonObject().entrySet()) {
                    current.add(field.getKey(), field.getValue());
                }
                return new Reply(200, null);
            case "GET /api/v3/terminal/history/":
                return historyPage(account, query);
            case "POST /api/v3/terminal/history/bulk/":
                return postHistory(account, body.getAsJsonObject().getAsJsonArray("objects"));
            case "DELETE /api/v3/terminal/history/bulk/clear/":
                account.history.clear();
                return new Reply(200, null);
            case "GET /api/v3/trial/":
                return new Reply(200, trialStatus());
            case "GET /api/v3/subscription/":
                return new Reply(200, subscription());
            case "POST /api/v3/subscription/":
                return fieldError(402, "purchase_token", "The purchase is not paid.");
            case "GET /api/v3/account/profile/":
                JsonObject profile = new JsonObject();
                profile.addProperty("username", account.username);
                profile.addProperty("email_verified", account.emailVerified);
                profile.addProperty("two_factor_enabled", account.twoFactor);
                profile.addProperty("phone_number", account.phone);
                return new Reply(200, profile);
            case "POST /api/v3/username/change/":
                return changeUsername(account, body.getAsJsonObject());
            case "POST /api/v3/user/password/":
                return changePassword(account, body.getAsJsonObject());
            case "POST /api/v3/2fa/register/":
                String phone = string(body.getAsJsonObject(), "phone_number");
                if (phone == null || phone.isEmpty()) {
                    return fieldError(400, "phone_number", "This field is required.");
                }
                account.phone = phone;
                newCode(account);
                return new Reply(200, null);
            case "POST /api/v3/2fa/enable/":
                return switchTwoFactor(account, body.getAsJsonObject(), true);
            case "POST /api/v3/2fa/disable/":
                return switchTwoFactor(account, body.getAsJsonObject(), false);
            default:
                return detail(404, "Not found: " + route);
        }
    }

    /** Registration, also of the trial signup, which registers the account without a trial. */
    private Reply register(JsonObject user) {
        String username = string(user, "username");
        String password = string(user, "password");
        if (username == null || username.trim().isEmpty()) {
            return fieldError(400, "username", "This field is required.");
        }
        if (accounts.containsKey(username.toLowerCase(Locale.ROOT))) {
            return fieldError(400, "username", "An account with this e-mail already exists.");
        }
        if (password == null || password.isEmpty()) {
            return fieldError(400, "password", "This field is required.");
        }
        Account account = new Account();
        account.username = username;
        account.password = password;
        accounts.put(username.toLowerCase(Locale.ROOT), account);
        return new Reply(201, null);
    }

    private Reply login(JsonObject login) {
        String username = string(login, "username");
        Account account = username == null ? null : accounts.get(username.toLowerCase(Locale.ROOT));
        if (account == null || !account.password.equals(string(login, "password"))) {
            return fieldError(400, "non_field_errors", "Wrong e-mail or password.");
        }
        if (account.twoFactor) {
            Reply refused = checkCode(account, string(login, "authy_token"));
            if (refused != null) {
                return refused;
            }
        }
        return new Reply(200, newApiKey(account));
    }

    private JsonObject newApiKey(Account account) {
        String key = newKey();
        keys.put(key, account);
        JsonObject apiKey = new JsonObject();
        apiKey.addProperty("username", account.username);
        apiKey.addProperty("key", key);
        return apiKey;
    }

    private Reply resetPassword(JsonObject user) {
        String username = string(user, "username");
        if (username == null || !accounts.containsKey(username.toLowerCase(Locale.ROOT))) {
            return fieldError(400, "username", "No account with this e-mail.");
        }
        System.out.println("Password reset asked for " + username + " (no e-mail is sent).");
        return new Reply(201, null);
    }

    private Reply checkUsername(String username) {
        if (username == null || username.trim().isEmpty()) {
            return fieldError(400, "username", "This field is required.");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("username", username);
        answer.addProperty("is_available", !accounts.containsKey(username.toLowerCase(Locale.ROOT)));
        return new Reply(200, answer);
    }

    private Reply changeUsername(Account account, JsonObject change) {
        String username = string(change, "username");
        if (username == null || username.trim().isEmpty()) {
            return fieldError(400, "username", "This field is required.");
        }
        Account owner = accounts.get(username.toLowerCase(Locale.ROOT));
        if (owner != null && owner != account) {
            return fieldError(400, "username", "This username is already taken.");
        }
        if (account.twoFactor) {
            Reply refused = checkCode(account, string(change, "authy_token"));
            if (refused != null) {
                return refused;
            }
        }
        accounts.remove(account.username.toLowerCase(Locale.ROOT));
        account.username = username;
        account.emailVerified = false;
        accounts.put(username.toLowerCase(Locale.ROOT), account);
        return new Reply(200, null);
    }

    /** The account's keys handed out before stop working; the answer is a new one. */
    private Reply changePassword(Account account, JsonObject change) {
        if (!account.password.equals(string(change, "old_password"))) {
            return fieldError(400, "old_password", "Wrong password.");
        }
        String password = string(change, "new_password");
        if (password == null || password.isEmpty()) {
            return fieldError(400, "new_password", "This field is required.");
        }
        account.password = password;
        keys.values().removeIf(owner -> owner == account);
        return new Reply(200, newApiKey(account));
    }

    private Reply switchTwoFactor(Account account, JsonObject token, boolean on) {
        if (account.phone == null) {
            return fieldError(400, "phone_number", "Register a phone number first.");
        }
        Reply refused = checkCode(account, string(token, "authy_token"));
        if (refused != null) {
            return refused;
        }
        account.twoFactor = on;
        return new Reply(200, null);
    }

    /** Null when the token is the account's current code, which is then used up; else the 487 answer. */
    private Reply checkCode(Account account, String token) {
        if (token == null || token.isEmpty()) {
            JsonObject required = new JsonObject();
            required.addProperty("authy_code_required", true);
            return new Reply(487, required);
        }
        if (!token.equals(account.code)) {
            return fieldError(487, "authy_token", "Invalid code.");
        }
        newCode(account);
        return null;
    }

    private void newCode(Account account) {
        account.code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        System.out.println("Two-factor code for " + account.username + ": " + account.code);
    }

    /** Never a trial: inactive, with no start or end. */
    private JsonObject trialStatus() {
        JsonObject trial = new JsonObject();
        trial.addProperty("is_active", false);
        trial.addProperty("start", (String) null);
        trial.addProperty("end", (String) null);
        trial.addProperty("now", format(System.currentTimeMillis()));
        return trial;
    }

    /** Never a subscription or trial: valid_until null. */
    private JsonObject subscription() {
        JsonObject subscription = new JsonObject();
        subscription.addProperty("valid_until", (String) null);
        subscription.addProperty("is_trial", false);
        subscription.addProperty("is_cancelled", false);
        subscription.addProperty("now", format(System.currentTimeMillis()));
        return subscription;
    }

    /**
     * Stores a bulk: every array member is a set of rows (null ones are skipped, as the app's Gson
     * writes nulls), delete_sets maps set names to the server ids deleted. The whole bulk is
     * checked before anything is stored, so a bad one changes nothing.
     */
    private Reply postBulk(Account account, JsonObject bulk) throws ParseException {
        long since = since(string(bulk, "last_synced"));
        JsonElement deleteSets = bulk.get("delete_sets");
        JsonObject deletes = deleteSets == null || deleteSets.isJsonNull() ? new JsonObject() : deleteSets.getAsJsonObject();
        for (Map.Entry<String, JsonElement> set : deletes.entrySet()) {
            for (JsonElement id : set.getValue().getAsJsonArray()) {
                id.getAsLong();
            }
        }
        List<Posted> posted = new ArrayList<>();
        Map<String, Map<Long, Long>> localIds = new HashMap<>();
        for (Map.Entry<String, JsonElement> set : bulk.entrySet()) {
            if (set.getKey().equals("last_synced") || set.getKey().equals("delete_sets") || set.getValue().isJsonNull()) {
                continue;
            }
            if (!set.getValue().isJsonArray()) {
                return detail(400, set.getKey() + " is not a list of rows.");
            }
            for (JsonElement element : set.getValue().getAsJsonArray()) {
                if (!element.isJsonObject()) {
                    return detail(400, set.getKey() + " holds a row that is not an object.");
                }
                Posted row = new Posted();
                row.set = set.getKey();
                row.row = element.getAsJsonObject().deepCopy();
                JsonElement localId = row.row.remove("local_id");
                row.localId = localId == null || localId.isJsonNull() ? null : localId.getAsLong();
                JsonElement id = row.row.get("id");
                row.isNew = id == null || id.isJsonNull() || id.getAsLong() == 0;
                row.row.addProperty("id", row.isNew ? nextId++ : id.getAsLong());
                if (row.localId != null) {
                    localIds.computeIfAbsent(row.set, k -> new HashMap<>()).put(row.localId, row.row.get("id").getAsLong());
                }
                posted.add(row);
            }
        }
        // A field {"set": NAME, "local_id": N} points at a new row of the same bulk: it becomes that row's id.
        for (Posted row : posted) {
            for (Map.Entry<String, JsonElement> field : row.row.entrySet()) {
                JsonElement value = field.getValue();
                if (value.isJsonObject() && value.getAsJsonObject().has("set") && value.getAsJsonObject().has("local_id")) {
                    String set = value.getAsJsonObject().get("set").getAsString();
                    long localId = value.getAsJsonObject().get("local_id").getAsLong();
                    Long id = localIds.getOrDefault(set, Collections.<Long, Long>emptyMap()).get(localId);
                    if (id == null) {
                        return detail(400, row.set + " refers to local_id " + localId + " of " + set
                                + ", which is not in this bulk.");
                    }
                    field.setValue(new JsonPrimitive(id));
                }
            }
        }
        long now = System.currentTimeMillis();
        Map<String, Map<Long, Long>> echo = new HashMap<>();
        for (Posted row : posted) {
            Map<Long, JsonObject> rows = account.sets.computeIfAbsent(row.set, k -> new TreeMap<>());
            long id = row.row.get("id").getAsLong();
            if (!row.isNew && !rows.containsKey(id)) {
                // Changed here but gone from the server: the answer lists it as deleted.
                account.deleted.computeIfAbsent(row.set, k -> new TreeMap<>()).put(id, now);
                continue;
            }
            row.row.addProperty("updated_at", format(now));
            rows.put(id, row.row);
            if (row.localId != null) {
                echo.computeIfAbsent(row.set, k -> new HashMap<>()).put(id, row.localId);
            }
        }
        for (Map.Entry<String, JsonElement> set : deletes.entrySet()) {
            Map<Long, JsonObject> rows = account.sets.computeIfAbsent(set.getKey(), k -> new TreeMap<>());
            for (JsonElement id : set.getValue().getAsJsonArray()) {
                if (rows.remove(id.getAsLong()) != null) {
                    account.deleted.computeIfAbsent(set.getKey(), k -> new TreeMap<>()).put(id.getAsLong(), now);
                }
            }
        }
        return new Reply(200, bulkAnswer(account, since, echo, now));
    }

    /**
     * Every set with the rows changed since the given time (all rows for 0), rows of the posted
     * bulk with their local_id, deleted_sets with the ids deleted since then, and the server time.
     */
    private JsonObject bulkAnswer(Account account, long since, Map<String, Map<Long, Long>> echo, long now)
            throws ParseException {
        JsonObject answer = new JsonObject();
        for (Map.Entry<String, Map<Long, JsonObject>> set : account.sets.entrySet()) {
            JsonArray rows = new JsonArray();
            for (JsonObject row : set.getValue().values()) {
                if (parseTime(row.get("updated_at").getAsString()) >= since) {
                    JsonObject copy = row.deepCopy();
                    Long localId = echo.getOrDefault(set.getKey(), Collections.<Long, Long>emptyMap())
                            .get(row.get("id").getAsLong());
                    if (localId != null) {
                        copy.addProperty("local_id", localId);
                    }
                    rows.add(copy);
                }
            }
            answer.add(set.getKey(), rows);
        }
        JsonObject deleted = new JsonObject();
        for (Map.Entry<String, Map<Long, Long>> set : account.deleted.entrySet()) {
            JsonArray ids = new JsonArray();
            for (Map.Entry<Long, Long> id : set.getValue().entrySet()) {
                if (id.getValue() >= since) {
                    ids.add(id.getKey());
                }
            }
            deleted.add(set.getKey(), ids);
        }
        answer.add("deleted_sets", deleted);
        answer.addProperty("now", format(now));
        return answer;
    }

    /** Stores every row as a new history entry with its own id; the answer echoes local_id. */
    private Reply postHistory(Account account, JsonArray objects) {
        for (JsonElement element : objects) {
            element.getAsJsonObject();
        }
        JsonArray stored = new JsonArray();
        for (JsonElement element : objects) {
            JsonObject row = element.getAsJsonObject().deepCopy();
            JsonElement localId = row.remove("local_id");
            row.addProperty("id", nextId++);
            account.history.add(row);
            JsonObject copy = row.deepCopy();
            if (localId != null) {
                copy.add("local_id", localId);
            }
            stored.add(copy);
        }
        JsonObject answer = new JsonObject();
        answer.add("objects", stored);
        return new Reply(200, answer);
    }

    /** The history in the order it was posted, from offset, at most limit entries. */
    private Reply historyPage(Account account, Map<String, String> query) {
        int size = account.history.size();
        int offset = Math.min(size, query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0);
        int end = query.containsKey("limit") ? Math.min(size, offset + Integer.parseInt(query.get("limit"))) : size;
        JsonArray objects = new JsonArray();
        for (JsonObject row : account.history.subList(offset, end)) {
            objects.add(row.deepCopy());
        }
        JsonObject page = new JsonObject();
        page.addProperty("count", size);
        page.add("objects", objects);
        return new Reply(200, page);
    }

    /** The key of an "ApiKey username:key" or "Token key" header value. */
    private static String apiKey(String authorization) {
        if (authorization == null) {
            return null;
        }
        if (authorization.startsWith("ApiKey ")) {
            return authorization.substring(authorization.lastIndexOf(':') + 1);
        }
        return authorization.startsWith("Token ") ? authorization.substring("Token ".length()) : null;
    }

    private String newKey() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        for (byte b : bytes) {
            key.append(String.format("%02x", b & 0xff));
        }
        return key.toString();
    }

    private static Reply detail(int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("detail", message);
        return new Reply(code, body);
    }

    private static Reply fieldError(int code, String field, String message) {
        JsonArray messages = new JsonArray();
        messages.add(message);
        JsonObject body = new JsonObject();
        body.add(field, messages);
        return new Reply(code, body);
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static long since(String time) throws ParseException {
        return time == null || time.isEmpty() ? 0 : parseTime(time);
    }

    /** Server times: ISO 8601 in UTC with milliseconds and no zone, e.g. 2024-05-01T12:00:00.250. */
    private static String format(long millis) {
        return utc("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date(millis));
    }

    /** Reads the server's form, also without milliseconds, with a space for the T or a trailing Z. */
    private static long parseTime(String time) throws ParseException {
        String text = time.replace(' ', 'T');
        if (text.endsWith("Z")) {
            text = text.substring(0, text.length() - 1);
        }
        long millis = 0;
        int dot = text.indexOf('.');
        if (dot >= 0) {
            millis = Long.parseLong((text.substring(dot + 1) + "000").substring(0, 3));
            text = text.substring(0, dot);
        }
        return utc("yyyy-MM-dd'T'HH:mm:ss").parse(text).getTime() + millis;
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
