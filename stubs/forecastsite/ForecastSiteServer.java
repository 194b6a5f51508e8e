// Stand-in for the forecast site's server, which can't be reached here: a small HTTP server that
// answers the widgets' five queries (forecast, town, station reading, radar, sunrise/sunset) for
// the place in places.json nearest to the queried "lon lat", and serves the radar images that its
// answer names. The app keeps naming the site's host; start() points the JVM's standard HTTP
// proxy properties at this server.
package forecastsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForecastSiteServer
{
    private static final String SITE = "http://m.forecastsite.example";
    private static final String PLACES_FILE = "stubs/forecastsite/places.json";
    /** A radar image is this many pixels square and covers RADAR_DEGREES of longitude and latitude. */
    public static final int RADAR_PIXELS = 256;
    private static final double RADAR_DEGREES = 4;
    private static final int RADAR_FRAMES = 3;
    private static final Pattern RADAR_IMAGE = Pattern.compile("/radar/(\\d+)/(bg|\\d+)\\.png");
    private static final DateTimeFormatter UTC_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    /** The path and query of every request served, oldest first. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final JSONArray itsPlaces;
    private final HttpServer itsServer;

    private ForecastSiteServer(JSONArray places) throws IOException
    {
        itsPlaces = places;
        itsServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        itsServer.createContext("/", this::handle);
        itsServer.start();
    }

    /** Starts the server on a free local port and routes the JVM's plain HTTP through it. */
    public static ForecastSiteServer start() throws IOException, JSONException
    {
        String places = new String(Files.readAllBytes(Paths.get(PLACES_FILE)), StandardCharsets.UTF_8);
        ForecastSiteServer server = new ForecastSiteServer(new JSONArray(places));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.itsServer.getAddress().getPort()));
        return server;
    }

    /** Stops answering; the proxy properties stay, so the app's queries then fail to connect. */
    public void stop()
    {
        itsServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        requests.add(query == null ? path : path + "?" + query);
        try
        {
            Matcher image = RADAR_IMAGE.matcher(path);
            if (image.matches())
            {
                reply(exchange, 200, "image/png", radarImage(Integer.parseInt(image.group(1)), image.group(2)));
                return;
            }
            double[] lonLat = readLonLat(query);
            if (!path.startsWith("/widget/") || lonLat == null)
            {
                reply(exchange, 400, "application/json", bytes(new JSONObject().put("status", "error")));
                return;
            }
            int placeIndex = nearest(lonLat[0], lonLat[1]);
            JSONObject place = itsPlaces.getJSONObject(placeIndex);
            Object data;
            switch (path.substring("/widget/".length()))
            {
                case "forecast": data = place.getJSONArray("days"); break;
                case "town": data = new JSONArray().put(new JSONObject().put("name", place.getString("name"))); break;
                case "aws": data = new JSONArray().put(place.getJSONObject("aws")); break;
                case "radar": data = radar(placeIndex, place, lonLat[0], lonLat[1]); break;
                case "ephem": data = sunTimes(lonLat[0], lonLat[1]); break;
                default:
                    reply(exchange, 404, "application/json", bytes(new JSONObject().put("status", "error")));
                    return;
            }
            reply(exchange, 200, "application/json", bytes(new JSONObject().put("status", "ok").put("data", data)));
        }
        catch (JSONException | RuntimeException e)
        {
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Reads "ll=lon lat"; null when it is missing, not two numbers, or off the globe. */
    private static double[] readLonLat(String query)
    {
        if (query == null || !query.startsWith("ll="))
            return null;
        String[] parts = query.substring(3).trim().split("\\s+");
        try
        {
            double lon = Double.parseDouble(parts[0]);
            double lat = Double.parseDouble(parts[1]);
            return Math.abs(lon) <= 180 && Math.abs(lat) <= 90 ? new double[] {lon, lat} : null;
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    private int nearest(double lon, double lat) throws JSONException
    {
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < itsPlaces.length(); i++)
        {
            JSONObject place = itsPlaces.getJSONObject(i);
            double dx = (place.getDouble("lon") - lon) * Math.cos(Math.toRadians(lat));
            double dy = place.getDouble("lat") - lat;
            double distance = dx * dx + dy * dy;
            if (distance < bestDistance)
            {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    /** The place's radar covers RADAR_DEGREES around it; "pix" is where lon/lat falls in it. */
    private static JSONObject radar(int placeIndex, JSONObject place, double lon, double lat) throws JSONException
    {
        String base = SITE + "/radar/" + placeIndex + "/";
        JSONArray frames = new JSONArray();
        for (int n = 1; n <= RADAR_FRAMES; n++)
            frames.put(base + n + ".png");
        double scale = RADAR_PIXELS / RADAR_DEGREES;
        long x = Math.round((lon - place.getDouble("lon") + RADAR_DEGREES / 2) * scale);
        long y = Math.round((place.getDouble("lat") - lat + RADAR_DEGREES / 2) * scale);
        return new JSONObject().put("bg", base + "bg.png").put("images", frames)
            .put("pix", new JSONArray().put(x).put(y));
    }

    /** A plain map colour for the background; for a frame, a rain patch that moves east frame by frame. */
    private static byte[] radarImage(int placeIndex, String which) throws IOException
    {
        BufferedImage image = new BufferedImage(RADAR_PIXELS, RADAR_PIXELS, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        if (which.equals("bg"))
        {
            g.setColor(new Color(0xd8, 0xe8 - 24 * placeIndex, 0xc0));
            g.fillRect(0, 0, RADAR_PIXELS, RADAR_PIXELS);
        }
        else
        {
            g.setColor(new Color(0x30, 0x80, 0xff, 0xc0));
            g.fillOval(40 * Integer.parseInt(which), 90, 80, 60);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Today's sunrise and sunset at lon/lat in UTC; null where the sun neither rises nor sets. */
    private static JSONObject sunTimes(double lon, double lat) throws JSONException
    {
        LocalDate today = ZonedDateTime.now(ZoneOffset.UTC).plusMinutes(Math.round(lon * 4)).toLocalDate();
        return new JSONObject().put("sunrise-utc", sunEvent(today, lon, lat, true))
            .put("sunset-utc", sunEvent(today, lon, lat, false));
    }

    // The sunrise equation of the Nautical Almanac Office's "Almanac for Computers" (1990), in degrees.
    private static Object sunEvent(LocalDate date, double lon, double lat, boolean rise)
    {
        double lonHours = lon / 15;
        double t = date.getDayOfYear() + ((rise ? 6 : 18) - lonHours) / 24;
        double meanAnomaly = 0.9856 * t - 3.289;
        double trueLon = degrees(meanAnomaly + 1.916 * sin(meanAnomaly) + 0.020 * sin(2 * meanAnomaly) + 282.634);
        double rightAscension = degrees(Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(trueLon)))));
        rightAscension += Math.floor(trueLon / 90) * 90 - Math.floor(rightAscension / 90) * 90;
        double sinDec = 0.39782 * sin(trueLon);
        double cosDec = Math.cos(Math.asin(sinDec));
        double cosHour = (Math.cos(Math.toRadians(90.833)) - sinDec * sin(lat)) / (cosDec * Math.cos(Math.toRadians(lat)));
        if (cosHour > 1 || cosHour < -1)
            return JSONObject.NULL;
        double hourAngle = Math.toDegrees(Math.acos(cosHour));
        double localHours = ((rise ? 360 - hourAngle : hourAngle) + rightAscension) / 15 - 0.06571 * t - 6.622;
        localHours = ((localHours % 24) + 24) % 24;
        long millis = Math.round((localHours - lonHours) * 3600 * 1000);
        return date.atStartOfDay(ZoneOffset.UTC).plusNanos(millis * 1000000).format(UTC_TIME);
    }

    private static double sin(double degrees)
    {
        return Math.sin(Math.toRadians(degrees));
    }

    private static double degrees(double angle)
    {
        return ((angle % 360) + 360) % 360;
    }

    private static byte[] bytes(JSONObject json)
    {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
