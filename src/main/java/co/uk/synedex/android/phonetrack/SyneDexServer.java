/*
 * Talks HTTPS to one server for user registration, login, licence fetches, form uploads and
 * chunked compressed transfers of track and transaction-log files. logIn keeps the server's
 * Set-Cookie value in _sessionId, and most later requests send it back as the Cookie header. Each
 * request stores its status code, header fields and error code in shared fields, which callers
 * such as logIn, getUploadForm and beginSync read straight after the call. Large transfers are
 * FileLoader objects built by uploadJourneyData, uploadTransactionLog or downloadTransactionLog.
 * The caller runs init and then proceed, and each chunk becomes one HTTP request tagged with a
 * running byte offset.
 */
package co.uk.synedex.android.phonetrack;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class SyneDexServer {
	/**
	 * Used by the constructor only when the stored preferences have no "serverName" key. It is not
	 * final, so it can be changed before a SyneDexServer is built.
	 */
	public static String DefaultServerName = "www.routeserver.example";

	/**
	 * Result codes. Some are returned by register and logIn, and some are stored in _errorCode. An
	 * _errorCode of 0 means the last plain GET or POST got an HTTP answer of any status. NoSession
	 * shares the value 3 with RegistrationFailed.
	 */
	public static final int NoServerResponse = 1;
	public static final int InvalidHTTPStatus = 2;
	public static final int RegistrationFailed = 3;
	public static final int NoSession = 3;
	public static final int RegistrationAcknowledged = 4;
	public static final int InvalidUserNameOrPassword = 5;
	public static final int LoggedIn = 6;
	public static final int LicenceKeyReceived = 7;
	
	/**
	 * Both timeouts are in seconds and are multiplied by 1000 for HttpURLConnection. Short form
	 * requests use the short one. File uploads and chunk transfers use the long one.
	 */
	private static final int SHORT_CONNECTION_TIMEOUT = 15;
	private static final int LONG_CONNECTION_TIMEOUT = 90;
	
    /**
     * Receives a percentage from 0 to 100, worked out by a loader's getProgress.
     */
    public interface Callbacks {
        public void notifyProgress(final int percent);
    }
    
    /**
     * A non-static inner class, so every loader belongs to a SyneDexServer, and subclasses make
     * their HTTP calls through SyneDexServer.this. nvps holds the base form fields. Each request
     * copies them and adds a seqNo field and one more field. The caller must call init before
     * proceed.
     */
    public abstract class FileLoader {
        private String _filename = null;
        private String _urlStr = null;
        private String _referrer = null;
        private NameValuePair [] _nvps = null;
        private Callbacks _callbacks = null;
        
        public String filename() { return _filename; }
        public String urlStr() { return _urlStr; }
        public String referrer() { return _referrer; }
        public NameValuePair [] nvps() { return _nvps; }
        public Callbacks callbacks() { return _callbacks; }

        public FileLoader(String filename, String urlStr, String referrer, NameValuePair [] nvps, Callbacks callbacks) {
            _filename = filename;
            _urlStr = urlStr;
            _referrer = referrer;
            _nvps = nvps;
            _callbacks = callbacks;
        }
        
        /**
         * init opens the file and the codec, and returns false if the file cannot be opened.
         * proceed runs the transfer and returns true only when the whole transfer has completed.
         */
        abstract boolean init();
        abstract boolean proceed(SyneDexServer server);
        abstract int getProgress();
        abstract void updateProgress();
    }

    /**
     * Reads the file 1024 bytes at a time and compresses it into one CHUNK_SIZE output buffer.
     * Each filled buffer, and the final partial one, is posted as a single request. _seqNo is the
     * count of compressed bytes the server has already acknowledged.
     */
    public class CompressedFileUploader extends FileLoader {
        /**
         * _nBytes is the file length and _nSent is the number of uncompressed bytes read so far.
         * Together they give the progress percentage.
         */
        private long _nBytes;
        private long _nSent;
        private FileInputStream _fileInputStream = null;
        private Deflater _deflater = null;
        private byte [] _inputBuffer = null;
        private byte [] _outputBuffer = null;
        /**
         * _endOfInput becomes true once a read returns nothing more and finish has been called.
         */
        private boolean _endOfInput;
        /**
         * Number of compressed bytes waiting in _outputBuffer. A nonzero value means a chunk is
         * ready but has not yet been acknowledged.
         */
        private int _outputPos;
        private int _seqNo;
        /**
         * Sent as the "more" field. It is false only for the chunk that ends the deflate stream.
         */
        boolean _more;
        
        public CompressedFileUploader(String filename, String urlStr, String referrer, NameValuePair [] nvps, Callbacks callbacks) {
            super(filename, urlStr, referrer, nvps, callbacks);

            // init repeats this reset and also opens the file. Calling init again therefore
            // rewinds the buffers, the offset and the sequence number.
            _inputBuffer = new byte[INPUT_BUFFER_SIZE];
            _outputBuffer = new byte[CHUNK_SIZE];
            _endOfInput = false;
            _outputPos = 0;
            _seqNo = 0;
            _more = false;
        }

        /**
         * Returns false only when the file cannot be opened. No deflater exists in that case, so
         * proceed must not be called. On success it reports 0 percent.
         */
        public boolean init() {
            File file = new File(filename());
            try {
              _fileInputStream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                Logger.log("SyneDexServer::uploadCompressedFile: FileNotFoundException " + filename(), Logger.ERROR);
                return false;
            }
            // The true argument selects a raw deflate stream with no zlib header or checksum. The
            // downloader's Inflater(true) reads the same format.
            _deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
            _inputBuffer = new byte[INPUT_BUFFER_SIZE];
            _outputBuffer = new byte[CHUNK_SIZE];
            _endOfInput = false;
            _outputPos = 0;
            _seqNo = 0;
            callbacks().notifyProgress(0);
            _nBytes = file.length();
            _nSent = 0;
            return true;
        }
        
        /**
         * Returns true when _outputBuffer holds a chunk to send, and false when the stream has
         * ended or a read has failed. Input is fed only when the deflater asks for it, and each
         * deflate call appends output at _outputPos. For example, output keeps accumulating until
         * _outputPos reaches 8192. Once input has ended, any nonzero output is returned at once,
         * however short it is.
         */
        public boolean nextChunk() {
        	while (_deflater.finished() == false) {
                if (_endOfInput == false && _deflater.needsInput()) {
                    int nb = 0;
                    try {
                        // Reads at most 1024 bytes, the size of INPUT_BUFFER_SIZE. At end of file,
                        // read returns -1, which takes the else branch below.
                        nb = _fileInputStream.read(_inputBuffer, 0, 1024);
                    } catch (IOException e1) {
                        try {
                            _fileInputStream.close();
                        } catch (IOException e2) {
                        }
                        _deflater.end();
                        // The upload is incomplete, so proceed must not report it as finished.
                        _more = true;
                        Logger.log("SyneDexServer::uploadCompressedFile: IOException when reading" + filename(), Logger.ERROR);
                        return false;
                    }

                	if (nb > 0) {
	                    _deflater.setInput(_inputBuffer, 0, nb);
	                    // Counts bytes read from the file, not compressed bytes posted, so
	                    // progress tracks how much of the file has been consumed.
	                    _nSent += nb;
                	} else {
                		// After finish, later deflate calls flush the remaining compressed data
                		// until finished() turns true, which ends the loop.
                		_deflater.finish();
                		_endOfInput = true;
                	}
                }
                int nbDeflated = _deflater.deflate(_outputBuffer, _outputPos, CHUNK_SIZE - _outputPos);
                _outputPos += nbDeflated;
                if (_outputPos == CHUNK_SIZE || (_endOfInput && _outputPos > 0)) {
                    // A full buffer taken while the deflater still holds data is sent with
                    // more=True. The chunk that completes the stream is sent with more=False.
                    _more = !_deflater.finished();
                	return true;
                }
        	}
        	// The loop only ends here when the stream is finished and the last chunk has already
        	// been returned. Ending the deflater frees its native memory, and it must not be used
        	// again; the file is closed too.
        	_deflater.end();
        	try {
        		_fileInputStream.close();
        	} catch (IOException e) {
        	}
        	return false;
        }

        /**
         * A pending chunk (_outputPos nonzero) is sent before nextChunk is asked for another, so
         * calling proceed again after a failed post resends the same bytes with the same seqNo.
         * For example, compressed chunks of 8192, 8192 and 3000 bytes go out with seqNo 0, 8192
         * and 16384. Returns true only after the more=False chunk is acknowledged.
         */
        public boolean proceed(SyneDexServer server) {
            while (_outputPos != 0 || nextChunk()) {
                // A fresh array with two spare slots for seqNo and more, so the shared base fields
                // are never changed.
                NameValuePair [] nvps = new NameValuePair[nvps().length + 2];
        	    for (int i = 0; i < nvps().length; i++)
        	        nvps[i] = nvps()[i];
        	    nvps[nvps().length] = new NameValuePair("seqNo", Integer.toString(_seqNo));
                nvps[nvps().length + 1] = new NameValuePair("more", _more ? "True" : "False");
                // Succeeds only when the server replies with seqNo plus this chunk's length.
                if (SyneDexServer.this.uploadCompressedChunk(_outputBuffer, _outputPos, _seqNo, urlStr(), referrer(), nvps) == false) {
                	return false;
                }
                updateProgress();
                // The offset advances by compressed bytes, matching what the server acknowledged.
                // Clearing _outputPos lets the next pass ask nextChunk for more.
                _seqNo += _outputPos;
                _outputPos = 0;
            }
            // Reports progress once more after the loop, which also covers a file whose stream
            // produced no chunk in this call.
            updateProgress();
            return !_more;
        }
        
        public int getProgress() {
            // Percentage of the source file read so far. For example, 512000 of 1024000 bytes
            // gives 50. The multiply happens in long before the divide, so large files do not
            // truncate to 0 early. An empty file is wholly read from the start.
            return (_nBytes == 0) ? 100 : (int)(_nSent * 100 / _nBytes);
        }
        
        public void updateProgress() {
            callbacks().notifyProgress(getProgress());
        }
    }
    
    /**
     * Fetches a compressed file of known total length from the server in requests of at most
     * CHUNK_SIZE bytes, starting at offset _seqNo. Each piece is inflated straight into the output
     * file as it arrives. _nRem is the number of compressed bytes still to fetch.
     */
    public class CompressedFileDownloader extends FileLoader {
    	private FileOutputStream _fileOutputStream = null;
        private Inflater _inflater = null;
        private int _nRem;
        private int _nBytes;
        private int _seqNo;

        /**
         * nBytes is the compressed total. getProgress divides by it, and proceed calls getProgress
         * before anything else, so nBytes has to be above zero.
         */
        public CompressedFileDownloader(String filename, int nBytes, String urlStr, String referrer, NameValuePair [] nvps, Callbacks callbacks) {
            super(filename, urlStr, referrer, nvps, callbacks);
            
            _fileOutputStream = null;
            _nRem = nBytes;
            _nBytes = nBytes;
            _seqNo = 0;
        }

        /**
         * Opens the output file, which replaces any existing contents, and a raw inflater that
         * matches the uploader's nowrap deflater.
         */
        public boolean init() {
            File file = new File(filename());
            _fileOutputStream = null;
            try {
                _fileOutputStream = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                Logger.log("CompressedFileDownloader::init: FileNotFoundException " + filename(), Logger.ERROR);
                return false;
            }
            _inflater = new Inflater(true);
            _seqNo = 0;
            return true;
        }

        /**
         * Feeds the bytes just received to the inflater and inflates until it needs more input.
         * Each decompressed block is written to the file. A numRead of 0 feeds nothing. Returns
         * false on a write error or corrupt compressed data.
         */
        public boolean nextChunk(int numRead, byte [] downloadBuf) {
        	if (numRead > 0) {
                _inflater.setInput(downloadBuf, 0, numRead);
        	}

        	// Each inflate call yields at most 1024 bytes, so one 8192-byte compressed chunk can
        	// take many passes through the loop.
        	byte [] outputBuffer = new byte[INFLATE_BUFFER_SIZE];
        	while (_inflater.needsInput() == false) {
        		try {
        			int n = _inflater.inflate(outputBuffer);
        			try {
    		            _fileOutputStream.write(outputBuffer, 0, n);
					} catch (IOException e) {
						Logger.log("SyneDexServer::downloadTransactionLog: IOException " + e.getMessage(), Logger.ERROR);
                        return false;
					}
        		} catch (DataFormatException e) {
					Logger.log("SyneDexServer::downloadTransactionLog: DataFormatException " + e.getMessage(), Logger.ERROR);
                    return false;
				}
        	}
        	// The end of the deflate stream may arrive in any chunk. The inflater and the file are
        	// released only then, so later calls must not reach inflate again.
        	if (_inflater.finished()) {
        		_inflater.end();
        		try {
        			_fileOutputStream.close();
        		} catch (IOException e) {
        		}
        	}
        	return true;
        }
        
        /**
         * Each pass reports progress, stops once _nRem reaches zero, requests the next piece from
         * offset _seqNo, and inflates it. For example, with nBytes 20000 and full reads, the loop
         * reads 8192, 8192 and 3616 bytes and reports 0, 40, 81 and 100. Returns false on a failed
         * fetch or inflate.
         */
        public boolean proceed(SyneDexServer server) {
    	    int nToRead;

            while (true) {
    	        
                updateProgress();
                
    	        if (_nRem <= 0)
    	        	break;
    	        
    	        // Caps the last read at what remains, so for 3616 remaining bytes only 3616 are
    	        // read from the response.
    	        nToRead = (_nRem <= CHUNK_SIZE)? _nRem: CHUNK_SIZE;

    	        NameValuePair [] nvps = new NameValuePair[nvps().length + 2];
    	        for (int i = 0; i < nvps().length; i++)
    	            nvps[i] = nvps()[i];
    	        nvps[nvps().length] = new NameValuePair("seqNo", Integer.toString(_seqNo));
                // The server is always told CHUNK_SIZE. nToRead limits only how much of the
                // response is copied into the buffer.
                nvps[nvps().length + 1] = new NameValuePair("maxLength", Integer.toString(CHUNK_SIZE));

    	        byte [] downloadBuf = new byte[CHUNK_SIZE];
                int numRead = SyneDexServer.this.downloadCompressedChunk(downloadBuf, nToRead, urlStr(), nvps);

                if (numRead < 0 || nextChunk(numRead, downloadBuf) == false) {
                    return false;
                }

                // Advances by the bytes actually received. A short read is made up on the next
                // pass, which requests from the new offset.
                _nRem -= numRead;
    	        _seqNo += numRead;
            }
            return true;
        }
        
        public int getProgress() {
            // For example, a _seqNo of 4096 with _nBytes of 16384 gives 25. The multiply is done
            // in long, so large logs do not overflow.
            return (int)((long)_seqNo * 100 / _nBytes);
        }
        
        public void updateProgress() {
            callbacks().notifyProgress(getProgress());
        }
    }

	/**
	 * Comes from the "serverName" preference when present, and otherwise from DefaultServerName.
	 */
	private String _serverName;
	/**
	 * The raw Set-Cookie value saved by logIn, or a value passed to setSessionId. Requests send it
	 * back verbatim as the Cookie header.
	 */
	private String _sessionId;
    /**
     * These three hidden form values are scraped by getUploadForm and used by uploadFile and
     * uploadJourneyData. They stay null until getUploadForm has run.
     */
    private String _maxFileSize;
    private String _userId;
    private String _posDevId;
    /**
     * These three fields describe the most recent request and are overwritten by the next one.
     * Callers therefore read them straight after the call they care about.
     */
    private Integer _responseCode = null;
    private Map<String,List<String>> _headerFields = null;
    private Integer _errorCode = null;
    private String _lastErrorMessage = null;
    
	/**
	 * On Android versions before Froyo, sets the process-wide http.keepAlive property to false,
	 * which affects every later HttpURLConnection. The server name is read from preferences once,
	 * here.
	 */
	public SyneDexServer(Context context) {
		super();
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO)
        {
                System.setProperty("http.keepAlive", "false");
        }
        PreferencesAccessor prefs = new PreferencesAccessor(context);
        if (prefs.hasKey("serverName")) {
            _serverName = prefs.getString("serverName");
        } else {
            _serverName = DefaultServerName;
        }
		_sessionId = null;
        _maxFileSize = null;
        _userId = null;
        _posDevId = null;
        _lastErrorMessage = null;
	}

	public String getSessionId() {
	    return _sessionId;
	}
	
	public void setSessionId(String sessionId) {
	    _sessionId = sessionId;
	}
	
	public Integer getErrorCode() {
	    return _errorCode;
	}

    public String getLastErrorMessage() {
        return _lastErrorMessage;
    }
	
    /**
     * Finds a hidden input whose name begins with the given text, then returns the text between
     * the first pair of quotes after the next "value". For example, <input type="hidden"
     * name="userId" value="42"> gives "42". Returns null when no such input exists.
     */
    public String parameter(String name, String page) {
        int start;
        int length;
        String value = null;

        start = page.indexOf("<input type=\"hidden\" name=\"" + name);
        if (start >= 0) {
            start = page.indexOf('\"', page.indexOf("value", start)) + 1;
            length = page.indexOf('\"', start) - start;
            value = page.substring(start, start + length);
        }
        return value;
    }
    
	/**
	 * Matches the header name without regard to case, and returns a value only when that header
	 * has exactly one value. It needs _headerFields from an earlier request. The fieldName null
	 * check skips the entry HttpURLConnection keeps for the status line.
	 */
	private String headerField(String name) {
		String headerValue = null;
		for (Map.Entry<String, List<String>> entry : _headerFields.entrySet()) {
			String fieldName = entry.getKey(); 
			if (fieldName != null && fieldName.equalsIgnoreCase(name)) {
				List<String> fieldValue = entry.getValue();
				if (fieldValue != null && fieldValue.size() == 1) {
					headerValue = fieldValue.get(0);
					break;
				}
			}
		}
		return headerValue;
	}

    protected void disableConnectionReuseIfNecessary(){
        // Turn off HTTP keep-alive on SDK versions before Froyo
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO)
        {
                System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Returns the body only for a 200 answer. Any other status returns null but leaves _errorCode
     * at 0, while an exception returns null with NoServerResponse. Redirects are not followed, so
     * callers can see a 302 through _responseCode.
     */
    public String invokeGET(String urlStr) {
        HttpURLConnection connection = null;
        String responseBody = null;
        try {
            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("GET");
            if (_sessionId != null)
                connection.setRequestProperty("Cookie", _sessionId);
            // Disable retrieval of compressed content
            connection.setRequestProperty("Accept-Encoding", "identity");
                
            connection.setConnectTimeout(SHORT_CONNECTION_TIMEOUT * 1000);
            connection.setReadTimeout(SHORT_CONNECTION_TIMEOUT * 1000);
 
            // Asking for the header fields sends the request and waits for the response headers.
            _headerFields = connection.getHeaderFields();
            int responseCode = connection.getResponseCode();
            _responseCode = responseCode;
            if (responseCode == HTTP_STATUS_CODE_OK) {
                //read the response body
                BufferedReader br = new BufferedReader(new InputStreamReader((connection.getInputStream())));
     
                StringBuilder result = new StringBuilder();
                String line;
                while((line = br.readLine()) != null) {
                    // Each line gets a "\n" appended, so the body ends with a newline and its
                    // original line endings are replaced.
                    result.append(line + "\n");
                }
                responseBody = result.toString();
            }
            _errorCode = 0;
        } catch (Exception e) {
            Logger.log("SyneDexServer::invokeGET: " + e.getMessage(), Logger.ERROR);
            responseBody = null;
            _errorCode = NoServerResponse;
        }
        // The connection is disconnected on every path, after success or failure alike.
        if (connection != null)
            connection.disconnect();
        return responseBody;
    }
    
    /**
     * Works like invokeGET, but sends postParams as a form-encoded body. The result and the
     * _errorCode rules are the same: a body only for 200, 0 for any HTTP answer, and
     * NoServerResponse on an exception.
     */
    public String invokePOST(String urlStr, String postParams) {
    	HttpURLConnection connection = null;
        String responseBody = null;
        try {
            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
        	connection.setRequestProperty( "Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The character count equals the byte count, because writeBytes writes one byte per
            // char and URL-encoded parameters are ASCII.
            connection.setRequestProperty("Content-Length", Integer.toString(postParams.length()));
        	
            // Disable retrieval of compressed content
            connection.setRequestProperty("Accept-Encoding", "identity");
            
            if (_sessionId != null)
                connection.setRequestProperty("Cookie", _sessionId);
            connection.setConnectTimeout(SHORT_CONNECTION_TIMEOUT * 1000);
            connection.setReadTimeout(SHORT_CONNECTION_TIMEOUT * 1000);
                
            connection.connect();

            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(postParams);
            wr.flush();
            wr.close();
 
            _headerFields = connection.getHeaderFields();
            int responseCode = connection.getResponseCode();
            _responseCode = responseCode;
            if (responseCode == HTTP_STATUS_CODE_OK) {
                //read the response body
                BufferedReader br = new BufferedReader(new InputStreamReader((connection.getInputStream())));
     
                StringBuilder result = new StringBuilder();
                String line;
                while((line = br.readLine()) != null) {
                    result.append(line + "\n");
                }
                responseBody = result.toString();
            }
            _errorCode = 0;
        } catch (Exception e) {
            Logger.log("SyneDexServer:register " + e.getMessage(), Logger.ERROR);
            responseBody = null;
            _errorCode = NoServerResponse;
        }
        if (connection != null)
            connection.disconnect();
        return responseBody;
    }
    
    /**
     * Success is recognised by marker text in the returned page. Otherwise the text between the
     * first <em> and </em> is kept as _lastErrorMessage, and any earlier message stays if none is
     * found. A null body returns _errorCode, which is 0 for a non-200 answer and NoServerResponse
     * when no answer came.
     */
    public int register(String username, String password, String confirmedPassword, String emailAddress) {
        String urlStr = "https://" + _serverName + "/user/register.php";
        String postParams =
        		"username=" + URLEncoder.encode(username) +
        		"&password=" + URLEncoder.encode(password) +
        		"&confirmedPassword=" + URLEncoder.encode(confirmedPassword) +
        		"&emailAddress=" + URLEncoder.encode(emailAddress);
        String responseBody = invokePOST(urlStr, postParams);
        if (responseBody != null) {
            if (responseBody.indexOf("User registration acknowledgement") >= 0) {
                return RegistrationAcknowledged;
            }
            int tagStart = responseBody.indexOf("<em>");
            int tagEnd = responseBody.indexOf("</em>");
            if (tagStart >= 0 && tagEnd >= 0) {
                _lastErrorMessage = responseBody.substring(tagStart + 4, tagEnd);
            }
            return RegistrationFailed;
        } else {
            return _errorCode;
        }
    }
    
    /**
     * A successful login answers with a redirect, which is not followed, whose Location is exactly
     * "home.php". A 200 answer means the login page came back again. An exception returns
     * NoServerResponse through _errorCode, and any other answer returns NoServerResponse as well.
     */
    public int logIn(String username, String password) {
        String urlStr = "https://" + _serverName + "/user/authLogin.php";
        String postParams =
        		"username=" + URLEncoder.encode(username) +
        		"&password=" + URLEncoder.encode(password);
        invokePOST(urlStr, postParams);
        if (_errorCode != 0)
            return _errorCode;
        if (_responseCode == HTTP_STATUS_CODE_OK) {
            // The login page was returned - invalid username or password.
            return InvalidUserNameOrPassword;
        }
        String location = headerField("Location");
        if (location != null && location.equalsIgnoreCase("home.php")) {
            // The whole single Set-Cookie value is kept as is and replayed as the Cookie header on
            // later requests.
            _sessionId = headerField("Set-Cookie");
            return LoggedIn;
        }
        return NoServerResponse;
    }

    /**
     * Posts the product name, the signed data, its signature and the device id. Returns the
     * response body for a 200 answer, or null otherwise.
     */
    public String fetchLicence(String signedDataStr, String signature, String deviceId) {
        String urlStr = "https://" + _serverName + "/remote/Android/Market/featureLicence.php";
        String postParams =
                "productName=" + URLEncoder.encode("PhoneTrack") +
                "&signedData=" + URLEncoder.encode(signedDataStr) +
                "&signature=" + URLEncoder.encode(signature) +
                "&deviceId=" + URLEncoder.encode(deviceId);
        return invokePOST(urlStr, postParams);
    }

    /**
     * deviceId is placed in the query string without URL encoding, so it must contain only
     * URL-safe characters.
     */
    public String fetchLicence(String deviceId) {
        String urlStr = "https://" + _serverName + "/user/remote/featureLicence.php" +
                "?productName=PhoneTrack" +
        		"&deviceId=" + deviceId;
        return invokeGET(urlStr);
    }

    /**
     * Returns true only when all three hidden fields were found in the form page. A 302 answer in
     * place of the page sets _errorCode to NoSession.
     */
    public boolean getUploadForm() {
        String urlStr = "https://" + _serverName + "/user/uploadForm.php";
        String responseBody = invokeGET(urlStr);
        if (responseBody != null) {
            _maxFileSize = parameter("MAX_FILE_SIZE", responseBody);
            _userId = parameter("userId", responseBody);
            _posDevId = parameter("posDevId", responseBody);
            return !(_maxFileSize == null || _userId == null || _posDevId == null);
        } else if (_errorCode == 0 && _responseCode == HTTP_STATUS_REDIRECT) {
            // A redirect instead of the form means there is no valid session.
            _errorCode = NoSession;
        }
        return false;
    }

    /**
     * Posts the file as multipart form data using the fields from getUploadForm, so that must have
     * succeeded first. With wrapInGpx, the file body is wrapped in a GPX header and track and segment
     * tags, so the file is expected to hold only track points.
     */
    public boolean uploadFile(String filePath, boolean wrapInGpx) {
        File file = new File(filePath);
        try {
            URL url = new URL("https://" + _serverName + "/remoteDiagnostics/upload.php");

            // A random boundary keeps the separator from appearing inside the uploaded file's
            // bytes.
            String boundary =  "----------" + UUID.randomUUID();

            // setFollowRedirects changes the default for later connections. This connection turns
            // redirects off below so that its Location header can be read.
            HttpURLConnection.setFollowRedirects(true);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setRequestProperty(
                    "Accept",
                    "image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/x-shockwave-flash, " +
                    "application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, " +
                    "application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, " +
                    "application/x-ms-application, */*");
            connection.setRequestProperty("Accept-Language", "en-gb");
            connection.setRequestProperty("UA_CPU", "x86");
            connection.setRequestProperty("Accept-Encoding", "identity");
            // Set without a null check, so logIn, which stores the cookie, is expected to have
            // succeeded first.
            connection.setRequestProperty("Cookie", _sessionId);
            connection.setRequestProperty("pragma", "no-cache");
            connection.setRequestProperty("Referer", "https://" + _serverName + "/user/uploadForm.php");
            connection.setConnectTimeout(LONG_CONNECTION_TIMEOUT * 1000);
            connection.setReadTimeout(LONG_CONNECTION_TIMEOUT * 1000);
        
            String maxFileSize = _maxFileSize;
            String userId = _userId;
            String posDevId = _posDevId;
            String fieldName = "logFile";
            String fileName = file.getName();
            String contentType = "application/octet-stream";

            FileInputStream inputStream = new FileInputStream(new File(filePath));

            // The multipart preamble holds the three scraped form fields and then the header of
            // the file part. The file bytes follow directly after it.
            byte[] beginData = (
                    "--" + boundary + "\r\n" +
                    "Content-Disposition: form-data; name=\"MAX_FILE_SIZE\"\r\n\r\n" + maxFileSize + "\r\n" +
                    "--" + boundary + "\r\n" +
                    "Content-Disposition: form-data; name=\"userId\"\r\n\r\n" + userId + "\r\n" +
                    "--" + boundary + "\r\n" +
                    "Content-Disposition: form-data; name=\"posDevId\"\r\n\r\n" + posDevId + "\r\n" +
                    "--" + boundary + "\r\n" +
                    "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"\r\n" +
                    "Content-Type: " + contentType + "\r\n\r\n").getBytes("UTF-8");

            byte[] endData = ("\r\n--" + boundary + "--\r\n").getBytes();

            String startXml = "";
            String endXml = "";
            if (wrapInGpx) {
            	ByteArrayOutputStream baos = new ByteArrayOutputStream();
            	GPXWriter gpxWriter = new GPXWriter(baos);
            	gpxWriter.header();
            	gpxWriter.openTag("trk");
            	gpxWriter.endOpenTag(true);
            	gpxWriter.openTag("trkseg");
            	gpxWriter.endOpenTag(true);
            	gpxWriter.flush();
            	startXml = baos.toString();

                baos = new ByteArrayOutputStream();
                gpxWriter = new GPXWriter(baos);
                gpxWriter.closeTag("trkseg");
                gpxWriter.closeTag("trk");
                gpxWriter.closeTag("gpx");
                gpxWriter.flush();
                endXml = baos.toString();
            }

            // Declares the total body length up front. It must equal the bytes written below, or
            // the server will read a truncated or overlong body.
            connection.setRequestProperty("Content-Length", Long.toString(
                    beginData.length +
                    startXml.length() +
                    file.length() +
                    endXml.length() +
                    endData.length));

            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
            dos.write(beginData);
            dos.write(startXml.getBytes());
        
            // Copies the file in blocks the size of available(), capped at MAX_FILE_SIZE parsed as
            // an integer. A non-numeric _maxFileSize throws, the catch below handles it, and the
            // method returns false.
            int bread = Math.min(inputStream.available(), Integer.parseInt(_maxFileSize));
            byte buffer[] = new byte[bread];
            while (inputStream.read(buffer, 0, bread) > 0) {
                dos.write(buffer, 0, bread);
                bread = Math.min(inputStream.available(), Integer.parseInt(_maxFileSize));
            }

            dos.write(endXml.getBytes());
            dos.write(endData);

            inputStream.close();

            dos.flush();
            dos.close();
            _headerFields = connection.getHeaderFields();
            // A 200 here means the form page was returned, so it counts as failure. Success is a
            // redirect whose Location contains "success".
            if (connection.getResponseCode() == HTTP_STATUS_CODE_OK)
            	return false;
            String location = headerField("Location");
            if (location != null && location.contains("success")) {
            	return true;
            }
        } catch (Exception e) {
        	Logger.log("SyneDexServer:uploadFile " + file + ": " + e.getMessage(), Logger.ERROR);
        }
        return false;
    }
    /**
     * Posts a file with no cookie, no user fields and a fixed MAX_FILE_SIZE of 32768. Unlike
     * uploadFile, a plain 200 answer counts as success here. Exceptions are dropped without
     * logging, and the method returns false.
     */
    public boolean uploadDiagnosticsFile(String filePath) {
        File file = new File(filePath);
        HttpURLConnection connection = null;
        try {
            URL url = new URL("https://" + _serverName + "/remoteDiagnostics/upload.php");

            String boundary =  "----------" + UUID.randomUUID();

            HttpURLConnection.setFollowRedirects(true);
            connection = (HttpURLConnection) url.openConnection();
            if (connection == null)
            	return false;
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setRequestProperty(
                    "Accept",
                    "image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/x-shockwave-flash, " +
                    "application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, " +
                    "application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, " +
                    "application/x-ms-application, */*");
            connection.setRequestProperty("Accept-Language", "en-gb");
            connection.setRequestProperty("UA_CPU", "x86");
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("pragma", "no-cache");
            connection.setConnectTimeout(LONG_CONNECTION_TIMEOUT * 1000);
            connection.setReadTimeout(LONG_CONNECTION_TIMEOUT * 1000);
        
            String fieldName = "logFile";
            String fileName = file.getName();
            String contentType = "application/octet-stream";

            FileInputStream inputStream = new FileInputStream(new File(filePath));

            byte[] beginData = (
                    "--" + boundary + "\r\n" +
                    "Content-Disposition: form-data; name=\"MAX_FILE_SIZE\"\r\n\r\n" + "32768" + "\r\n" +
                    "--" + boundary + "\r\n" +
                    "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"\r\n" +
                    "Content-Type: " + contentType + "\r\n\r\n").getBytes("UTF-8");

            byte[] endData = ("\r\n--" + boundary + "--\r\n").getBytes();

            connection.setRequestProperty("Content-Length", Long.toString(
                    beginData.length +
                    file.length() +
                    endData.length));

            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
            dos.write(beginData);
        
            // Copies in blocks of at most 1024 bytes, sized by available().
            final int bchunk = 1024;
            int bread = Math.min(inputStream.available(), bchunk);
            byte buffer[] = new byte[bchunk];
            while (inputStream.read(buffer, 0, bread) > 0) {
                dos.write(buffer, 0, bread);
                bread = Math.min(inputStream.available(), bchunk);
            }

            dos.write(endData);

            inputStream.close();

            dos.flush();
            dos.close();
            if (connection.getResponseCode() == HTTP_STATUS_CODE_OK) {
            	connection.disconnect();
            	return true;
            }
        } catch (Exception e) {
        }
        if (connection != null)
        	connection.disconnect();
    	return false;
    }

    /**
     * Posts one chunk as multipart data: one part for each name-value pair in order, then the
     * bytes as a file part named "chunk". The server must reply with a number equal to seqNo plus
     * len. For example, with seqNo 8192 and len 8192, the reply must be 16384. A non-200 answer
     * sets _errorCode to RegistrationFailed.
     */
    protected boolean uploadCompressedChunk(byte [] data, int len, int seqNo, String urlPath, String referrer, NameValuePair [] nvps) {
    	HttpURLConnection connection = null;
        try {
            URL url = new URL("https://" + _serverName + urlPath);

            String boundary =  "----------" + UUID.randomUUID();

            HttpURLConnection.setFollowRedirects(true);
            connection = (HttpURLConnection) url.openConnection();
            if (connection == null) {
            	Logger.log("uploadCompressedChunk: null return from openConnection", Logger.ERROR);
            	return false;
            }
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setRequestProperty(
                    "Accept",
                    "image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/x-shockwave-flash, " +
                    "application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, " +
                    "application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, " +
                    "application/x-ms-application, */*");
            connection.setRequestProperty("Accept-Language", "en-gb");
            connection.setRequestProperty("UA_CPU", "x86");
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (_sessionId != null)
                connection.setRequestProperty("Cookie", _sessionId);
            connection.setRequestProperty("pragma", "no-cache");
            if (referrer != null)
                connection.setRequestProperty("Referer", "https://" + _serverName + referrer);
            connection.setConnectTimeout(LONG_CONNECTION_TIMEOUT * 1000);
            connection.setReadTimeout(LONG_CONNECTION_TIMEOUT * 1000);
        
            StringBuilder beginDataStringBuilder = new StringBuilder();
            for (int i = 0; i < nvps.length; i++) {
                beginDataStringBuilder.append("--" + boundary).append("\r\n");
                beginDataStringBuilder.append("Content-Disposition: form-data; name=\"" + nvps[i].name() + "\"").append("\r\n");
                beginDataStringBuilder.append("\r\n");
                beginDataStringBuilder.append(nvps[i].value()).append("\r\n");
            }
            beginDataStringBuilder.append("--" + boundary).append("\r\n");
            beginDataStringBuilder.append("Content-Disposition: form-data; name=\"").append("logFile").append("\"; filename=\"").append("chunk").append("\"").append("\r\n");
            beginDataStringBuilder.append("Content-Type: ").append("application/octet-stream").append("\r\n");
            beginDataStringBuilder.append("\r\n");

            byte[] beginData = beginDataStringBuilder.toString().getBytes("UTF-8");
            byte[] endData = ("\r\n--" + boundary + "--\r\n").getBytes();

            // Only the first len bytes of data are sent, and the length counts only those bytes.
            connection.setRequestProperty("Content-Length", Long.toString(
                    beginData.length +
                    len +
                    endData.length));

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.write(beginData);
            outputStream.write(data, 0, len);
            outputStream.write(endData);

            outputStream.flush();
            outputStream.close();
            
            _headerFields = connection.getHeaderFields();
            _responseCode = connection.getResponseCode();

            if (_responseCode != HTTP_STATUS_CODE_OK) {
            	connection.disconnect();
            	Logger.log("uploadCompressedChunk: unexpected status code " + Integer.toString(_responseCode), Logger.ERROR);
            	_errorCode = RegistrationFailed;
            	return false;
            }
        	
            //read the response body
            BufferedReader br = new BufferedReader(new InputStreamReader((connection.getInputStream())));
 
            StringBuilder result = new StringBuilder();
            String line;
            while((line = br.readLine()) != null) {
                result.append(line + "\n");
            }
            // The reply is trimmed before parsing, which removes the newline that the read loop
            // adds. A reply that is not a number falls through to the mismatch log.
            String receivedSeqNo = result.toString();
            try {
                int intSeqNo = Integer.parseInt(receivedSeqNo.trim());
            	if (intSeqNo == seqNo + len) {
                	connection.disconnect();
                	return true;
            	}
            } catch (NumberFormatException e) {}
            Logger.log("uploadCompressedChunk: received " + receivedSeqNo + ", expected " + Integer.toString(seqNo + len), Logger.ERROR);
        } catch (Exception e) {
            Logger.log("SyneDexServer::uploadCompressedChunk: " + e.getMessage(), Logger.ERROR);
        }
        if (connection != null)
        	connection.disconnect();
    	return false;
    }

    /**
     * Builds the query string from the pairs without URL encoding, so their values must be
     * URL-safe. The ones built in this class are digits. Returns the byte count from a single
     * read, which can be fewer than maxLength, or -1 on failure. data must hold at least maxLength
     * bytes.
     */
    public int downloadCompressedChunk(byte [] data, int maxLength, String urlPath, NameValuePair [] nvps) {
    	String getUrl = "";
    	for (int i = 0; i < nvps.length; i++) {
    		getUrl += (i == 0? "?": "&") + nvps[i].name() + "=" + nvps[i].value();
    	}
    	getUrl = "https://" + _serverName + urlPath + getUrl;
    	
    	HttpURLConnection connection = null;
        try {
            URL url = new URL(getUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("GET");
            if (_sessionId != null)
                connection.setRequestProperty("Cookie", _sessionId);
            // Disable retrieval of compressed content
            connection.setRequestProperty("Accept-Encoding", "identity");
                
            connection.setConnectTimeout(LONG_CONNECTION_TIMEOUT * 1000);
            connection.setReadTimeout(LONG_CONNECTION_TIMEOUT * 1000);
 
            _headerFields = connection.getHeaderFields();
            _responseCode = connection.getResponseCode();

            if (_responseCode != HTTP_STATUS_CODE_OK) {
            	connection.disconnect();
            	Logger.log("downloadCompressedChunk: unexpected status code " + Integer.toString(_responseCode), Logger.ERROR);
            	_errorCode = RegistrationFailed;
            	return -1;
            }
        	
            //read the response body
            DataInputStream d_is = new DataInputStream((connection.getInputStream()));
            // One read call returns what is available, and -1 at end of stream. Callers must
            // handle short counts, as proceed does by advancing by the returned number.
            return d_is.read(data, 0, maxLength);
        } catch (Exception e) {
            Logger.log("SyneDexServer::invokeGET: " + e.getMessage(), Logger.ERROR);
        }
        _errorCode = NoServerResponse;
        return -1;
    }
    
    /**
     * Uses the values scraped by getUploadForm, so that call should succeed first or the fields
     * will be sent as null. Returns a loader that has not started yet.
     */
    public FileLoader uploadJourneyData(String filePath, Callbacks callbacks) {
        NameValuePair [] nvps = new NameValuePair[3];
        nvps[0] = new NameValuePair("MAX_FILE_SIZE", _maxFileSize);
        nvps[1] = new NameValuePair("userId", _userId);
        nvps[2] = new NameValuePair("posDevId", _posDevId);
        
        return new CompressedFileUploader(filePath, "/user/upload.php", "/user/uploadForm.php", nvps, callbacks);
    }

    /**
     * The optional dateTime is URL-encoded and sent only when it is not null. The body is returned
     * unparsed for the caller to read.
     */
    public String beginSync(String dateTime) {
        String urlStr = "https://" + _serverName + "/user/transactionLog/beginSync.php";
        String postParams =
                "positionDeviceType=PhoneTrack_Android";
        if (dateTime != null)
            postParams += "&dateTime=" + URLEncoder.encode(dateTime);
        String responseBody = invokePOST(urlStr, postParams);
        // As for the upload form, a redirect means there is no valid session.
        if (responseBody == null && _errorCode == 0 && _responseCode == HTTP_STATUS_REDIRECT)
            _errorCode = NoSession;
        return responseBody;
    }

    /**
     * Uses a fixed MAX_FILE_SIZE and the given user id, with no Referer header.
     */
    public FileLoader uploadTransactionLog(String filePath, int userId, Callbacks callbacks) {
        NameValuePair [] nvps = new NameValuePair[2];
        nvps[0] = new NameValuePair("MAX_FILE_SIZE", "32000000");
        nvps[1] = new NameValuePair("id", Integer.toString(userId));
        
        return new CompressedFileUploader(filePath, "/user/transactionLog/upload.php", null, nvps, callbacks);
    }

    /**
     * totalBytes is the compressed size to fetch, and the loader uses it to end its loop and to
     * compute progress.
     */
    public FileLoader downloadTransactionLog(String filePath, int totalBytes, int userId, Callbacks callbacks) {
        NameValuePair [] nvps = new NameValuePair[1];
        nvps[0] = new NameValuePair("id", Integer.toString(userId));
        
        return new CompressedFileDownloader(filePath, totalBytes, "/user/transactionLog/download.php", null, nvps, callbacks);
    }
    
    public boolean commitSync(int userId) {
        String urlStr = "https://" + _serverName + "/user/transactionLog/commitSync.php";
        String postParams =
                "id=" + Integer.toString(userId);
        String responseBody = invokePOST(urlStr, postParams);
        // The commit counts only if the server answered 200 with a blank body. invokePOST returns a
        // body only on 200, so a null body (another status, or no answer) fails.
        return (responseBody != null && responseBody.trim().length() == 0);
    }
    
	/**
	 * 302 is the status the code checks to detect a missing session, and it is how logIn and
	 * uploadFile recognise success.
	 */
	public static final int HTTP_STATUS_CODE_OK = 200;
	public static final int HTTP_STATUS_NOT_FOUND = 404;
  	public static final int HTTP_STATUS_REDIRECT =  302;

  	public static final int INFLATE_BUFFER_SIZE = 1024;
  	public static final int INPUT_BUFFER_SIZE = 1024;
  	/**
  	 * The most compressed bytes carried by one HTTP request, for upload and download alike.
  	 * INFLATE_BUFFER_SIZE sizes the decompression output, and INPUT_BUFFER_SIZE sizes the file
  	 * read buffer.
  	 */
  	public static final int CHUNK_SIZE = 8192;
}
