/*
 * Uploads the error log and then the usage log to the server on its own thread, deleting each file
 * only after its upload succeeds. start runs main on a new thread, which then clears _thread and
 * calls onExit; stop interrupts that thread if one is still recorded. When a log type has no
 * current file, uploadFile renames the lowest-numbered existing file to the current name and
 * uploads that instead.
 */
package co.uk.synedex.android.phonetrack;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class DiagnosticsUploadProcess
{
    public interface Callbacks
    {
        void onExit ();
    }

    private Callbacks _callbacks;
    private Context _context;
    private Thread _thread;

    /**
     * A usage log smaller than this is left in place; the error log is passed a minimum of 0, so
     * any existing error file is sent.
     */
    private static final int MIN_SIZE_OF_USAGE_LOG = 500;  // bytes

    public DiagnosticsUploadProcess(Callbacks callbacks, Context context)
    {
        _callbacks = callbacks;
        _context = context;
        _thread = null;
    }

    public void start()
    {
        _thread = new Thread()
        {
            public void run()
            {
                UncaughtExceptionLogger.use();

                main();

                // _thread is cleared before onExit, so a stop call after the work has finished
                // finds null and does nothing.
                _thread = null;
                _callbacks.onExit();
            }
        }; _thread.start();
    }

    public void stop()
    {
        // The field is read once so the null check and the interrupt use the same reference even
        // if the worker clears _thread in between.
        Thread thread = _thread;

        if (thread != null)
        {
            thread.interrupt();
        }
    }

    private synchronized void main()
    {
        uploadFile(Logger.ERROR, 0);
        uploadFile(Logger.USAGE, MIN_SIZE_OF_USAGE_LOG);
    }

    private void uploadFile(int type, int minFileSize)
    {
        // The name built with null is the current file; the names numbered 1 to MAX_N_LOG_FILES
        // are the other files checked below.
        File currentFile = new File(Logger.logFilename(null, type));

        if (!currentFile.exists())
        {
            for (int ii = 1; ii <= Logger.MAX_N_LOG_FILES; ii++)
            {
                File newFile = new File(Logger.logFilename(ii, type));

                if (newFile.exists())
                {
                    // The size check applies only to a numbered file found here; an existing
                    // current file is uploaded whatever its size, and a small numbered file ends
                    // the attempt without looking at higher numbers.
                    if (newFile.length() < minFileSize)  // Don't upload the file, its too small
                        return;

                    // Renaming first means a failed upload leaves the data under the current name,
                    // so the next call uploads it without searching the numbered files.
                    if (!newFile.renameTo(currentFile))
                    {
                        Log.e("PhoneTrack", "Failed to rename file from " + newFile.getAbsolutePath() + " to " + currentFile.getAbsolutePath());
                        return;
                    }

                    break;
                }

                // Reaching the last index without finding a file means this log type has nothing
                // to upload.
                if (ii == Logger.MAX_N_LOG_FILES)  // There were no files
                    return;
            }
        }

        SyneDexServer syneDexServer = new SyneDexServer(_context);

        if (syneDexServer.uploadDiagnosticsFile(currentFile.getAbsolutePath()))
        {
            if (!currentFile.delete())
                Log.e("PhoneTrack", "Failed to delete file  " + currentFile.getAbsolutePath());
        }
        else
        {
            Log.w("PhoneTrack", "Failed to upload " + currentFile.getName());
        }
    }
}
