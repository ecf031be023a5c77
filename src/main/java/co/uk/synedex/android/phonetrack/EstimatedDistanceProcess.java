/*
 * On a background thread, repeatedly reads up to MAX_REQUESTS_PER_CYCLE journey legs from the
 * "unestimatedDistanceJourneyLegs" query, asks _googleDistanceMatrix for each leg's distance, and
 * writes the distance, an average speed and a zeroed estimateDistanceFlag back to that JourneyLeg
 * row. Rows are copied into parallel lists so the cursor and database are closed before any
 * distance request is made. After each batch the thread waits CYCLE_PERIOD seconds; it ends when
 * the query returns no rows or the wait is interrupted, after which run clears _thread and calls
 * onExit.
 */
package co.uk.synedex.android.phonetrack;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

// This process estimates the distance of journey legs through the
// Google Distance Matrix API.

public class EstimatedDistanceProcess
{
    public interface Callbacks
    {
        void onExit ();
    }

    private Callbacks _callbacks;
    private Context _context;
    private GoogleDistanceMatrix _googleDistanceMatrix;
    private Thread _thread;

    private static final int MAX_REQUESTS_PER_CYCLE = 20;
    private static final int CYCLE_PERIOD = 30;  // seconds

    public EstimatedDistanceProcess(Callbacks callbacks, Context context)
    {
        _callbacks = callbacks;
        _context = context.getApplicationContext();
        _googleDistanceMatrix = new GoogleDistanceMatrix();
        _thread = null;
    }

    public void start()
    {
        if (_googleDistanceMatrix != null)
        {
            _thread = new Thread()
            {
                public void run()
                {
                    UncaughtExceptionLogger.use();

                    main();

                    _thread = null;
                    _callbacks.onExit();
                }
            }; _thread.start();
        }
    }

    public void stop()
    {
        // Read into a local once so the check and the interrupt use the same thread even if the
        // worker clears _thread meanwhile.
        Thread thread = _thread;

        if (thread != null)
        {
            thread.interrupt();
        }
    }

    /**
     * Synchronized because wait() below must hold this object's monitor; wait releases it while
     * sleeping.
     */
    private synchronized void main()
    {
        while (true)
        {
            // The four lists are filled together, so index ii refers to the same leg in each.
            ArrayList<Integer> objectIds = new ArrayList<Integer>();
            ArrayList<Integer> legDurations = new ArrayList<Integer>();
            ArrayList<CoordPair> fromLocations = new ArrayList<CoordPair>();
            ArrayList<CoordPair> toLocations = new ArrayList<CoordPair>();

            // Read all the rows now, before the cursor is closed

            DatabaseAccessor databaseAccessor = new DatabaseAccessor(_context);
            PropertySet propertySet = new PropertySet();
            propertySet.set("limit", MAX_REQUESTS_PER_CYCLE);
            // Columns are read by position: 0 id, 1 duration, 2-3 start coordinates, 4-5 end
            // coordinates.
            Cursor rowCursor = databaseAccessor.getCursor("unestimatedDistanceJourneyLegs", propertySet);

            if (rowCursor.moveToFirst())
            {
                do
                {
                    objectIds.add(rowCursor.getInt(0));
                    legDurations.add(rowCursor.getInt(1));
                    fromLocations.add(new CoordPair(rowCursor.getDouble(2), rowCursor.getDouble(3)));
                    toLocations.add(new CoordPair(rowCursor.getDouble(4), rowCursor.getDouble(5)));
                }
                while (rowCursor.moveToNext());
            }

            databaseAccessor.closeCursor(rowCursor);
            databaseAccessor.close();

            // An empty batch ends the thread at once, without waiting for another cycle.
            if (objectIds.size() == 0)
                break;

            for (int ii = 0; ii < objectIds.size(); ii++)
            {
                int objectId = objectIds.get(ii);

                CoordPair fromLocation = fromLocations.get(ii);
                CoordPair toLocation = toLocations.get(ii);

                Double distance = _googleDistanceMatrix.getDistance(fromLocation, toLocation);

                if (distance == null)
                {
                    // Something went wrong, so stop, and have another go on the next cycle

                    break;
                }

                int legDuration = legDurations.get(ii);
                // A distance of 1200 over a duration of 600 gives 2.0 per duration unit; a zero or
                // negative duration stores 0 instead of dividing.
                float averageSpeed = (legDuration > 0) ? (distance.floatValue() / legDuration) : 0;

                DatabaseAccessor databaseAccessor1 = new DatabaseAccessor(_context);

                databaseAccessor1.setTransaction(true);
                databaseAccessor1.updateDoubleFieldById("distance", distance, objectId, "JourneyLeg");
                databaseAccessor1.updateFloatFieldById("averageSpeed", averageSpeed, objectId, "JourneyLeg");
                databaseAccessor1.updateIntFieldById("estimateDistanceFlag", 0, objectId, "JourneyLeg");
                databaseAccessor1.close();
            }

            try
            {
                // Nothing in this class calls notify, so this returns after 30000 ms unless the
                // thread is interrupted.
                wait(CYCLE_PERIOD * 1000);
            }
            catch(InterruptedException exception)
            {
                // An interrupt from stop arrives here and ends the loop.
                break;
            }
        }
    }
}
