package co.uk.synedex.android.phonetrack;

import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

// Logs uncaught exceptions, with their causes, and then chains to the previous handler...
public class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler
{
    private Thread.UncaughtExceptionHandler _uncaughtExceptionHandler;
         
    /**
     * Installs the handler on the calling thread only, once: a pooled thread used again keeps the
     * logger it has.
     */
    public static void use()
    {
        if (Thread.currentThread().getUncaughtExceptionHandler() instanceof UncaughtExceptionLogger)
            return;
        UncaughtExceptionLogger logger = new UncaughtExceptionLogger();   
        Thread.currentThread().setUncaughtExceptionHandler( logger );
    }
    
    /**
     * Must be constructed before being installed. Otherwise it would capture itself as the
     * previous handler and chain into itself.
     */
    public UncaughtExceptionLogger()
    {
        // Remember the thread's current handler so that we can chain to it when we're done...
        _uncaughtExceptionHandler = Thread.currentThread().getUncaughtExceptionHandler();  
    }
         
    public void uncaughtException(Thread thread, Throwable ex)
    {
        String report = "";
         
        report += "Uncaught Exception\n";
        
        report += "Stack trace:\n";
        // The IOException can only come from closing the StringWriters.
        try
        {    	
        	Writer writer = new StringWriter();
        	ex.printStackTrace(new PrintWriter(writer));
        	writer.flush();
        	report += writer.toString();
        	writer.close();
           
        	Throwable cause = ex.getCause();
        	while (cause != null)
        	{
        		report += "Cause:\n";
            	writer = new StringWriter();
            	cause.printStackTrace(new PrintWriter(writer));
            	writer.flush();
            	report += writer.toString();
            	writer.close();
            	cause = cause.getCause();
        	}
         
        	Logger.log( report, Logger.ERROR );
        }
        catch (IOException iOException )
        {
        	Log.w( "PhoneTrack", "Caught IOException " + iOException );
        }
         
        // Chaining keeps the previous handler's behaviour after logging. A live thread without its
        // own handler returns its ThreadGroup, so this is not null there.
        _uncaughtExceptionHandler.uncaughtException(thread, ex);
   }
   
}
