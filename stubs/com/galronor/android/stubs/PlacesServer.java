/*
 * STAND-IN for the places web service that cards.Autocomplete asks for address suggestions and a
 * chosen place's parts. It is not that service: a small JDK HttpServer on localhost, started by the
 * tests and the start, with Autocomplete.SERVER_URL pointed at url(). It knows the addresses in
 * places.csv beside this file. /autocomplete/json?input=... lists the places whose description
 * ("street, city, country") holds the typed text, ignoring case and accents; /details/json?placeid=...
 * gives that place's address components and adr_address, and an unknown id an answer without a
 * result. The key is not checked.
 */
package com.galronor.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PlacesServer {

    // Columns of places.csv.
    private static final int STREET = 0, NUMBER = 1, ROUTE = 2, CITY = 3, STATE = 4, STATE_CODE = 5,
            ZIP = 6, COUNTRY = 7, COUNTRY_CODE = 8;

    private final HttpServer mServer;
    private final List<String[]> mPlaces = new ArrayList<String[]>();

    private PlacesServer(HttpServer server) throws IOException {
        mServer = server;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                PlacesServer.class.getResourceAsStream("places.csv"), StandardCharsets.UTF_8))) {
            String line;
            boolean header = true;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (!header) mPlaces.add(line.split(",", -1));
                header = false;
            }
        }
    }

    /** Starts the service on the given port of the loopback address, 0 for any free one. */
    public static PlacesServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        PlacesServer places = new PlacesServer(server);
        server.createContext("/autocomplete/json", places::list);
        server.createContext("/details/json", places::details);
        server.start();
        return places;
    }

    /** The base address, for Autocomplete.SERVER_URL. */
    public String url() {
        return "http://localhost:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private static String id(int index) {
        return "place-" + (index + 1);
    }

    private static String description(String[] p) {
        return p[STREET] + ", " + p[CITY] + ", " + p[COUNTRY];
    }

    private static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private void list(HttpExchange exchange) throws IOException {
        String input = query(exchange).get("input");
        StringBuilder json = new StringBuilder("{\"predictions\":[");
        int count = 0;
        if (input != null && !input.trim().isEmpty()) {
            String typed = fold(input.trim());
            for (int i = 0; i < mPlaces.size(); i++) {
                String[] p = mPlaces.get(i);
                if (!fold(description(p)).contains(typed)) continue;
                if (count++ > 0) json.append(',');
                json.append("{\"description\":").append(quote(description(p)))
                    .append(",\"place_id\":").append(quote(id(i))).append('}');
            }
        }
        json.append("],\"status\":\"").append(count > 0 ? "OK" : "ZERO_RESULTS").append("\"}");
        answer(exchange, json);
    }

    private void details(HttpExchange exchange) throws IOException {
        String placeid = query(exchange).get("placeid");
        String[] p = null;
        for (int i = 0; i < mPlaces.size(); i++) {
            if (id(i).equals(placeid)) p = mPlaces.get(i);
        }
        StringBuilder json = new StringBuilder("{");
        if (p == null) {
            json.append("\"status\":\"NOT_FOUND\"}");
        } else {
            json.append("\"result\":{\"address_components\":[");
            component(json, p[NUMBER], p[NUMBER], "street_number").append(',');
            component(json, p[ROUTE], p[ROUTE], "route").append(',');
            component(json, p[CITY], p[CITY], "locality").append(',');
            component(json, p[STATE], p[STATE_CODE], "administrative_area_level_1").append(',');
            component(json, p[COUNTRY], p[COUNTRY_CODE], "country").append(',');
            component(json, p[ZIP], p[ZIP], "postal_code");
            String adr = "<span class=\"street-address\">" + p[STREET] + "</span>, <span class=\"locality\">"
                    + p[CITY] + "</span>, <span class=\"region\">" + p[STATE_CODE] + "</span> <span class=\"postal-code\">"
                    + p[ZIP] + "</span>, <span class=\"country-name\">" + p[COUNTRY] + "</span>";
            json.append("],\"adr_address\":").append(quote(adr)).append("},\"status\":\"OK\"}");
        }
        answer(exchange, json);
    }

    private static StringBuilder component(StringBuilder json, String longName, String shortName, String type) {
        return json.append("{\"long_name\":").append(quote(longName)).append(",\"short_name\":")
                .append(quote(shortName)).append(",\"types\":[\"").append(type).append("\"]}");
    }

    /** A JSON string; all that is not printable ASCII is escaped, so the reader's charset does not matter. */
    private static String quote(String s) {
        StringBuilder q = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') q.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) q.append(String.format("\\u%04x", (int) c));
            else q.append(c);
        }
        return q.append('"').toString();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        return query == null ? new HashMap<String, String>() : PushBackend.parse(query);
    }

    private static void answer(HttpExchange exchange, CharSequence json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
