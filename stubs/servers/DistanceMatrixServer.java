// Stands in for the Google Distance Matrix web service (GET /maps/api/distancematrix/json), so that no
// run calls Google's. It answers over HTTPS on 127.0.0.1 with the same JSON shape, giving the
// great-circle distance in metres between each origin and destination (as Nav.greatCircleDistance).
// Run: java stubs/servers/DistanceMatrixServer.java PORT [KEYSTORE], then set the app's
// "distanceMatrixServer" preference to 127.0.0.1:PORT. Tests call start(port) and stop().
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DistanceMatrixServer
{
    // Made by the build (PKCS12, SAN ip:127.0.0.1,dns:localhost); surefire trusts it.
    public static final String KEY_STORE = "target/test-server.p12";
    private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();
    private static final double RADIUS_OF_THE_EARTH = 6371000.0;  // m, as Nav

    private static HttpsServer _server;
    private static ExecutorService _executor;

    public static void main(String[] args) throws Exception
    {
        int port = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : KEY_STORE);
        System.out.println("Distance matrix server on https://127.0.0.1:" + port);
    }

    /**
     * Starts the server on 127.0.0.1 (port 0 picks a free one) and returns its port.
     */
    public static int start(int port) throws Exception
    {
        return start(port, KEY_STORE);
    }

    public static synchronized int start(int port, String keyStorePath) throws Exception
    {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath))
        {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        _server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        _server.createContext("/maps/api/distancematrix/json", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                // Only origins and destinations are read; the key, mode and units parameters are
                // ignored, whereas Google's service refuses a request without a valid key.
                byte[] body = answer(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody())
                {
                    out.write(body);
                }
            }
        });
        _executor = Executors.newCachedThreadPool();
        _server.setExecutor(_executor);
        _server.start();
        return _server.getAddress().getPort();
    }

    public static synchronized void stop()
    {
        if (_server != null)
        {
            _server.stop(0);
            _executor.shutdownNow();
            _server = null;
        }
    }

    /**
     * The reply for a query such as origins=51.5,-0.12&destinations=52.2,0.12 (several points may be
     * joined with '|'), or an INVALID_REQUEST reply when a parameter is missing or malformed.
     */
    private static String answer(String query)
    {
        double[][] origins = null;
        double[][] destinations = null;
        for (String parameter : query == null ? new String[0] : query.split("&"))
        {
            int eq = parameter.indexOf('=');
            String name = eq < 0 ? parameter : parameter.substring(0, eq);
            String value = eq < 0 ? "" : URLDecoder.decode(parameter.substring(eq + 1), StandardCharsets.UTF_8);
            if (name.equals("origins"))
            {
                origins = points(value);
            }
            else if (name.equals("destinations"))
            {
                destinations = points(value);
            }
        }
        if (origins == null || destinations == null)
        {
            return "{\"destination_addresses\":[],\"origin_addresses\":[],\"rows\":[],\"status\":\"INVALID_REQUEST\"}";
        }
        StringBuilder rows = new StringBuilder();
        for (double[] origin : origins)
        {
            StringBuilder elements = new StringBuilder();
            for (double[] destination : destinations)
            {
                long metres = Math.round(greatCircleDistance(Math.toRadians(origin[0]), Math.toRadians(origin[1]),
                        Math.toRadians(destination[0]), Math.toRadians(destination[1])));
                // Google's elements also carry a duration and give the road distance for the
                // travel mode, and can have the status ZERO_RESULTS or NOT_FOUND; here every
                // element is OK with the straight great-circle metres.
                elements.append(elements.length() > 0 ? "," : "").append(String.format(Locale.US,
                        "{\"distance\":{\"text\":\"%.1f km\",\"value\":%d},\"status\":\"OK\"}", metres / 1000.0, metres));
            }
            rows.append(rows.length() > 0 ? "," : "").append("{\"elements\":[").append(elements).append("]}");
        }
        return "{\"destination_addresses\":" + addresses(destinations) + ",\"origin_addresses\":" + addresses(origins)
                + ",\"rows\":[" + rows + "],\"status\":\"OK\"}";
    }

    // "lat,lng|lat,lng..." to points, or null when any is not a latitude,longitude pair in range.
    private static double[][] points(String value)
    {
        String[] parts = value.split("\\|");
        double[][] points = new double[parts.length][];
        for (int ii = 0; ii < parts.length; ii++)
        {
            String[] coords = parts[ii].split(",");
            try
            {
                points[ii] = new double[] { Double.parseDouble(coords[0].trim()), Double.parseDouble(coords[1].trim()) };
            }
            catch (RuntimeException e)
            {
                // Google's service also takes place names and geocodes them; any part that is not
                // a numeric pair makes this whole request INVALID_REQUEST.
                return null;
            }
            if (coords.length != 2 || !(Math.abs(points[ii][0]) <= 90) || !(Math.abs(points[ii][1]) <= 180))
            {
                return null;
            }
        }
        return points;
    }

    private static String addresses(double[][] points)
    {
        StringBuilder addresses = new StringBuilder();
        for (double[] point : points)
        {
            // Google returns the geocoded address of each point; this echoes the coordinates to
            // six decimals.
            addresses.append(addresses.length() > 0 ? "," : "").append(String.format(Locale.US, "\"%.6f,%.6f\"", point[0], point[1]));
        }
        return "[" + addresses + "]";
    }

    // The same formula as Nav.greatCircleDistance: arguments in radians, result in metres.
    private static double greatCircleDistance(double lat1, double long1, double lat2, double long2)
    {
        double c1 = Math.sin((lat2 - lat1) / 2);
        double c2 = Math.sin((long2 - long1) / 2);
        double a = c1 * c1 + Math.cos(lat1) * Math.cos(lat2) * c2 * c2;
        return RADIUS_OF_THE_EARTH * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
