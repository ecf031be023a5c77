package co.uk.synedex.android.phonetrack;

import android.database.Cursor;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

import spatialindex.rtree.RTree;
import spatialindex.spatialindex.IData;
import spatialindex.spatialindex.INode;
import spatialindex.spatialindex.ISpatialIndex;
import spatialindex.spatialindex.IVisitor;
import spatialindex.spatialindex.Point;
import spatialindex.spatialindex.Region;
import spatialindex.storagemanager.DatabaseStorageManager;
import spatialindex.storagemanager.RandomEvictionsBuffer;

/**
 * <p>
 * Place helper
 * </p><p>
 * Maintains a spatial index of places in the database and provides function to determine whether
 * there is a place a given lat/long pair and if so to obtain the name of the place
 * </p>
 */
public class PlaceHelper  {

    // Database accessor
    private DatabaseAccessor _databaseAccessor = null;

    // Spatial index
    private ISpatialIndex _tree = null;

    /**
     * Constructor
     *
     * @param databaseAccessor Database accessor
     */
    public PlaceHelper(DatabaseAccessor databaseAccessor) {
        _databaseAccessor = databaseAccessor;
        init();
    }

    /**
     * Close down the place helper
     */
    public void close() {
        // Write every dirty page to database
        _tree.flush();
     }

    /**
     * Create or retrieve the spatial index to the places
     */
    private void init() {

        // The root node ID of the persisted R-tree is kept under the name "PlaceIndex". It is null
        // on first use, and then a new tree is created.
        Integer rootNodeId = _databaseAccessor.getIntAssoc(
                "rootNodeId",
                "name",
                "PlaceIndex",
                "SpatialIndex");

        spatialindex.storagemanager.PropertySet pStorage = new spatialindex.storagemanager.PropertySet();
        pStorage.setProperty("tableName", "SpatialIndexNode");
        pStorage.setProperty("databaseAccessor", _databaseAccessor);

        try {
            DatabaseStorageManager diskfile = new DatabaseStorageManager(pStorage);
            // The buffer holds 10 nodes in memory. Dirty pages reach the database only on eviction
            // or on close(), so close() must be called to persist the index.
            RandomEvictionsBuffer buffer = new RandomEvictionsBuffer(diskfile, 10, false);
            spatialindex.storagemanager.PropertySet ps = new spatialindex.storagemanager.PropertySet();
            ps.setProperty("FillFactor", new Double(0.7));
            ps.setProperty("IndexCapacity", 50);
            ps.setProperty("LeafCapacity", 50);
            ps.setProperty("Dimension", 2);

            // Supplying IndexIdentifier reopens the existing tree. Omitting it makes RTree create
            // one and write the new root ID back into ps.
            if (rootNodeId != null) {
                ps.setProperty("IndexIdentifier", rootNodeId);
            }

            _tree = new RTree(ps, buffer);

            if (rootNodeId == null) {
                rootNodeId = (Integer) ps.getProperty("IndexIdentifier");

                // The new root ID is recorded so the next init reopens this tree rather than
                // building an empty one.
                _databaseAccessor.addAssoc(
                        "name",
                        "PlaceIndex",
                        "rootNodeId",
                        rootNodeId,
                        "SpatialIndex"
                );
            }

        }
        catch (IOException e) {
            // On failure _tree stays null, and every later index call will throw.
            Log.e(PhoneTrack.TAG, "Failed to create place index: " + e.getMessage());
        }
    }

    /**
     * Add the MBRs for a place to the spatial index
     *
     * @param placeId ID of a place
     * @param latitude The latitude of the point that is the centre of the place
     * @param longitude The longitude of the point that is the centre of the place
     * @param radius The radius of the circle that defines the place's boundary
     */
    public void addMBRs(int placeId, double latitude, double longitude, float radius) {
        // A circle can map to several rectangles, so each one is inserted separately under the
        // same place ID. The x dimension holds the value from xMin/xMax and the y dimension the
        // value from yMin/yMax.
        List<MBR> mbrs = MBR.latLongCircleMBRs(latitude, longitude, radius);
        for (int i = 0; i < mbrs.size(); i++) {
            MBR mbr = mbrs.get(i);
            double[] plow = new double[2];
            double[] phigh = new double[2];
            plow[0] = mbr.xMin();
            plow[1] = mbr.yMin();
            phigh[0] = mbr.xMax();
            phigh[1] = mbr.yMax();
            Region r = new Region(plow, phigh);
            _tree.insertData(null, r, placeId);
        }
    }

    /**
     * Remove the MBRs for a place from the spatial index
     *
     * @param placeId ID of a place
     * @param latitude The latitude of the point that is the centre of the place
     * @param longitude The longitude of the point that is the centre of the place
     * @param radius The radius of the circle that defines the place's boundary
     */
    public void removeMBRs(int placeId, double latitude, double longitude, float radius) {
        // Deletion must be given exactly the rectangles that were inserted. The caller therefore
        // has to pass the same latitude, longitude and radius used when the place was added.
        List<MBR> mbrs = MBR.latLongCircleMBRs(latitude, longitude, radius);
        for (int i = 0; i < mbrs.size(); i++) {
            MBR mbr = mbrs.get(i);
            double[] plow = new double[2];
            double[] phigh = new double[2];
            plow[0] = mbr.xMin();
            plow[1] = mbr.yMin();
            phigh[0] = mbr.xMax();
            phigh[1] = mbr.yMax();
            Region r = new Region(plow, phigh);
            _tree.deleteData(r, placeId);
        }
    }

    /**
     * Add a place to the spatial index
     *
     * @param placeName Name of the place
     * @param type Place type
     * @param latitude The latitude of the point that is the centre of the place
     * @param longitude The longitude of the point that is the centre of the place
     * @param radius The radius of the circle that defines the place's boundary
     * @param doLog True to log the transaction
     * @return The place identifier
     */
    public Integer addPlace(
        String placeName,
        String type,
        double latitude,
        double longitude,
        float radius,
        boolean doLog
    ) {
        // Add the raw place data
        Integer placeId = _databaseAccessor.addPlace(placeName, radius);
        // The coordinates are stored keyed by the new place ID, so they must be added after
        // addPlace returns it.
        _databaseAccessor.addLatLongCoords(placeId, latitude, longitude);
        _databaseAccessor.updateAttr("type", type, "placeId", placeId, "PlaceAttribute");

        // Add transaction to the log
        if (doLog) {
            spatialindex.storagemanager.PropertySet transactionItemProperties = new spatialindex.storagemanager.PropertySet();
            transactionItemProperties.setProperty("name", placeName);
            Vector<Double> coords = new Vector<>();
            coords.add(0, latitude);
            coords.add(1, longitude);
            transactionItemProperties.setProperty("radius", radius);
            transactionItemProperties.setProperty("coords", coords);
            if (type != null) {
                transactionItemProperties.setProperty("type", type);
            }
            JSONObject transactionPropertiesJSON = new JSONObject(transactionItemProperties.asMap());
            String transactionPropertiesJSONString = transactionPropertiesJSON.toString();
            _databaseAccessor.addTransaction(
                    DateTime.currentISO(),
                    "Insert",
                    "Place",
                    null,
                    transactionPropertiesJSONString);
        }

        // Add the MBRs for this place to the spatial index
        addMBRs(placeId, latitude, longitude, radius);

        return placeId;
    }

    /**
     * Update a place in the spatial index
     *
     * @param placeId Id of the place to be udpated
     * @param placeName New name of the place
     * @param type New place type
     * @param latitude New latitude of the point that is the centre of the place
     * @param longitude New longitude of the point that is the centre of the place
     * @param radius New radius of the circle that defines the place's boundary
     * @param doLog True to log the transaction
     */
    public void updatePlace(int placeId,
                            String placeName,
                            String type,
                            double latitude,
                            double longitude,
                            float radius,
                            boolean doLog
    ) {

        // Retrieve the current details of this place
        String oldPlaceName = _databaseAccessor.getStringFieldById("name", placeId, "Place");
        // The old values are read before anything is overwritten, because both removeMBRs and the
        // "old" side of the transaction log need them.
        String oldType = _databaseAccessor.getAttr("type", "PlaceId", placeId, "PlaceAttribute");
        CoordPair oldCoords = _databaseAccessor.getLatLongCoords(placeId);
        float oldRadius = _databaseAccessor.getFloatFieldById("radius", placeId, "Place");

        // Remove old MBRs for this place from the spatial index
        removeMBRs(placeId, oldCoords.x(), oldCoords.y(), oldRadius);

        // Store the new data in the database
        _databaseAccessor.updateStringFieldById("name", placeName, placeId, "Place");
        _databaseAccessor.updateFloatFieldById("radius", radius, placeId, "Place");
        _databaseAccessor.updateAssoc("latitude", Double.toString(latitude), "pointId", Integer.toString(placeId), "LatLongCoords");
        _databaseAccessor.updateAssoc("longitude", Double.toString(longitude), "pointId", Integer.toString(placeId), "LatLongCoords");
        _databaseAccessor.updateAttr("type", type, "PlaceId", placeId, "PlaceAttribute");

        // Add transaction to the log
        if (doLog) {
            spatialindex.storagemanager.PropertySet oldTransactionItemProperties = new spatialindex.storagemanager.PropertySet();
            oldTransactionItemProperties.setProperty("name", oldPlaceName);
            Vector<Double> oldCoordsVector = new Vector<>();
            oldCoordsVector.add(0, oldCoords.x());
            oldCoordsVector.add(1, oldCoords.y());
            oldTransactionItemProperties.setProperty("coords", oldCoordsVector);
            oldTransactionItemProperties.setProperty("radius", oldRadius);
            oldTransactionItemProperties.setProperty("type", oldType);

            spatialindex.storagemanager.PropertySet newTransactionItemProperties = new spatialindex.storagemanager.PropertySet();
            newTransactionItemProperties.setProperty("name", placeName);
            Vector<Double> newCoordsVector = new Vector<>();
            newCoordsVector.add(0, latitude);
            newCoordsVector.add(1, longitude);
            newTransactionItemProperties.setProperty("coords", newCoordsVector);
            newTransactionItemProperties.setProperty("radius", radius);
            if (type != null) {
                newTransactionItemProperties.setProperty("type", type);
            }

            JSONObject oldTransactionPropertiesJSON = new JSONObject(oldTransactionItemProperties.asMap());
            String oldTransactionPropertiesJSONString = oldTransactionPropertiesJSON.toString();

            JSONObject newTransactionPropertiesJSON = new JSONObject(newTransactionItemProperties.asMap());
            String newTransactionPropertiesJSONString = newTransactionPropertiesJSON.toString();

            _databaseAccessor.addTransaction(
                    DateTime.currentISO(),
                    "Update",
                    "Place",
                    oldTransactionPropertiesJSONString,
                    newTransactionPropertiesJSONString);
        }

        // Add the MBRs for the updated place data to the spatial index
        addMBRs(placeId, latitude, longitude, radius);
    }

    /**
     * Remove a place from the spatial index
     *
     * @param placeId the identifier of the place to be removed
     * @param doLog True to log the transaction
     */
    public void removePlace(int placeId, boolean doLog) {
        // The MBRs are removed before the database rows are deleted, because the coordinates and
        // radius are read from those rows.
        CoordPair coords = _databaseAccessor.getLatLongCoords(placeId);
        Float radius = _databaseAccessor.getFloatFieldById("radius", placeId, "Place");
        removeMBRs(placeId, coords.x(), coords.y(), radius);

        // Add transaction to the log
        if (doLog) {
            String placeName = _databaseAccessor.getStringFieldById("name", placeId, "Place");
            String type = _databaseAccessor.getAttr("type", "placeId", placeId, "PlaceAttribute");

            spatialindex.storagemanager.PropertySet transactionItemProperties = new spatialindex.storagemanager.PropertySet();
            transactionItemProperties.setProperty("name", placeName);
            Vector<Double> transactionCoordsVector = new Vector<>();
            transactionCoordsVector.add(0, coords.x());
            transactionCoordsVector.add(1, coords.y());
            transactionItemProperties.setProperty("coords", transactionCoordsVector);
            transactionItemProperties.setProperty("radius", radius);
            if (type != null) {
                transactionItemProperties.setProperty("type", type);
            }

            JSONObject transactionPropertiesJSON = new JSONObject(transactionItemProperties.asMap());
            String transactionPropertiesJSONString = transactionPropertiesJSON.toString();

            _databaseAccessor.addTransaction(
                    DateTime.currentISO(),
                    "Delete",
                    "Place",
                    transactionPropertiesJSONString,
                    null);
        }

        // Attributes are removed before the place row they refer to.
        _databaseAccessor.removeByField("placeId", placeId, "PlaceAttribute");
        _databaseAccessor.removePlace(placeId);
    }

    /**
     * Is there a place at a given latitude and longitude?
     *
     * @param latitude Latitude to be checked
     * @param longitude Longitude to be checked
     * @return True if there is a place at the given latitude and longitude
     */
    public boolean isPlace(double latitude, double longitude) {
        double[] position = new double[2];
        // Index points are ordered longitude first, then latitude, to match the x/y order used by
        // the MBRs.
        position[0] = longitude;
        position[1] = latitude;
        PlaceHelper.ResultSet resultSet = new PlaceHelper.ResultSet();
        Point point = new Point(position);
        _tree.pointLocationQuery(point, resultSet);
        return !resultSet.identifiers().isEmpty();
    }

    /**
     * Return the name of the place (if any) at a given latitude and longitude. If there is more than
     * one place at the location the innermost place is returned. ('Innermost' means smallest
     * radius: if there is more than place with the same minimum radius then the name of the closest
     * of these is returned.)
     *
     * @param latitude Latitude to be checked
     * @param longitude Longitude to be checked
     * @return The name of the place (if any) at the given latitude and longitude
     */
    public String placeName(double latitude, double longitude) {
        double[] position = new double[2];
        position[0] = longitude;
        position[1] = latitude;
        ResultSet resultSet = new ResultSet();
        Point point = new Point(position);
        _tree.pointLocationQuery(point, resultSet);
        ArrayList<Integer> identifiers = resultSet.identifiers();
        if (identifiers.size() == 0) {
            return null;
        }

        // Form set of place identifiers for query
        String idSet = "(";
        // Builds a SQL list from the integer IDs, for example [3,7] gives "(3,7)". The same ID can
        // appear more than once if several of a place's rectangles contain the point.
        for (int i = 0; i < identifiers.size(); i++) {
            if (i > 0) {
                idSet += ",";
            }
            idSet += identifiers.get(i).toString();
        }
        idSet += ")";

        // Query for specified places
        PropertySet parameters = new PropertySet();
        parameters.set("idSet", idSet);
        Cursor cursor = _databaseAccessor.getCursor("placeSet", parameters);

        // Determine which place is nearest
        String placeName = null;
        // Zero values are never compared before being set, because placeName == null marks the
        // first match.
        double minPlaceDistance = 0.0;
        float minPlaceRadius = 0.0f;
        // The early break assumes the "placeSet" query returns rows ordered by ascending radius.
        // Once a larger radius appears, no smaller enclosing place can follow.
        if (cursor.moveToFirst()) {
            do {
                String tempName = cursor.getString(1);
                double tempLatitude = cursor.getDouble(3);
                double tempLongitude = cursor.getDouble(4);
                float tempRadius = cursor.getFloat(5);

                // Convert latitude and longitude to radians
                double latitudeRad = Nav.degToRad(latitude);
                double longitudeRad = Nav.degToRad(longitude);
                double tempLatitudeRad = Nav.degToRad(tempLatitude);
                double tempLongitudeRad = Nav.degToRad(tempLongitude);

                // Calculate the distance between this place and the given latitude and longitude
                double tempDistance =
                        Nav.greatCircleDistance(latitudeRad, longitudeRad, tempLatitudeRad, tempLongitudeRad);

                // Check that we are within the radius of this place
                if (tempDistance <= tempRadius) {

                    // Determine whether this place is nearer than any found so far
                    if (placeName == null) {
                        placeName = tempName;
                        minPlaceDistance = tempDistance;
                        minPlaceRadius = tempRadius;
                    }
                    else if (tempRadius > minPlaceRadius) { // Radius is too large
                        break;
                    }
                    else {
                        // Among places with the same smallest radius, the one whose centre is
                        // closest wins. For example, radii 100 and 100 at distances 40 and 20
                        // select the second.
                        if (tempDistance < minPlaceDistance) {
                            placeName = tempName;
                            minPlaceDistance = tempDistance;
                        }
                    }
                }

            } while (cursor.moveToNext());
        }
        _databaseAccessor.closeCursor(cursor);

        return placeName;
    }

    // Accumulate results of a spatial index query
    class ResultSet implements IVisitor {
        private ArrayList<Integer> _idList = null;
        public int _indexIO = 0;
        public int _leafIO = 0;

        public ResultSet() {
            _idList = new ArrayList<>();
        }

        public ArrayList<Integer> identifiers() {
            return _idList;
        }

        public void visitNode(final INode n) {
            if (n.isLeaf()) {
                _leafIO++;
            }
            else {
                _indexIO++;
            }
        }

        public void visitData(final IData d) {
            _idList.add(d.getIdentifier());
        }
    }

}
