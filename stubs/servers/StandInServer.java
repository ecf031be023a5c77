// Stands in for the app's own server (the web site's user, upload, transaction-log, diagnostics and
// licence endpoints that SyneDexServer talks to), which can't be had here. It is not app code: it
// serves the protocol as the client uses it, over HTTPS on 127.0.0.1, for tests and for trying the
// app by hand.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps everything in memory: users, sessions (cookie SID, no expiry), one position device per
 * user, journey data uploads (the inflated SyneDexData XML), each user's transaction log and the
 * diagnostics files. The key store is the file named by javax.net.ssl.trustStore (the build's
 * target/test-server.p12, which the tests also trust), or target/test-server.p12 if unset.
 *
 * Transaction-log sync: beginSync opens a sync for the calling session and snapshots the user's
 * transactions stamped after the dateTime sent. Its reply carries userId, nBytes (length of the
 * raw-deflate snapshot) and dateTime (this sync's stamp) as hidden inputs. commitSync stores the
 * uploaded transactions under that same stamp, so a client that sends the stamp back next time
 * does not get its own transactions again. A newer beginSync for the same user replaces an open
 * sync, whose later steps are then refused with 409; so a commit never lands under a stamp older
 * than a snapshot already taken.
 */
public class StandInServer
{
	public static final String DEFAULT_KEY_STORE = "target/test-server.p12";
	public static final int DEFAULT_PORT = 8443;
	private static final String DEFAULT_KEY_STORE_PASSWORD = "changeit";
	private static final String SESSION_COOKIE = "SID";
	private static final String POSITION_DEVICE_TYPE = "PhoneTrack_Android";
	private static final String PRODUCT_NAME = "PhoneTrack";
	private static final int UPLOAD_MAX_FILE_SIZE = 8388608;
	private static final int SYNC_MAX_FILE_SIZE = 32000000;
	private static final int DIAGNOSTICS_MAX_FILE_SIZE = 32768;
	private static final DateTimeFormatter DATE_TIME_FORMAT =
			DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC);
	private static final DateTimeFormatter DATE_TIME_PARSE_FORMAT =
			DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss[.SSS]");

	/**
	 * One transaction of a user's server-side log. stamp is the server time (ms) of the sync that
	 * delivered it; the other fields are as the client sent them.
	 */
	public static class Transaction
	{
		public final long stamp;
		public final String dateTime;
		public final String type;
		public final String objectType;
		public final String before;
		public final String after;

		Transaction(long stamp, String dateTime, String type, String objectType, String before, String after)
		{
			this.stamp = stamp;
			this.dateTime = dateTime;
			this.type = type;
			this.objectType = objectType;
			this.before = before;
			this.after = after;
		}
	}

	public static class DiagnosticsFile
	{
		public final String name;
		public final long time;
		public final byte[] content;

		DiagnosticsFile(String name, long time, byte[] content)
		{
			this.name = name;
			this.time = time;
			this.content = content;
		}
	}

	/**
	 * Compressed bytes received so far for one chunked upload. seqNo 0 starts again; a seqNo at
	 * or below the stored length cuts back to it (a resent chunk); a seqNo past it is a gap.
	 */
	private static class ChunkBuffer
	{
		private byte[] _data = new byte[0];
		private int _length = 0;

		boolean put(int seqNo, byte[] chunk)
		{
			if (seqNo < 0 || seqNo > _length)
				return false;
			_length = seqNo;
			if (_data.length < _length + chunk.length)
				_data = Arrays.copyOf(_data, Math.max(_data.length * 2, _length + chunk.length));
			System.arraycopy(chunk, 0, _data, _length, chunk.length);
			_length += chunk.length;
			return true;
		}

		int length()
		{
			return _length;
		}

		byte[] bytes()
		{
			return Arrays.copyOf(_data, _length);
		}
	}

	private static class Sync
	{
		long _stamp;
		byte[] _outgoing;
		ChunkBuffer _incoming = new ChunkBuffer();
		List<Transaction> _staged = null;
	}

	private static class User
	{
		int _id;
		String _username;
		byte[] _salt;
		byte[] _passwordHash;
		String _emailAddress;
		long _created;
		Integer _posDevId = null;
		ChunkBuffer _upload = null;
		// Inflated SyneDexData documents keyed by posDevId/PositionLog id/ExpenseLog id
		LinkedHashMap<String, String> _uploadedFiles = new LinkedHashMap<>();
		List<Transaction> _transactions = new ArrayList<>();
		Sync _openSync = null;
	}

	private static class Session
	{
		User _user;
		Sync _sync = null;
	}

	private static class Multipart
	{
		Map<String, String> _fields = new HashMap<>();
		Map<String, byte[]> _files = new HashMap<>();
		Map<String, String> _fileNames = new HashMap<>();
	}

	private HttpsServer _httpsServer;
	private ExecutorService _executor;
	private final SecureRandom _random = new SecureRandom();
	private final Map<String, User> _usersByName = new HashMap<>();
	private final Map<String, Session> _sessions = new HashMap<>();
	private final List<DiagnosticsFile> _diagnosticsFiles = new ArrayList<>();
	private final List<String> _licenceRequests = new ArrayList<>();
	private int _nextUserId = 1;
	private int _nextPosDevId = 1;
	private long _lastStamp = 0;

	private StandInServer()
	{
	}

	/**
	 * Starts a server on 127.0.0.1; port 0 picks a free port (see getPort()).
	 */
	public static StandInServer start(int port) throws IOException
	{
		StandInServer server = new StandInServer();
		String keyStorePath = System.getProperty("javax.net.ssl.trustStore", DEFAULT_KEY_STORE);
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", DEFAULT_KEY_STORE_PASSWORD).toCharArray();
		SSLContext sslContext;
		try (InputStream in = new FileInputStream(keyStorePath))
		{
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, password);
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(kmf.getKeyManagers(), null, null);
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException("Cannot use key store " + keyStorePath + ": " + e, e);
		}
		server._httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server._httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server._executor = Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "StandInServer");
			thread.setDaemon(true);
			return thread;
		});
		server._httpsServer.setExecutor(server._executor);
		server._httpsServer.createContext("/", server::handle);
		server._httpsServer.start();
		return server;
	}

	public int getPort()
	{
		return _httpsServer.getAddress().getPort();
	}

	public void stop()
	{
		_httpsServer.stop(0);
		_executor.shutdownNow();
	}

	/**
	 * Usage: java -cp target/classes servers.StandInServer [port]
	 * (from the project directory, so that target/test-server.p12 is found). Runs until killed.
	 */
	public static void main(String[] args) throws Exception
	{
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		StandInServer server = start(port);
		System.out.println("Stand-in server listening on https://127.0.0.1:" + server.getPort()
				+ " (set the app's serverName preference to 127.0.0.1:" + server.getPort() + ")");
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------------------------------
	// What the server holds, for tests

	/**
	 * The SyneDexData XML documents received from the user, oldest first (a re-upload of the
	 * same logs replaces the earlier one). Empty for an unknown user.
	 */
	public synchronized List<String> getUploadedFiles(String username)
	{
		User user = _usersByName.get(username.toLowerCase());
		return (user != null) ? new ArrayList<>(user._uploadedFiles.values()) : new ArrayList<String>();
	}

	public synchronized List<Transaction> getTransactions(String username)
	{
		User user = _usersByName.get(username.toLowerCase());
		return (user != null) ? new ArrayList<>(user._transactions) : new ArrayList<Transaction>();
	}

	public synchronized List<DiagnosticsFile> getDiagnosticsFiles()
	{
		return new ArrayList<>(_diagnosticsFiles);
	}

	/**
	 * "username productName deviceId" per licence request (all of them refused).
	 */
	public synchronized List<String> getLicenceRequests()
	{
		return new ArrayList<>(_licenceRequests);
	}

	// ---------------------------------------------------------------------------------------
	// Dispatch

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			byte[] body = exchange.getRequestBody().readAllBytes();
			String expectedMethod = path.equals("/user/uploadForm.php")
					|| path.equals("/user/transactionLog/download.php")
					|| path.equals("/user/remote/featureLicence.php") ? "GET" : "POST";
			if (!isKnownPath(path))
			{
				send(exchange, 404, "Not found");
			}
			else if (!method.equals(expectedMethod))
			{
				send(exchange, 405, "Method not allowed");
			}
			else
			{
				synchronized (this)
				{
					dispatch(exchange, path, body);
				}
			}
		}
		catch (Exception e)
		{
			send(exchange, 500, "Server error: " + e);
		}
		finally
		{
			exchange.close();
		}
	}

	private static boolean isKnownPath(String path)
	{
		switch (path)
		{
		case "/user/register.php":
		case "/user/authLogin.php":
		case "/user/uploadForm.php":
		case "/user/upload.php":
		case "/remoteDiagnostics/upload.php":
		case "/user/transactionLog/beginSync.php":
		case "/user/transactionLog/upload.php":
		case "/user/transactionLog/download.php":
		case "/user/transactionLog/commitSync.php":
		case "/user/remote/featureLicence.php":
		case "/remote/Android/Market/featureLicence.php":
			return true;
		default:
			return false;
		}
	}

	private void dispatch(HttpExchange exchange, String path, byte[] body) throws IOException
	{
		switch (path)
		{
		case "/user/register.php":
			register(exchange, body);
			return;
		case "/user/authLogin.php":
			logIn(exchange, body);
			return;
		case "/remoteDiagnostics/upload.php":
			diagnosticsUpload(exchange, body);
			return;
		case "/remote/Android/Market/featureLicence.php":
			marketLicence(exchange, body);
			return;
		}

		// Everything else needs a session: without one the real server redirects to its log in page
		Session session = session(exchange);
		if (session == null)
		{
			exchange.getResponseHeaders().set("Location", "login.php");
			send(exchange, 302, "");
			return;
		}
		switch (path)
		{
		case "/user/uploadForm.php":
			uploadForm(exchange, session._user);
			break;
		case "/user/upload.php":
			journeyDataUpload(exchange, session._user, body);
			break;
		case "/user/transactionLog/beginSync.php":
			beginSync(exchange, session, body);
			break;
		case "/user/transactionLog/upload.php":
			transactionLogUpload(exchange, session, body);
			break;
		case "/user/transactionLog/download.php":
			transactionLogDownload(exchange, session);
			break;
		case "/user/transactionLog/commitSync.php":
			commitSync(exchange, session, body);
			break;
		case "/user/remote/featureLicence.php":
			featureLicence(exchange, session._user);
			break;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Users and sessions

	private void register(HttpExchange exchange, byte[] body) throws IOException
	{
		// The client acts only on a 200 here, so every refusal is a 200 page whose first <em> the
		// client shows as the reason.
		Map<String, String> form = parseForm(new String(body, StandardCharsets.ISO_8859_1));
		String username = (form != null) ? form.get("username") : null;
		String password = (form != null) ? form.get("password") : null;
		String confirmedPassword = (form != null) ? form.get("confirmedPassword") : null;
		String emailAddress = (form != null) ? form.get("emailAddress") : null;
		String error = null;
		if (username == null || password == null || confirmedPassword == null || emailAddress == null)
			error = "Incomplete registration form";
		else if (username.trim().length() == 0)
			error = "Please enter a username";
		else if (_usersByName.containsKey(username.toLowerCase()))
			error = "Username already taken";
		else if (!password.equals(confirmedPassword))
			error = "Passwords do not match";
		else if (password.length() < 4)
			error = "Password must be at least 4 characters long";
		else if (!emailAddress.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			error = "Invalid e-mail address";
		if (error != null)
		{
			send(exchange, 200, "<html><body><h1>User registration</h1><p><em>" + error + "</em></p></body></html>");
			return;
		}
		User user = new User();
		user._id = _nextUserId++;
		user._username = username;
		user._salt = new byte[16];
		_random.nextBytes(user._salt);
		user._passwordHash = hash(user._salt, password);
		user._emailAddress = emailAddress;
		user._created = System.currentTimeMillis();
		_usersByName.put(username.toLowerCase(), user);
		send(exchange, 200, "<html><body><h1>User registration acknowledgement</h1>"
				+ "<p>Your account has been created.</p></body></html>");
	}

	private void logIn(HttpExchange exchange, byte[] body) throws IOException
	{
		Map<String, String> form = parseForm(new String(body, StandardCharsets.ISO_8859_1));
		String username = (form != null) ? form.get("username") : null;
		String password = (form != null) ? form.get("password") : null;
		User user = (username != null) ? _usersByName.get(username.toLowerCase()) : null;
		if (user == null || password == null || !MessageDigest.isEqual(user._passwordHash, hash(user._salt, password)))
		{
			// The client reads any 200 as "the log in form again", i.e. refused
			send(exchange, 200, "<html><body><p><em>Invalid username or password</em></p>"
					+ "<form action=\"authLogin.php\" method=\"POST\"><input name=\"username\"/>"
					+ "<input name=\"password\" type=\"password\"/></form></body></html>");
			return;
		}
		byte[] tokenBytes = new byte[16];
		_random.nextBytes(tokenBytes);
		StringBuilder token = new StringBuilder();
		for (byte b : tokenBytes)
			token.append(String.format("%02x", b));
		Session session = new Session();
		session._user = user;
		_sessions.put(token.toString(), session);
		// Exactly one Set-Cookie and the relative Location "home.php": the client checks both
		exchange.getResponseHeaders().set("Location", "home.php");
		exchange.getResponseHeaders().set("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/");
		send(exchange, 302, "");
	}

	/**
	 * The session named by the Cookie header; attribute tokens such as Path=/ (the client sends
	 * the whole Set-Cookie value back) are skipped.
	 */
	private Session session(HttpExchange exchange)
	{
		List<String> cookies = exchange.getRequestHeaders().get("Cookie");
		if (cookies == null)
			return null;
		for (String cookie : cookies)
		{
			for (String token : cookie.split(";"))
			{
				String[] nameValue = token.trim().split("=", 2);
				if (nameValue.length == 2 && nameValue[0].equals(SESSION_COOKIE) && _sessions.containsKey(nameValue[1]))
					return _sessions.get(nameValue[1]);
			}
		}
		return null;
	}

	private static byte[] hash(byte[] salt, String password)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(salt);
			return digest.digest(password.getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Journey data

	private void uploadForm(HttpExchange exchange, User user) throws IOException
	{
		if (user._posDevId == null)
			user._posDevId = _nextPosDevId++;
		// The client finds each value by the literal prefix <input type="hidden" name="..."
		send(exchange, 200, "<html><body><form enctype=\"multipart/form-data\" action=\"upload.php\" method=\"POST\">\n"
				+ "<input type=\"hidden\" name=\"MAX_FILE_SIZE\" value=\"" + UPLOAD_MAX_FILE_SIZE + "\"/>\n"
				+ "<input type=\"hidden\" name=\"userId\" value=\"" + user._id + "\"/>\n"
				+ "<input type=\"hidden\" name=\"posDevId\" value=\"" + user._posDevId + "\"/>\n"
				+ "<input name=\"logFile\" type=\"file\"/>\n"
				+ "</form></body></html>\n");
	}

	private void journeyDataUpload(HttpExchange exchange, User user, byte[] body) throws IOException
	{
		Multipart multipart = parseMultipart(exchange, body);
		if (multipart == null || multipart._files.get("logFile") == null)
		{
			send(exchange, 400, "Malformed upload");
			return;
		}
		if (!String.valueOf(user._id).equals(multipart._fields.get("userId"))
				|| user._posDevId == null
				|| !String.valueOf(user._posDevId).equals(multipart._fields.get("posDevId")))
		{
			send(exchange, 403, "Not your user or position device");
			return;
		}
		if (user._upload == null)
			user._upload = new ChunkBuffer();
		byte[] data = receiveChunk(exchange, user._upload, multipart, UPLOAD_MAX_FILE_SIZE);
		if (data == null)
			return;
		if (data.length == 0)
		{
			send(exchange, 200, Integer.toString(user._upload.length()));
			return;
		}
		byte[] xml = inflate(data);
		Document document = parseXml(xml);
		if (document == null || !document.getDocumentElement().getTagName().equals("SyneDexData"))
		{
			send(exchange, 400, "Not a SyneDexData document");
			return;
		}
		String key = user._posDevId + "/" + childText(document.getDocumentElement(), "PositionLog")
				+ "/" + childText(document.getDocumentElement(), "ExpenseLog");
		user._uploadedFiles.remove(key);
		user._uploadedFiles.put(key, new String(xml, StandardCharsets.UTF_8));
		send(exchange, 200, Integer.toString(user._upload.length()));
	}

	/**
	 * The id inside the first element named name, or "" if there is none.
	 */
	private static String childText(Element root, String name)
	{
		NodeList nodes = root.getElementsByTagName(name);
		if (nodes.getLength() == 0)
			return "";
		NodeList ids = ((Element) nodes.item(0)).getElementsByTagName("id");
		return (ids.getLength() > 0) ? ids.item(0).getTextContent().trim() : "";
	}

	/**
	 * Stores one chunk of a chunked upload (fields seqNo and more, file part logFile). Answers the
	 * request itself and returns null when the chunk is refused; otherwise returns the whole
	 * compressed file when more=False, or an empty array when more chunks are to come.
	 */
	private static byte[] receiveChunk(HttpExchange exchange, ChunkBuffer buffer, Multipart multipart, int maxFileSize) throws IOException
	{
		String more = multipart._fields.get("more");
		int seqNo;
		try
		{
			seqNo = Integer.parseInt(multipart._fields.get("seqNo"));
		}
		catch (NumberFormatException e)
		{
			seqNo = -1;
		}
		if (seqNo < 0 || !("True".equals(more) || "False".equals(more)))
		{
			send(exchange, 400, "Bad seqNo or more");
			return null;
		}
		byte[] chunk = multipart._files.get("logFile");
		if (seqNo + chunk.length > maxFileSize)
		{
			send(exchange, 413, "File too large");
			return null;
		}
		if (!buffer.put(seqNo, chunk))
		{
			send(exchange, 409, "Chunk out of sequence; " + buffer.length() + " bytes held");
			return null;
		}
		return "False".equals(more) ? buffer.bytes() : new byte[0];
	}

	// ---------------------------------------------------------------------------------------
	// Diagnostics and licences

	private void diagnosticsUpload(HttpExchange exchange, byte[] body) throws IOException
	{
		Multipart multipart = parseMultipart(exchange, body);
		byte[] content = (multipart != null) ? multipart._files.get("logFile") : null;
		if (content == null)
		{
			send(exchange, 400, "No log file");
			return;
		}
		if (content.length > DIAGNOSTICS_MAX_FILE_SIZE)
		{
			send(exchange, 413, "Log file too large");
			return;
		}
		long time = System.currentTimeMillis();
		String name = DATE_TIME_FORMAT.format(Instant.ofEpochMilli(time)).replaceAll("[^0-9]", "")
				+ "_" + multipart._fileNames.get("logFile").replaceAll("[/\\\\]", "_");
		_diagnosticsFiles.add(new DiagnosticsFile(name, time, content));
		send(exchange, 200, "Stored " + name);
	}

	private void featureLicence(HttpExchange exchange, User user) throws IOException
	{
		Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
		if (query == null || !PRODUCT_NAME.equals(query.get("productName")) || query.get("deviceId") == null)
		{
			send(exchange, 400, "Bad licence request");
			return;
		}
		_licenceRequests.add(user._username + " " + query.get("productName") + " " + query.get("deviceId"));
		// Never a 200: the client would store any 200 body as its licence
		send(exchange, 403, "No licence is available");
	}

	private void marketLicence(HttpExchange exchange, byte[] body) throws IOException
	{
		Map<String, String> form = parseForm(new String(body, StandardCharsets.ISO_8859_1));
		if (form == null || !PRODUCT_NAME.equals(form.get("productName")) || form.get("signedData") == null
				|| form.get("signature") == null || form.get("deviceId") == null)
		{
			send(exchange, 400, "Bad licence request");
			return;
		}
		_licenceRequests.add("- " + form.get("productName") + " " + form.get("deviceId"));
		send(exchange, 403, "No licence is available");
	}

	// ---------------------------------------------------------------------------------------
	// Transaction log sync

	private void beginSync(HttpExchange exchange, Session session, byte[] body) throws IOException
	{
		Map<String, String> form = parseForm(new String(body, StandardCharsets.ISO_8859_1));
		if (form == null || !POSITION_DEVICE_TYPE.equals(form.get("positionDeviceType")))
		{
			send(exchange, 400, "Bad positionDeviceType");
			return;
		}
		long since = Long.MIN_VALUE;
		if (form.get("dateTime") != null)
		{
			try
			{
				String dateTime = form.get("dateTime").trim().replace('T', ' ');
				if (dateTime.endsWith("Z"))
					dateTime = dateTime.substring(0, dateTime.length() - 1);
				since = LocalDateTime.parse(dateTime, DATE_TIME_PARSE_FORMAT).toInstant(ZoneOffset.UTC).toEpochMilli();
			}
			catch (DateTimeParseException e)
			{
				send(exchange, 400, "Bad dateTime");
				return;
			}
		}
		User user = session._user;
		Sync sync = new Sync();
		sync._stamp = nextStamp();
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<TransactionLog>\n");
		int id = 0;
		for (Transaction transaction : user._transactions)
		{
			id++;
			if (transaction.stamp <= since)
				continue;
			xml.append("<Transaction>\n");
			xml.append("<id>").append(id).append("</id>\n");
			xml.append("<dateTime>").append(escape(transaction.dateTime)).append("</dateTime>\n");
			xml.append("<type>").append(escape(transaction.type)).append("</type>\n");
			xml.append("<objectType>").append(escape(transaction.objectType)).append("</objectType>\n");
			if (transaction.before != null)
				xml.append("<before>").append(escape(transaction.before)).append("</before>\n");
			if (transaction.after != null)
				xml.append("<after>").append(escape(transaction.after)).append("</after>\n");
			xml.append("</Transaction>\n");
		}
		xml.append("</TransactionLog>\n");
		sync._outgoing = deflate(xml.toString().getBytes(StandardCharsets.UTF_8));
		user._openSync = sync;
		session._sync = sync;
		send(exchange, 200, "<input type=\"hidden\" name=\"userId\" value=\"" + user._id + "\"/>\n"
				+ "<input type=\"hidden\" name=\"nBytes\" value=\"" + sync._outgoing.length + "\"/>\n"
				+ "<input type=\"hidden\" name=\"dateTime\" value=\"" + DATE_TIME_FORMAT.format(Instant.ofEpochMilli(sync._stamp)) + "\"/>\n");
	}

	/**
	 * The session's sync if it is the user's open one and id names the user; otherwise answers
	 * the request (403 or 409) and returns null.
	 */
	private static Sync openSync(HttpExchange exchange, Session session, String id) throws IOException
	{
		if (!String.valueOf(session._user._id).equals(id))
		{
			send(exchange, 403, "Not your user");
			return null;
		}
		if (session._sync == null || session._sync != session._user._openSync)
		{
			send(exchange, 409, "No open sync");
			return null;
		}
		return session._sync;
	}

	private void transactionLogUpload(HttpExchange exchange, Session session, byte[] body) throws IOException
	{
		Multipart multipart = parseMultipart(exchange, body);
		if (multipart == null || multipart._files.get("logFile") == null)
		{
			send(exchange, 400, "Malformed upload");
			return;
		}
		Sync sync = openSync(exchange, session, multipart._fields.get("id"));
		if (sync == null)
			return;
		byte[] data = receiveChunk(exchange, sync._incoming, multipart, SYNC_MAX_FILE_SIZE);
		if (data == null)
			return;
		if (data.length > 0)
		{
			Document document = parseXml(inflate(data));
			List<Transaction> staged = (document != null) ? transactions(document) : null;
			if (staged == null)
			{
				send(exchange, 400, "Not a valid TransactionLog document");
				return;
			}
			sync._staged = staged;
		}
		send(exchange, 200, Integer.toString(sync._incoming.length()));
	}

	/**
	 * The Transaction elements of a TransactionLog document, or null if it is not one.
	 */
	private static List<Transaction> transactions(Document document)
	{
		if (!document.getDocumentElement().getTagName().equals("TransactionLog"))
			return null;
		List<Transaction> transactions = new ArrayList<>();
		NodeList nodes = document.getDocumentElement().getElementsByTagName("Transaction");
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Map<String, String> values = new HashMap<>();
			NodeList children = nodes.item(i).getChildNodes();
			for (int j = 0; j < children.getLength(); j++)
			{
				if (children.item(j).getNodeType() == Node.ELEMENT_NODE)
					values.put(children.item(j).getNodeName(), children.item(j).getTextContent());
			}
			String type = values.get("type");
			if (!("Insert".equals(type) || "Update".equals(type) || "Delete".equals(type))
					|| values.get("objectType") == null || values.get("dateTime") == null)
				return null;
			transactions.add(new Transaction(0, values.get("dateTime"), type, values.get("objectType"), values.get("before"), values.get("after")));
		}
		return transactions;
	}

	private void transactionLogDownload(HttpExchange exchange, Session session) throws IOException
	{
		Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
		if (query == null)
		{
			send(exchange, 400, "Bad query");
			return;
		}
		Sync sync = openSync(exchange, session, query.get("id"));
		if (sync == null)
			return;
		int seqNo;
		int maxLength;
		try
		{
			seqNo = Integer.parseInt(query.get("seqNo"));
			maxLength = Integer.parseInt(query.get("maxLength"));
		}
		catch (NumberFormatException e)
		{
			seqNo = -1;
			maxLength = 0;
		}
		if (seqNo < 0 || seqNo >= sync._outgoing.length || maxLength <= 0)
		{
			send(exchange, 400, "Bad seqNo or maxLength");
			return;
		}
		// Any offset is served, so a short read or a repeated request needs no state here
		byte[] chunk = Arrays.copyOfRange(sync._outgoing, seqNo, Math.min(sync._outgoing.length, seqNo + maxLength));
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, chunk.length);
		exchange.getResponseBody().write(chunk);
	}

	private void commitSync(HttpExchange exchange, Session session, byte[] body) throws IOException
	{
		Map<String, String> form = parseForm(new String(body, StandardCharsets.ISO_8859_1));
		Sync sync = openSync(exchange, session, (form != null) ? form.get("id") : null);
		if (sync == null)
			return;
		if (sync._staged == null)
		{
			send(exchange, 409, "No transaction log uploaded");
			return;
		}
		for (Transaction transaction : sync._staged)
		{
			session._user._transactions.add(new Transaction(sync._stamp, transaction.dateTime, transaction.type,
					transaction.objectType, transaction.before, transaction.after));
		}
		session._user._openSync = null;
		session._sync = null;
		// Success is a 200 with a blank body
		send(exchange, 200, "");
	}

	/**
	 * Server time in ms, strictly increasing so that no two syncs share a stamp.
	 */
	private long nextStamp()
	{
		_lastStamp = Math.max(System.currentTimeMillis(), _lastStamp + 1);
		return _lastStamp;
	}

	// ---------------------------------------------------------------------------------------
	// Encoding helpers

	private static void send(HttpExchange exchange, int status, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		if (bytes.length > 0)
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(status, (bytes.length > 0) ? bytes.length : -1);
		if (bytes.length > 0)
			exchange.getResponseBody().write(bytes);
	}

	/**
	 * name=value pairs joined by &, URL-decoded as UTF-8; null for a malformed encoding.
	 */
	private static Map<String, String> parseForm(String encoded)
	{
		Map<String, String> form = new HashMap<>();
		if (encoded == null || encoded.length() == 0)
			return form;
		try
		{
			for (String pair : encoded.split("&"))
			{
				String[] nameValue = pair.split("=", 2);
				form.put(URLDecoder.decode(nameValue[0], "UTF-8"),
						(nameValue.length > 1) ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
			}
		}
		catch (IllegalArgumentException | IOException e)
		{
			return null;
		}
		return form;
	}

	/**
	 * Splits a multipart/form-data body: text parts into _fields (UTF-8), parts with a filename
	 * into _files (raw bytes). Null if the body does not follow the boundary layout.
	 */
	private static Multipart parseMultipart(HttpExchange exchange, byte[] body)
	{
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		int boundaryAt = (contentType != null) ? contentType.indexOf("boundary=") : -1;
		if (boundaryAt < 0)
			return null;
		String boundary = contentType.substring(boundaryAt + "boundary=".length()).trim();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] partEnd = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		Multipart multipart = new Multipart();
		int pos = indexOf(body, delimiter, 0);
		if (pos != 0)
			return null;
		for (;;)
		{
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				return multipart;
			start += 2;
			int headersEnd = indexOf(body, headerEnd, start);
			if (headersEnd < 0)
				return null;
			String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
			int contentStart = headersEnd + headerEnd.length;
			int contentEnd = indexOf(body, partEnd, contentStart);
			if (contentEnd < 0)
				return null;
			String name = headerParameter(headers, "name");
			String filename = headerParameter(headers, "filename");
			if (name == null)
				return null;
			if (filename != null)
			{
				multipart._files.put(name, Arrays.copyOfRange(body, contentStart, contentEnd));
				multipart._fileNames.put(name, filename);
			}
			else
			{
				multipart._fields.put(name, new String(body, contentStart, contentEnd - contentStart, StandardCharsets.UTF_8));
			}
			pos = contentEnd + 2;
		}
	}

	/**
	 * The quoted value of a Content-Disposition parameter, e.g. name="seqNo".
	 */
	private static String headerParameter(String headers, String parameter)
	{
		int at = headers.indexOf(" " + parameter + "=\"");
		if (at < 0)
			at = headers.indexOf(";" + parameter + "=\"");
		if (at < 0)
			return null;
		int start = at + parameter.length() + 3;
		int end = headers.indexOf('"', start);
		return (end >= 0) ? headers.substring(start, end) : null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from)
	{
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++)
		{
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j])
				j++;
			if (j == pattern.length)
				return i;
		}
		return -1;
	}

	/**
	 * Raw deflate (no zlib header), as the client's uploader and downloader use.
	 */
	private static byte[] deflate(byte[] data)
	{
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		while (!deflater.finished())
			out.write(buffer, 0, deflater.deflate(buffer));
		deflater.end();
		return out.toByteArray();
	}

	/**
	 * Inflates a complete raw deflate stream; null if it is corrupt or incomplete.
	 */
	private static byte[] inflate(byte[] data)
	{
		Inflater inflater = new Inflater(true);
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try
		{
			while (!inflater.finished())
			{
				int n = inflater.inflate(buffer);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					return null;
				out.write(buffer, 0, n);
			}
		}
		catch (DataFormatException e)
		{
			return null;
		}
		finally
		{
			inflater.end();
		}
		return out.toByteArray();
	}

	private static Document parseXml(byte[] data)
	{
		if (data == null)
			return null;
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
