/*
 * Loads the points of one journey from the database and keeps one list of coordinates per journey
 * part, in the same order as the part records. A part whose name contains "Leg" gets every
 * position record between its start and end records. Any other part becomes a single point at its
 * start coordinates. getSegment picks one part's list by id and name text, and getJourney joins
 * all the lists in order.
 */
package co.uk.synedex.android.phonetrack;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Map;

public class JourneyPoints {

  /**
   * Part records as string maps read by the keys "name", "id", "startLat" and "startLong". Index i
   * here always matches index i in _journeyPts, which is what getSegment relies on.
   */
  private ArrayList<Map<String, String>> _journeyParts;
  private ArrayList<ArrayList<LatLng> > _journeyPts; //Array of journey parts, each containing array of co-ordinates

  public JourneyPoints(String journeyId, Context ctx) {
    DatabaseAccessor db = new DatabaseAccessor(ctx);

    _journeyParts = db.getJourneyParts(journeyId);
    _journeyPts = new ArrayList<ArrayList<LatLng>>();
    for (int i = 0; i < _journeyParts.size(); i++) {
      // This is a substring test, so any name containing "Leg" is loaded as a track, and every
      // other part is treated as a stop.
      if (_journeyParts.get(i).get("name").indexOf("Leg") >= 0) {
        _journeyPts.add(loadTrackPoints(Integer.parseInt(_journeyParts.get(i).get("id")), db));
      } else {
        //Stop - make single point
        Double lat = Double.parseDouble(_journeyParts.get(i).get("startLat"));
        Double longt = Double.parseDouble(_journeyParts.get(i).get("startLong"));
        LatLng pt = Nav.geoPoint(lat, longt);
        ArrayList<LatLng> pointsAry = new ArrayList<LatLng>();
        pointsAry.add(pt);
        _journeyPts.add(pointsAry);
      }
    }
    // The accessor is closed only after the loop because loadTrackPoints reuses it for each leg.
    db.close();
  }

  /**
   * Looks up the leg's start and end position record ids, then reads their timestamps and log ids,
   * and queries the records in that time range within the start record's log.
   */
  private ArrayList<LatLng> loadTrackPoints(Integer legId, DatabaseAccessor db) {
    Integer startId = db.getIntFieldById("startPosRecId", legId, "JourneyLeg");
    Integer endId = db.getIntFieldById("endPosRecId", legId, "JourneyLeg");
    String startDate = db.getStringFieldById("dateTime", startId, "PositionRecord");
    String endDate = db.getStringFieldById("dateTime", endId, "PositionRecord");
    Integer startLogId = db.getIntFieldById("logId", startId, "PositionRecord");
    Integer endLogId = db.getIntFieldById("logId", endId, "PositionRecord");
    // This is a null-safe equality test, and a mismatch only logs a warning. The query below still
    // filters by the start log, so points from the other log are left out.
    if (startLogId == null ? endLogId != null : !startLogId.equals(endLogId)) {
      Log.w("PhoneTrack", "Journey leg spans more than 1 position log");
    }
    Cursor rec = db.getPositionRecordCursor(startDate, endDate, startLogId, true);
    ArrayList<LatLng> pl = new ArrayList<LatLng>();
    if (rec.moveToFirst()) {
      do {
        // Columns 0 and 1 of the cursor are read as latitude and longitude.
        pl.add(new LatLng(rec.getDouble(0), rec.getDouble(1)));
      } while (rec.moveToNext());
    }
    if (rec != null && !rec.isClosed()) {
      rec.close();
    }
    return pl;
  }

  /**
   * Returns the list of the part whose id equals journeyPartId and whose name contains type. If
   * several parts match, the last one wins, and if none match, it returns a new empty list. A
   * match gives back the stored list itself.
   */
  public ArrayList<LatLng> getSegment(Integer journeyPartId, String type) {
    ArrayList<LatLng> points = new ArrayList<LatLng>();

    //FIXME: This would be more efficient with a map construct.
    for (int i = 0; i < _journeyParts.size(); i++) {
      if (_journeyParts.get(i).get("name").indexOf(type) >= 0) {
        if (Long.parseLong(_journeyParts.get(i).get("id")) == journeyPartId) {
          points = _journeyPts.get(i);
        }
      }
    }
    return points;
  }

  /**
   * Builds a new list by appending each part's points in part order. Each stop contributes one
   * point.
   */
  public ArrayList<LatLng> getJourney() {
    ArrayList<LatLng> journey = new ArrayList<LatLng>();

    for (int i = 0; i < _journeyPts.size(); i++) {
      journey.addAll(_journeyPts.get(i));
    }
    return journey;
  }

}
