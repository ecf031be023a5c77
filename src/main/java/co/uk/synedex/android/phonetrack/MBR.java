package co.uk.synedex.android.phonetrack;

import java.util.ArrayList;
import java.util.List;

/**
 * <P>Minimum bounding rectangle class.</P>
 * 
 */
public class MBR
{
  public double _xMin;
  double _xMax;
  double _yMin;
  double _yMax;
  
  public MBR(double xMin, double xMax, double yMin, double yMax)
  {
    _xMin = xMin;
    _xMax = xMax;
    _yMin = yMin;
    _yMax = yMax;
  }
  
  // Accessor functions
  public double xMin()
  {
    return _xMin;
  }
  
  public double xMax()
  {
    return _xMax;
  }
  
  public double yMin()
  {
    return _yMin;
  }
  
  public double yMax()
  {
    return _yMax;
  }
  
  /**
   * Converts coordinates of a box on the earth in latitude and longitude radians to
   * an MBR in latitude and longitude degrees
   * @param longMin The minimum longitude (min x)
   * @param longMax The maximum longitude (max x)
   * @param latMin The minimum latitude (min y)
   * @param latMax The maximum latitude (max y)
   * @return The MBR of a box in latitude and longitude expressed in degrees
   */
  public static MBR radToDegMBR(double longMin, double longMax,
                                double latMin, double latMax)
  {
    // In the result x is longitude and y is latitude.
    return new MBR(Nav.radToDeg(longMin), Nav.radToDeg(longMax),
                   Nav.radToDeg(latMin), Nav.radToDeg(latMax));
  }
  
  public static List<MBR> latLongCircleMBRs(double latD, double longD, double radius)
  // Creates a list of minimum bounding rectangles in degrees which together bound
  // a circle of the given radius in metres around the given latitude and longitude
  {
    List<MBR> mbrList = new ArrayList<MBR>();
    
    double latR = Nav.degToRad(latD);
    double longR = Nav.degToRad(longD);
    
    // Angular radius in radians; radius and Nav.radiusOfTheEarth must share a unit.
    double radiusR = (radius / Nav.radiusOfTheEarth); // earth's radius approx 6371Km
    // The longitude half-width grows as 1/cos(latitude), so at 60 degrees it is about twice
    // radiusR. The asin argument exceeds 1 only when the circle reaches a pole, and those cases
    // are handled below without dLong.
    double dLong = Math.asin(Math.sin(radiusR) / Math.cos(latR));
    // latRT is the smaller latitude and latRB the larger; they become min y and max y.
    double latRT = latR - radiusR;
    double latRB = latR + radiusR;
    double longRL = longR - dLong;
    double longRR = longR + dLong;

    // When a pole is inside the circle, the box spans all longitudes.
    if (latRB > (Math.PI / 2))
    {
      // Circle includes the north pole
      // Just return the whole world from the top down to the circle
      mbrList.add(radToDegMBR(-Math.PI, Math.PI, latRT, Math.PI / 2));
    }
    else if (latRT < -(Math.PI / 2))
    {
      // Circle includes the south pole
      mbrList.add(radToDegMBR(-Math.PI, Math.PI, -Math.PI / 2, latRB));
    }
    else if (longRR > Math.PI)
    {
      // Circle straddles 180 meridian
      mbrList.add(radToDegMBR(longRL, Math.PI, latRT, latRB));
      // The part beyond PI wraps to the western side. For example, a longRR of PI + 0.1 gives a
      // box from -PI to -PI + 0.1.
      mbrList.add(radToDegMBR(-Math.PI, longRR - (2 * Math.PI), latRT, latRB));
    }
    else if  (longRL < -Math.PI)
    {
      // Circle straddles 180 meridian
      mbrList.add(radToDegMBR(longRL + (2 * Math.PI), Math.PI, latRT, latRB));
      mbrList.add(radToDegMBR(-Math.PI, longRR, latRT, latRB));
    }
    else
    {
      mbrList.add(radToDegMBR(longRL, longRR, latRT, latRB));
    }

    // Holds one or two rectangles and is never empty.
    return mbrList;
  }
}
