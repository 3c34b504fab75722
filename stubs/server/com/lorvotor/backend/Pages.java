/*
 * Part of the backend stand-in (see Backend): server-built pages (StyleFormData) with paging.
 */
package com.lorvotor.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A page is a list of forms ({ID, Name, GroupIndex, ...}, list forms with Rows). answer() turns it
 * into the Output the app reads as StyleFormData: {NextUpdateTimeSpan, Form:{ID, Name, Caption,
 * Items}}, paging each list form by PageIndex/PageSize (1-based; the form's own page size when the
 * request gives none). A list form with more rows gets NextHref = xaction:byte(URL of the same
 * call with &part=N), to which the app appends &PageIndex=&PageSize=&Tag=; such a request is
 * answered with that one form only.
 */
public final class Pages {

    /** Parameters that are not carried into a NextHref. */
    private static final Set<String> NOT_CARRIED = new HashSet<String>(Arrays.asList(
            "actionid", "part", "pageindex", "pagesize", "tag", "sessionid", "mobilekey", "sign",
            "ver", "mt", "imei"));

    private Pages() {
    }

    public static final class Page {
        final String id;
        final String name;
        final String caption;
        int nextUpdateTimeSpan = 300;
        final List<Part> parts = new ArrayList<Part>();

        public Page(String id, String name, String caption) {
            this.id = id;
            this.name = name;
            this.caption = caption;
        }

        /** Seconds the app may serve the page from its cache; 0 = always fetch. */
        public Page nextUpdate(int seconds) {
            nextUpdateTimeSpan = seconds;
            return this;
        }

        /** Adds a form with the given form ID (1..20, see the app's NdDataConst.FormStyle). */
        public Part form(int formId, String name) {
            Part part = new Part(formId, name);
            parts.add(part);
            return part;
        }
    }

    public static final class Part {
        final JsonObject form = new JsonObject();
        List<JsonObject> rows;
        int pageSize = 10;

        Part(int formId, String name) {
            form.addProperty("ID", formId);
            form.addProperty("Name", name);
            form.addProperty("GroupIndex", "0");
        }

        public Part set(String key, String value) {
            form.addProperty(key, value);
            return this;
        }

        public Part set(String key, Number value) {
            form.addProperty(key, value);
            return this;
        }

        public Part set(String key, JsonElement value) {
            form.add(key, value);
            return this;
        }

        /** The form's rows, shown pageSize at a time. */
        public Part rows(List<JsonObject> rows, int pageSize) {
            this.rows = rows;
            this.pageSize = pageSize;
            return this;
        }
    }

    /** The Output for a request of a page built for the given actionid. */
    public static JsonObject answer(Request request, int actionId, Page page) {
        int only = request.intParam("part", -1);
        int pageIndex = Math.max(1, request.intParam("PageIndex", 1));
        JsonArray items = new JsonArray();
        for (int i = 0; i < page.parts.size(); i++) {
            if (only >= 0 && i != only) {
                continue;
            }
            Part part = page.parts.get(i);
            JsonObject form = part.form.deepCopy();
            if (part.rows != null) {
                int size = request.intParam("PageSize", part.pageSize);
                if (size <= 0) {
                    size = part.pageSize;
                }
                int from = Math.min(part.rows.size(), (pageIndex - 1) * size);
                int to = Math.min(part.rows.size(), from + size);
                JsonArray rows = new JsonArray();
                for (JsonObject row : part.rows.subList(from, to)) {
                    rows.add(row);
                }
                form.add("Rows", rows);
                form.addProperty("RecordCount", part.rows.size());
                if (to < part.rows.size()) {
                    form.addProperty("NextHref", "xaction:byte(" + nextUrl(request, actionId, i) + ")");
                }
            }
            items.add(form);
        }
        JsonObject entity = new JsonObject();
        entity.addProperty("ID", page.id);
        entity.addProperty("Name", page.name);
        entity.addProperty("Caption", page.caption);
        entity.add("Items", items);
        JsonObject output = new JsonObject();
        output.addProperty("NextUpdateTimeSpan", page.nextUpdateTimeSpan);
        output.add("Form", entity);
        return output;
    }

    private static String nextUrl(Request request, int actionId, int part) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> p : request.params().entrySet()) {
            if (!NOT_CARRIED.contains(p.getKey().toLowerCase(Locale.ROOT))) {
                query.append(p.getKey()).append('=').append(encode(p.getValue())).append('&');
            }
        }
        query.append("part=").append(part);
        return request.backend().apiUrl(actionId, query.toString());
    }

    private static String encode(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
