package stubserver;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in (part of the server replacement): the Baidu reverse geocoder,
 * GET /geocoder/v2/?ak=..&output=json&location=lat,lng on api.map.baidu.com. It names the place of
 * stubs/server/places.txt nearest to the point; a point farther than {@link #RADIUS_KM} from every
 * place gets empty address fields (as the sea or an unlisted country would).
 */
public final class PlacesApi {

    static final double RADIUS_KM = 300;
    private static List<String[]> places;

    private PlacesApi() {
    }

    public static void register() {
        ReplacementServer.path("/geocoder/v2", PlacesApi::geocode);
    }

    static void geocode(HttpExchange ex) throws IOException {
        // The ak key is never checked here, unlike Baidu's geocoder, which refuses a request that
        // carries no valid key.
        Map<String, String> q = ReplacementServer.query(ex.getRequestURI().getRawQuery());
        JSONObject out = new JSONObject(new LinkedHashMap<>());
        double lat;
        double lng;
        try {
            String[] ll = q.get("location").split(",");
            lat = Double.parseDouble(ll[0].trim());
            lng = Double.parseDouble(ll[1].trim());
        } catch (RuntimeException e) {
            out.put("status", 2);
            out.put("message", "Parameter Invalid");
            ReplacementServer.sendJson(ex, out);
            return;
        }
        String[] best = null;
        double bestKm = Double.MAX_VALUE;
        for (String[] p : places()) {
            double km = distanceKm(lat, lng, Double.parseDouble(p[4]), Double.parseDouble(p[5]));
            if (km < bestKm) {
                bestKm = km;
                best = p;
            }
        }
        if (bestKm > RADIUS_KM) {
            best = new String[] {"", "", "", ""};
        }
        // Only these four address fields are filled in, while Baidu's reply also carries the
        // street, a formatted address and the point's location.
        JSONObject component = new JSONObject(new LinkedHashMap<>());
        component.put("country", best[0]);
        component.put("province", best[1]);
        component.put("city", best[2]);
        component.put("district", best[3]);
        JSONObject result = new JSONObject();
        result.put("addressComponent", component);
        out.put("status", 0);
        out.put("result", result);
        ReplacementServer.sendJson(ex, out);
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static synchronized List<String[]> places() throws IOException {
        if (places == null) {
            Path file = Paths.get(System.getProperty("user.dir"), "stubs", "server", "places.txt");
            List<String[]> list = new ArrayList<>();
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    list.add(line.split("\t"));
                }
            }
            places = list;
        }
        return places;
    }
}
