/*
 * Static helpers for positions: degree, minute and second text with a hemisphere letter, haversine
 * distance on a sphere, address strings built from geocoder results, and degree-radian conversion.
 * greatCircleDistance works in radians, so degree inputs pass through degToRad first.
 */
package co.uk.synedex.android.phonetrack;

import android.location.Address;

import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class Nav {
    public static final double TWO_PI = 2.0 * Math.PI;
    public static final double PI = Math.PI;
    public static final double MINUS_PI = -Math.PI;
    public static final double PI_BY_TWO = Math.PI / 2.0;
    public static final double MINUS_PI_BY_TWO = -Math.PI / 2.0;
    public static final boolean D_M_S_FORMAT = true;
    /**
     * Mean Earth radius in metres, which makes greatCircleDistance return metres on a spherical
     * model.
     */
    public static final double radiusOfTheEarth = 6371000.0; // m

    /**
     * Returns degrees, minutes and whole seconds followed by a hemisphere letter; the sign only
     * picks the letter, and zero counts as N or E. Example: 51.5 gives 185400 seconds, so
     * 51°30'0''N; -0.1275 as a longitude gives 459 seconds, so 0°7'39''W.
     */
    public static String formatLatLong(double latLongDouble, boolean isLatitude) {
        String dividerStr = "°";

        // Rounded to whole seconds first, so 59.5 seconds carries into the minutes.
        long latLongSeconds = Math.round(Math.abs(latLongDouble) * 3600);

        String degreesPattern = isLatitude ? "0" : "0";
        DecimalFormat decFormatDegree = new DecimalFormat(degreesPattern);
        DecimalFormat decFormatMinute = new DecimalFormat("0");
        // latLongSeconds is a long, so these divisions truncate to whole units before the result
        // is widened to double.
        double degrees = latLongSeconds / 3600;
        double minutes = (latLongSeconds / 60) % 60;
        double seconds = latLongSeconds % 60;
        String resultStr = decFormatDegree.format(degrees) + dividerStr
                + decFormatMinute.format(minutes) + "'"
                + decFormatMinute.format(seconds) + "''";
        String latSign = ((latLongDouble >= 0.0) ? "N" : "S");
        String longSign = ((latLongDouble >= 0.0) ? "E" : "W");
        String hemiSign = isLatitude ? latSign : longSign;
        resultStr += hemiSign;

        return resultStr;
    }

    // distance in metres
    public static double greatCircleDistance(double lat1, double long1, double lat2, double long2) {
        double deltaLat = lat2 - lat1;
        double deltaLong = long2 - long1;
        double c1 = Math.sin(deltaLat/2);
        double c2 = Math.sin(deltaLong/2);
        double a = c1*c1 + Math.cos(lat1) * Math.cos(lat2) * c2*c2;
        // c is the central angle in radians between the two points, which the radius turns into an
        // arc length.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        return radiusOfTheEarth * c;
    }

    public static LatLng geoPoint(double lat, double lng) {
        return new LatLng(lat, lng);
    }

    /**
     * Trims each line, skips null or blank ones and joins the rest with ", "; lineCount keeps the
     * separator off the first kept line, and an empty or all-blank list gives "".
     */
    public static String formatAddress(List<String> addressLines) {
        String address = "";
        int lineCount = 0;
        for(int ii=0; ii<addressLines.size(); ii++) {
            String line = addressLines.get(ii);
            if (line != null && line.trim().length() > 0) {
                address+=(lineCount>0 ? ", " : "")+line.trim();
                lineCount++;
            }
        }
        return address;
    }

    /**
     * Uses only the first result and returns null for a null or empty list; when its first address
     * line is missing, one is built from the structured fields, which gives "" if all of them are
     * null.
     */
    public static String addressLine(List<Address> addrs) {
        String addrns = null;

        if (addrs != null && addrs.size() > 0) {
            Address addr = addrs.get(0);
            addrns = addr.getAddressLine(0); // gets the first address line.
            if (addrns == null) {

                // Format address using primary info in the Address structure
                List<String> als = new ArrayList<String>();
                als.add(addr.getSubThoroughfare()); // e.g. street number
                als.add(addr.getThoroughfare()); // e.g. street name
                als.add(addr.getSubLocality()); // e.g. sub town
                als.add(addr.getLocality()); // e.g. town
                als.add(addr.getAdminArea()); // e.g. county
                als.add(addr.getPostalCode());
                addrns = Nav.formatAddress(als);
            }
        }

        return addrns;
    }

    public static double degToRad(double deg) {
        // For example, 180 degrees gives π.
        return (deg * TWO_PI) / 360.0;
    }

    public static double radToDeg(double rad) {
        return (rad * 360.0) / TWO_PI;
    }
}
