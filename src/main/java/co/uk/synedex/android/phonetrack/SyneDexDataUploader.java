package co.uk.synedex.android.phonetrack;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Two-step state machine: first the server upload form is fetched, then the exported file is sent
 * through a FileLoader. init must succeed before proceed is called.
 */
public class SyneDexDataUploader 
{
	public static final String JOURNEY_LOG_DATA_FILENAME = "syneDexData.xml";
	private static final int GET_UPLOAD_FORM_STATE = 1;
	private static final int UPLOAD_STATE = 2;

    private SyneDexDataWriter.Callbacks _dataPreparationCallbacks;
    private SyneDexServer.Callbacks _dataTransferCallbacks;
	private Context _context;
	private int _state = 0;
	
	private String _pathname = null;
	private String _filename = null;

	private SyneDexServer.FileLoader _fileUploader = null;
	
	public SyneDexDataUploader(SyneDexDataWriter.Callbacks dataPreparationCallbacks, SyneDexServer.Callbacks dataTransferCallbacks, Context context) 
	{
	    _dataPreparationCallbacks = dataPreparationCallbacks;
		_dataTransferCallbacks = dataTransferCallbacks;
		_context = context;
		_fileUploader = null;
		
		_state = GET_UPLOAD_FORM_STATE;
	}
	
	public boolean init(Integer positionLogId, Integer expenseLogId)
	// writes journey log data to file
	{
		DatabaseAccessor db = new DatabaseAccessor(_context);
	    _pathname = FileUtils.applicationDirectory(_context);
        _filename = JOURNEY_LOG_DATA_FILENAME;
		
        // If the file cannot be created, return before opening a writer; the database is still
        // closed on this path.
        if (!FileUtils.ensureFileExists(_pathname + "/" + _filename))
        // can't create file?
        {
        	db.close();
        	return false;
        }

        // create file 'contents' filepath
		File file = new File(_pathname, _filename);

	 	try
	 	// export data to file
	 	{
	 		// The file is truncated so a previous export is never mixed into this upload.
	 		BufferedWriter fileWriter = new BufferedWriter(new FileWriter(file, false));	// false means don't append (just overwrite the file) (and if it doesn't exist we create it at this point anyway)
	 		new SyneDexDataWriter(fileWriter, _dataPreparationCallbacks).exportDatabase(positionLogId, expenseLogId, db, _context);
	 		fileWriter.close();
	 	}
		catch(IOException ex)
		// exception occurred writing to file
		{
			// On a write failure the writer is left unclosed, and the partial file stays on disk.
			db.close();
			Logger.log("Error creating or writing to " + file + ": " + ex.getMessage(), Logger.ERROR);
			return false;
		}
	 	
	   	db.close();
	   	
	   	return true;
	}

	public boolean proceed(SyneDexServer server)
	{
		boolean finished = true;

		// The loop keeps going only after the form step succeeds, so that step can move straight
		// into the upload in the same call. A failed form step ends the loop, and a later call
		// retries from GET_UPLOAD_FORM_STATE.
		do
		{
			switch (_state)
			{
			case GET_UPLOAD_FORM_STATE:
				if (!server.getUploadForm())
					finished = false;
				else
					_state = UPLOAD_STATE;	// move to next state
				break;
			case UPLOAD_STATE:
				// The uploader is created once and reused on later calls, so repeated proceed
				// calls keep the transfer going instead of restarting it. One whose init failed
				// is dropped, so the next call makes a new one.
				if (_fileUploader == null)
				// no current uploader
				{
					_fileUploader = server.uploadJourneyData(_pathname + "/" + _filename, _dataTransferCallbacks);
					if (!_fileUploader.init())
					{
						_fileUploader = null;
						return false;
					}
				}
				return _fileUploader.proceed(server);
			}
		}
		while (finished);

		return false;	// we can only be here if finished is set false
	}

	public int getProgress()
	{
		// Reports 0 until the upload stage has created an uploader.
		return (_fileUploader != null? _fileUploader.getProgress() : 0);
	}

	public void updateProgress()
	{
		if (_fileUploader != null)
			_fileUploader.updateProgress();
	}
}
