package co.uk.synedex.android.phonetrack;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * <P>Class used for writing to a log.</P>
 * 
 */
public class Logger
{
  /**
   * The level also picks the file set: ERROR writes error_n.log, and any other value writes
   * usage_n.log.
   */
  public final static int ERROR = 1;
  public final static int USAGE = 2;
  
  // Maximum size of a log file, in bytes
  public final static int MAX_SIZE_OF_LOG_FILE = 32768;
  
  // The maximum number of log files that will be kept
  public final static int MAX_N_LOG_FILES = 4;
  
  /**
   * Bit flags combined in the usageLoggingFlags preference. For example, 6 enables location (2)
   * and recorder service (4) events. Each must stay a distinct power of two.
   */
  public final static int JOURNEY_STATE_MASK = 1;
  public final static int LOCATION_EVENTS_MASK = 2;
  public final static int RECORDER_SERVICE_EVENTS_MASK = 4;
  public final static int BATTERY_LEVEL_MASK = 8;
  public final static int UPLOADER_SERVICE_EVENTS_MASK = 16;
  
  /**
   * Returns the path name of the phone's external, shared storage area where PhoneTrack files are
   * kept
   */
  public static String externalPathname()
  {
    return (Environment.getExternalStorageDirectory().getAbsolutePath() +
            "/Android/data/co.uk.synedex.android.phonetrack/files");
  }
  
  /**
   * Returns true if the required flag is enabled for usage logging 
   * @param usageFlagEnabled The required usage flag - only one logging type 
   * can be checked at a time
   * @param context The application context
   * @return True only if the given usage logging flag is enabled
   */
  public static boolean isEnabled(int usageFlagEnabled,
                                  Context context)
  {
    final PreferencesAccessor preferences = new PreferencesAccessor(context);
    boolean enabled = false;
    // An unset preference means no usage logging.
    Integer usageLoggingFlags = preferences.getInteger("usageLoggingFlags");
    if (usageLoggingFlags != null &&
        (usageFlagEnabled & usageLoggingFlags) != 0)
    {
      enabled = true;
    }   
    return enabled;
  }

  /**
   * Writes a message to the log, splitting the log into multiple files if necessary and cleaning
   * up obsolete log files
   * @param message Message to be logged
   * @param level Level of the message
   */
  public static void log(String message, int level)
  {
    // Log to System for debugger
    if (level == ERROR)
    {
      Log.e("PhoneTrack", message);
    }
    else
    {
      Log.i("PhoneTrack", message);
    }

    // Prepend date/time
    try
    {
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);
      // A new formatter is made per call, as SimpleDateFormat is not safe to share across threads.
      // Times are UTC.
      SimpleDateFormat dateFormat =
          new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      String datetime =
        dateFormat.format(new Date(System.currentTimeMillis()));
      printWriter.write(datetime + ": " + message + "\n");
      printWriter.flush();
      message = stringWriter.toString();
      printWriter.close();

      // Get the name of the log file to log to, and create it if required
      String filename = getLogFilename(message.length(), level);
      
      if (FileUtils.ensureFileExists(filename))
      {
        // Open the file for appending
        File file = new File(filename);
        FileOutputStream outputStream = new FileOutputStream(file, true);
        // An empty file is new, so the header is written once at its start, before the first
        // message.
        if (file.length() == 0)
        {
          // File has just been created, add the package details
          String packageInfo = "";
          if (Info.isValid())
          {
            packageInfo = packageInfo + "Package name: " + Info.packageName + "\n";
            packageInfo = packageInfo + "Package version: " + Info.packageVersion + "\n";
            packageInfo = packageInfo + "Storage path: " + Info.storagePath + "\n";
            packageInfo = packageInfo + "Android version: " + Info.androidVersion + "\n";
            packageInfo = packageInfo + "Device manufacturer: " + Info.deviceManufacturer + "\n";
            packageInfo = packageInfo + "Device model: " + Info.deviceModel + "\n";
          }
          PreferencesAccessor preferences = new PreferencesAccessor(PhoneTrack.context());
          if (preferences.getBoolean("logUsername"))
          {
            String username = preferences.getString("username");
            if (username != null && username.length() > 0)
            {
              packageInfo = packageInfo + "Username: " + username + "\n";
            }
          }
          outputStream.write(packageInfo.getBytes());
        }
        outputStream.write(message.getBytes());
        outputStream.close();
      }
      else
      {
        Log.e("PhoneTrack", "Error creating " + filename);
      }
    }
    catch (IOException e)
    {
      // We can't log this error because we are the log, so use Android's log
      Log.w("PhoneTrack", "Caught IOException " + e);
    }
  }
  
  /**
   * Logs an exception with extra comment and logs it to the error log, with level ERROR
   * @param message Extra message to include in the log
   * @param e Exception to be logged
   */
  public static void logException(String message, Exception e)
  {
    // A null exception message is logged as "Exception null".
    log(message + ": " + "Exception " + e.getMessage(), ERROR);
    
  }
  
  /**
   * Returns the pathname of a log file, including the number of the file
   * @param n The number of the file
   * @param logType The type of the log - ERROR or USAGE
   * @return The filename like "&lt;storage path&gt;/log/error_2.log"
   */
  public static String logFilename(Integer n, int logType)
  {
    // For example, n = 2 with ERROR gives "<storage path>/log/error_2.log", and a null n gives
    // "error.log" with no number.
    String filename = Info.storagePath + "/log/";
    filename = filename + ((logType == ERROR) ? "error" : "usage");
    if (n != null)
    {
      filename = filename + "_" + n;
    }
    filename = filename + ".log";
    return filename;
  }
  
  /**
   * Checks if there are missing log files and if so, renumbers the remaining ones to fill any gaps
   * @param logType The type of the log - ERROR or USAGE
   */
  private static void renumberLogFiles(int logType)
  {
    // Each gap is filled by the next higher existing file. After file 1 is deleted with 2 to 4
    // present, 2 becomes 1, 3 becomes 2 and 4 becomes 3, which frees 4.
    for (int i = 1; i <= MAX_N_LOG_FILES; i++)
    {
      File f = new File(logFilename(i, logType));
      if (!f.exists())
      {
        for (int j = i + 1; j <= MAX_N_LOG_FILES; j++)
        {
          File f2 = new File(logFilename(j, logType));
          if (f2.exists())
          {
            if (!f2.renameTo(f))
            {
              Log.e("PhoneTrack", "Failed to rename file from " + f.getAbsolutePath() +
                                  " to " + f2.getAbsolutePath());
            }
            break;
          }
        }
      }
    }
  }
  
  /**
   * <P>Returns the pathname of the log file to write to, and cleans up any old ones.</P> 
   * @param n The length of the message to be written
   * @param logType The type of the log - ERROR or USAGE
   * @return The pathname of the file to use, or null if it can't be created
   */
  private static String getLogFilename(int n, int logType)
  {
    // Searching down from the highest number finds the newest file first. With no files the loop
    // reaches 1 and returns it, so null is returned only if MAX_N_LOG_FILES is below 1.
    for (int i = MAX_N_LOG_FILES; i > 0; i--)
    {
      String filename = logFilename(i, logType);
      
      // Does the current log file exist?
      File logFile = new File(filename);
      
      if (logFile.exists())
      {
        // The total must be strictly under the limit. A 32700-byte file and a 100-character
        // message give 32800, so the next file is used.
        if ((logFile.length() + n) < MAX_SIZE_OF_LOG_FILE)
        {
          // There is room to add the message to this one
          return filename;
        }
        else if (i < MAX_N_LOG_FILES)
        {
          // This one is full, but there are still more to use
          // Use the next number, it will be created when the data is written
          return logFilename(i + 1, logType);
        }
        else
        {
          // The last one is full, so delete the oldest, renumber the files and
          // reuse the last filename, which will be a new file
          File oldestLogFile = new File(logFilename(1, logType));
          if (!oldestLogFile.delete())
          {
            Log.e("PhoneTrack", "Failed to delete file " + oldestLogFile.getAbsolutePath());
          }
          renumberLogFiles(logType);
          
          return filename; // filename was freed by the renumbering
        }
      }
      else if (i == 1)
      {
        // Can use this one, it will be created when the data is written
        return filename;
      }
    }

    // Failed to select a file
    return null;
  }
}
