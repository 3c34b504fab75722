/*
 * Part of the backend stand-in (see Backend): the data it answers from.
 */
package com.lorvotor.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The data set (tables of JSON rows loaded from SeedData, changed by the actions) plus what the
 * server keeps at run time: sessions, SMS codes and uploaded files. Rows are Gson JsonObjects;
 * a field name is the one the app reads where there is one. Methods are thread-safe; actions run
 * one at a time (Backend.call), so an action may change the rows it reads.
 */
public final class Store {

    private final JsonObject seed;
    private final Map<String, List<JsonObject>> tables = new HashMap<String, List<JsonObject>>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final Map<String, byte[]> objects = new HashMap<String, byte[]>();
    private final SecureRandom random = new SecureRandom();

    public Store(String seedJson) {
        seed = JsonParser.parseString(seedJson).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : seed.entrySet()) {
            if (entry.getValue().isJsonArray()) {
                List<JsonObject> rows = new ArrayList<JsonObject>();
                for (JsonElement e : entry.getValue().getAsJsonArray()) {
                    rows.add(e.getAsJsonObject());
                }
                tables.put(entry.getKey(), rows);
            }
        }
    }

    /** A top-level object of the seed (e.g. "zone", "update"), as a copy. */
    public synchronized JsonObject object(String name) {
        JsonElement e = seed.get(name);
        return e != null && e.isJsonObject() ? e.getAsJsonObject().deepCopy() : new JsonObject();
    }

    /** The rows of a table (live; an empty new table if it did not exist). */
    public synchronized List<JsonObject> table(String name) {
        List<JsonObject> rows = tables.get(name);
        if (rows == null) {
            rows = Collections.synchronizedList(new ArrayList<JsonObject>());
            tables.put(name, rows);
        }
        return rows;
    }

    /** The first row whose field equals value (compared as text), or null. */
    public synchronized JsonObject find(String table, String field, String value) {
        if (value == null) {
            return null;
        }
        for (JsonObject row : table(table)) {
            if (value.equals(text(row, field))) {
                return row;
            }
        }
        return null;
    }

    /** Every row whose field equals value (compared as text). */
    public synchronized List<JsonObject> select(String table, String field, String value) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject row : table(table)) {
            if (value != null && value.equals(text(row, field))) {
                found.add(row);
            }
        }
        return found;
    }

    /** One more than the largest numeric value of field in the table (at least 1). */
    public synchronized int nextId(String table, String field) {
        int max = 0;
        for (JsonObject row : table(table)) {
            try {
                max = Math.max(max, Integer.parseInt(text(row, field)));
            } catch (NumberFormatException ignore) {
            }
        }
        return max + 1;
    }

    public static String text(JsonObject row, String field) {
        JsonElement e = row == null ? null : row.get(field);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** A stored amount as money (two places); a missing or unreadable one counts as 0.00. */
    static BigDecimal money(String text) {
        try {
            return new BigDecimal(text.trim()).setScale(2, RoundingMode.HALF_UP);
        } catch (Exception e) {
            return BigDecimal.ZERO.setScale(2);
        }
    }

    /** Epoch milliseconds of a stored time: milliseconds already, or "yyyy-MM-dd HH:mm". */
    static long millis(String time) {
        try {
            return Long.parseLong(time);
        } catch (NumberFormatException notMillis) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).parse(time).getTime();
            } catch (Exception e) {
                return 0;
            }
        }
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static int integer(JsonObject row, String field) {
        try {
            return Integer.parseInt(text(row, field));
        } catch (Exception e) {
            return 0;
        }
    }

    // ------ users and sessions ------ //

    public synchronized JsonObject user(String uid) {
        return find("users", "UID", uid);
    }

    /** A user by login name: UserName or MobilePhone, without regard to case. */
    public synchronized JsonObject userByLogin(String login) {
        if (login == null || login.isEmpty()) {
            return null;
        }
        for (JsonObject u : table("users")) {
            if (login.equalsIgnoreCase(text(u, "UserName")) || login.equals(text(u, "MobilePhone"))) {
                return u;
            }
        }
        return null;
    }

    public synchronized String newSession(String uid) {
        String id = token(16);
        sessions.put(id, uid);
        return id;
    }

    public synchronized void endSession(String sessionId) {
        if (sessionId != null) {
            sessions.remove(sessionId);
        }
    }

    public synchronized JsonObject sessionUser(String sessionId) {
        String uid = sessionId == null ? null : sessions.get(sessionId);
        return uid == null ? null : user(uid);
    }

    public synchronized String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    // ------ SMS codes ------ //

    /** Makes and keeps a new 4-digit code (the app's code fields take 4) for the phone; it is printed to the log. */
    public synchronized String newSmsCode(String phone) {
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(phone, code);
        Backend.log("SMS code for " + phone + ": " + code);
        return code;
    }

    /** The phone's current code, as the phone that received the text message reads it; null if none. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** True if code is the phone's current code; a code that matches is used up. */
    public synchronized boolean useSmsCode(String phone, String code) {
        if (phone == null || code == null || !code.equals(smsCodes.get(phone))) {
            return false;
        }
        smsCodes.remove(phone);
        return true;
    }

    // ------ uploaded files ------ //

    public synchronized void putObject(String key, byte[] data) {
        objects.put(key, data);
    }

    public synchronized byte[] getObject(String key) {
        return objects.get(key);
    }

    // ------ kept between runs ------ //

    /** What a server keeps when it is stopped (save) and finds again when it starts (load). */
    private static final class Kept {
        Map<String, List<JsonObject>> tables;
        Map<String, String> sessions;
        Map<String, String> smsCodes;
        Map<String, byte[]> objects;
    }

    /** Writes the tables, sessions, SMS codes and uploaded files to file as JSON. */
    public synchronized void save(File file) throws IOException {
        Kept kept = new Kept();
        kept.tables = tables;
        kept.sessions = sessions;
        kept.smsCodes = smsCodes;
        kept.objects = objects;
        Files.writeString(file.toPath(), new Gson().toJson(kept));
    }

    /** Puts back what save wrote, in place of the seed's tables (the seed's settings stay). */
    public synchronized void load(File file) throws IOException {
        Kept kept = new Gson().fromJson(Files.readString(file.toPath()), Kept.class);
        tables.clear();
        tables.putAll(kept.tables);
        sessions.putAll(kept.sessions);
        smsCodes.putAll(kept.smsCodes);
        objects.putAll(kept.objects);
    }

    static JsonArray array(List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        for (JsonObject r : rows) {
            a.add(r);
        }
        return a;
    }
}
