package co.uk.synedex.android.phonetrack;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Asks the Google Distance Matrix web service for the road distance between two points. The
 * "distanceMatrixServer" preference (host or host:port, reached over https) replaces Google's host,
 * the way "serverName" does for SyneDexServer; a "distanceMatrixKey" preference, when set, is sent as
 * the API key.
 */
public class GoogleDistanceMatrix
{
    public static final String DefaultServerName = "maps.googleapis.com";
    /**
     * Applied to the connect and the read timeouts separately, each as 15,000 ms.
     */
    private static final int CONNECTION_TIMEOUT = 15;  // seconds

    /**
     * Returns the distance in metres, or null on any failure, so that the caller can try again later.
     * CoordPair x() is the latitude and y() the longitude.
     */
    public Double getDistance(CoordPair from, CoordPair to)
    {
        HttpURLConnection connection = null;
        Double distance = null;
        try
        {
            PreferencesAccessor prefs = new PreferencesAccessor(PhoneTrack.context());
            // The default host is used only when the preference is absent.
            String serverName = prefs.hasKey("distanceMatrixServer") ? prefs.getString("distanceMatrixServer") : DefaultServerName;
            String key = prefs.getString("distanceMatrixKey");
            // Locale.US keeps a dot as the decimal separator, so the comma between latitude and
            // longitude stays unambiguous. For example, 51.5,-0.1 is sent as
            // "51.500000,-0.100000".
            String urlStr = "https://" + serverName + "/maps/api/distancematrix/json"
                    + String.format(Locale.US, "?origins=%.6f,%.6f&destinations=%.6f,%.6f", from.x(), from.y(), to.x(), to.y())
                    + ((key != null && key.length() > 0) ? "&key=" + URLEncoder.encode(key, "UTF-8") : "");
            connection = (HttpURLConnection) new URL(urlStr).openConnection();
            connection.setConnectTimeout(CONNECTION_TIMEOUT * 1000);
            connection.setReadTimeout(CONNECTION_TIMEOUT * 1000);
            // Any other HTTP status leaves the distance null.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null)
                {
                    result.append(line).append('\n');
                }
                JSONObject reply = new JSONObject(result.toString());
                // Both the reply status and the element status must be "OK". With one origin and
                // one destination, only row 0 and element 0 exist.
                if ("OK".equals(reply.optString("status")))
                {
                    JSONObject element = reply.getJSONArray("rows").getJSONObject(0).getJSONArray("elements").getJSONObject(0);
                    if ("OK".equals(element.optString("status")))
                    {
                        // The value of "distance" is in metres.
                        distance = element.getJSONObject("distance").getDouble("value");
                    }
                }
            }
        }
        catch (Exception e)
        {
            Logger.log("GoogleDistanceMatrix::getDistance: " + e.getMessage(), Logger.ERROR);
        }
        // Placed after the catch so the connection is released on every path.
        if (connection != null)
            connection.disconnect();
        return distance;
    }
}
