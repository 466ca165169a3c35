// Stands in for Google's Maps web services (Directions and Static Maps), which the app reaches through its google.maps.url setting; served by the backend stand-in under /maps/api/.
package com.talsanex.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.utils.PolylineUtils;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * GET /maps/api/directions/json?origin=lat,lng&destination=lat,lng: one route, computed from the two
 * points: it runs north or south from the origin to the destination's latitude, then east or west to
 * the destination, one step per segment, each step's points in Google's encoded-polyline format.
 * A missing point gets status INVALID_REQUEST, one that is not "lat,lng" NOT_FOUND.
 * <p>
 * GET /maps/api/staticmap?size=WxH&scale=S: a map renderer, so a plain PNG of (W x S) by (H x S)
 * pixels; a missing or bad size is answered with 400.
 */
final class GoogleMapsStandIn {

    private static final int POLYLINE_PRECISION = 5;
    private static final Color LAND = new Color(0xE8, 0xE4, 0xD8);

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        int status = 200;
        String type;
        byte[] answer;
        try {
            Map<String, String> query = BackendServer.parseForm(exchange.getRequestURI().getRawQuery());
            if (path.equals("/maps/api/directions/json")) {
                type = "application/json; charset=utf-8";
                answer = directions(query.get("origin"), query.get("destination")).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/maps/api/staticmap")) {
                type = "image/png";
                answer = staticMap(query.get("size"), query.getOrDefault("scale", "1"));
            } else {
                status = 404;
                type = "text/plain; charset=utf-8";
                answer = "Not found.".getBytes(StandardCharsets.UTF_8);
            }
        } catch (IllegalArgumentException | BackendServer.Failure e) {
            status = 400;
            type = "text/plain; charset=utf-8";
            answer = ("The request is not valid: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        System.out.println("[maps] GET " + path + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
        exchange.close();
    }

    private static JsonObject directions(String origin, String destination) {
        JsonObject answer = new JsonObject();
        JsonArray routes = new JsonArray();
        answer.add("routes", routes);
        if (origin == null || destination == null) {
            answer.addProperty("status", "INVALID_REQUEST");
            answer.addProperty("error_message", "Both origin and destination are needed.");
            return answer;
        }
        Point from = point(origin);
        Point to = point(destination);
        if (from == null || to == null) {
            answer.addProperty("status", "NOT_FOUND");
            return answer;
        }
        Point corner = Point.fromLngLat(from.longitude(), to.latitude());
        JsonArray steps = new JsonArray();
        steps.add(step(from, corner));
        steps.add(step(corner, to));
        JsonObject leg = new JsonObject();
        leg.add("steps", steps);
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject route = new JsonObject();
        route.add("legs", legs);
        routes.add(route);
        answer.addProperty("status", "OK");
        return answer;
    }

    private static JsonObject step(Point start, Point end) {
        JsonObject polyline = new JsonObject();
        polyline.addProperty("points", PolylineUtils.encode(Arrays.asList(start, end), POLYLINE_PRECISION));
        JsonObject step = new JsonObject();
        step.add("polyline", polyline);
        return step;
    }

    /** "lat,lng" as a point, or null when it is not two numbers. */
    private static Point point(String latLng) {
        String[] parts = latLng.split(",");
        try {
            return parts.length == 2 ? Point.fromLngLat(Double.parseDouble(parts[1]), Double.parseDouble(parts[0])) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static byte[] staticMap(String size, String scale) throws IOException {
        String[] wh = size == null ? new String[0] : size.split("x");
        if (wh.length != 2) throw new IllegalArgumentException("size must be WIDTHxHEIGHT");
        int factor = Integer.parseInt(scale);
        int width = Integer.parseInt(wh[0]) * factor;
        int height = Integer.parseInt(wh[1]) * factor;
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("size and scale must be positive");
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(LAND);
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
