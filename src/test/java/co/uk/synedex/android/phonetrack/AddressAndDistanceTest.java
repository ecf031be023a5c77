/*
 * Tests run under Robolectric against Main, PhoneTrack's background processes and the database.
 * The first records a journey through places A to D and gives the shadow geocoder an address. It
 * waits until four position tags carry that address, then checks the tag in JourneyDetails' tree,
 * in the SyneDexDataWriter export and as the name Places suggests. The second points the
 * distanceMatrixServer preference at a local server and checks the estimated leg added on leaving
 * a personal detour. The third checks that getDistance gives null on a refused connection, an
 * invalid request, a non-JSON body and a ZERO_RESULTS element.
 */
package co.uk.synedex.android.phonetrack;

import static co.uk.synedex.android.phonetrack.PlacesTest.A;
import static co.uk.synedex.android.phonetrack.PlacesTest.B;
import static co.uk.synedex.android.phonetrack.PlacesTest.C;
import static co.uk.synedex.android.phonetrack.PlacesTest.D;
import static co.uk.synedex.android.phonetrack.PlacesTest.field;
import static co.uk.synedex.android.phonetrack.PlacesTest.open;
import static co.uk.synedex.android.phonetrack.PlacesTest.recordLegs;
import static co.uk.synedex.android.phonetrack.PlacesTest.row;
import static co.uk.synedex.android.phonetrack.PlacesTest.text;
import static co.uk.synedex.android.phonetrack.PlacesTest.value;
import static co.uk.synedex.android.phonetrack.PlacesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.os.Looper;
import android.widget.Gallery;
import android.widget.ListView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowGeocoder;

import servers.DistanceMatrixServer;

/**
 * Address tags from the geocoder process, and road distances of estimated legs from the distance
 * matrix service (the stand-in server on 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class AddressAndDistanceTest
{
	static final String ADDRESS = "1 High Street, Testville";

	@After
	public void stopProcesses()
	{
		// Runs after every test, passed or failed, so that processes a test started do not keep
		// running into the next one.
		PlacesTest.stopBackgroundProcesses();
	}

	@Test
	public void geocoderTagsThePositionsOfNewLegsAndStops() throws Exception
	{
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		PhoneTrack app = (PhoneTrack) main.getApplication();
		// The process PhoneTrack started finds nothing to tag and ends.
		waitFor(() -> PhoneTrack._geocoderProcess == null);
		recordLegs(app, A, B, C, D);
		GeocoderProcess process = PhoneTrack._geocoderProcess;
		assertNotNull(process);

		// The geocoder had no address for the first cycle; give it one and wake the process.
		Address address = new Address(Locale.UK);
		address.setAddressLine(0, ADDRESS);
		// The shadow of the process's own geocoder lets the test set what getFromLocation returns
		// on the next cycle.
		ShadowGeocoder geocoder = Shadow.extract(field(process, "_geocoder"));
		geocoder.setFromLocation(Collections.singletonList(address));
		// notifyAll must be called while holding the object's monitor, or it throws
		// IllegalMonitorStateException.
		synchronized (process)
		{
			process.notifyAll();
		}
		// The address is joined into the SQL text, so it must hold no quote character.
		waitFor(() -> value(app, "select count(*) from JLD_PositionTag where value = '" + ADDRESS + "'").equals("4"));

		JourneyDetails details = Robolectric.buildActivity(JourneyDetails.class).setup().get();
		ListView tree = details._treeView;
		// Rows 0 and 1 are opened first so that row 2 is a leg row whose start tag can be read.
		open(tree, 0);
		open(tree, 1);
		assertEquals(ADDRESS, text(open(tree, 2), R.id.journeyLegStartTagText));

		StringWriter export = new StringWriter();
		DatabaseAccessor db = new DatabaseAccessor(app);
		// value returns the single column as text, so Integer.valueOf turns it into the position
		// log id; the progress callback does nothing.
		new SyneDexDataWriter(export, percent -> {}).exportDatabase(Integer.valueOf(value(app, "select id from JLD_PositionLog")), null, db, app);
		db.close();
		assertTrue(export.toString().contains("<tag>" + ADDRESS + "</tag>"));

		// Places' New offers the latest leg end with its address as the name.
		Places places = Robolectric.buildActivity(Places.class).setup().get();
		places.findViewById(R.id.NewButton).performClick();
		assertEquals(ADDRESS, text(places, R.id.NameEditText));
	}

	@Test
	public void leavingPersonalDetourAddsAnEstimatedBusinessLeg() throws Exception
	{
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		PhoneTrack app = (PhoneTrack) main.getApplication();
		PreferencesAccessor prefs = new PreferencesAccessor(app);
		// start(0) binds a free port and returns it; the finally block stops the server even when
		// an assertion fails.
		int port = DistanceMatrixServer.start(0);
		try
		{
			prefs.putString("distanceMatrixServer", "127.0.0.1:" + port);
			prefs.putBoolean("resetJourneyLegType", false);
			main.updateState("journeyLegType", "Personal detour");
			recordLegs(app, A, B);
			// A set detourEndPosRecId shows the legs were recorded inside the personal detour.
			assertNotNull(prefs.getInteger("detourEndPosRecId"));
			waitFor(() -> PhoneTrack._estimatedDistanceProcess == null);

			// The user moves Main's leg type slider back to its first ("unspecified") entry.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			((Gallery) main.findViewById(R.id.RHS_AttrSliderGallery)).setSelection(0);
			// Idling lets the slider's selection handling run on the main looper before the
			// preferences are read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertNull(prefs.getString("journeyLegType"));
			assertNull(prefs.getInteger("detourStartPosRecId"));

			// Subquery picking the leg whose type is Estimated, reused below for its use, flag,
			// distance and speed.
			String leg = "(select journeyLegId from JLD_JourneyLegAttribute where name = 'type' and value = 'Estimated')";
			assertEquals("Business", value(app, "select value from JLD_JourneyLegAttribute where name = 'use' and journeyLegId in " + leg));
			// Polls until estimateDistanceFlag is 0, which the test takes as the estimate having
			// been written.
			waitFor(() -> value(app, "select estimateDistanceFlag from JLD_JourneyLeg where id in " + leg).equals("0"));
			String[] distanceAndSpeed = row(app, "select distance, averageSpeed from JLD_JourneyLeg where id in " + leg);
			// Expected metres are the great-circle distance from A to B, rounded. The stored
			// distance must match within 0.5 m and averageSpeed within 0.01 of metres / 60. For
			// example, 1200 m gives 20.
			double metres = Math.round(Nav.greatCircleDistance(Nav.degToRad(A[0]), Nav.degToRad(A[1]), Nav.degToRad(B[0]), Nav.degToRad(B[1])));
			assertEquals(metres, Double.parseDouble(distanceAndSpeed[0]), 0.5);
			assertEquals(metres / 60, Double.parseDouble(distanceAndSpeed[1]), 0.01);
		}
		finally
		{
			DistanceMatrixServer.stop();
		}
	}

	@Test
	public void getDistanceIsNullWhenTheServiceFails() throws Exception
	{
		PreferencesAccessor prefs = new PreferencesAccessor(RuntimeEnvironment.getApplication());
		CoordPair from = new CoordPair(A[0], A[1]);
		CoordPair to = new CoordPair(D[0], D[1]);
		int closedPort;
		// Port 0 gives a free loopback port. The socket closes when the try ends, so nothing
		// listens there and the connection is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			closedPort = socket.getLocalPort();
		}
		prefs.putString("distanceMatrixServer", "127.0.0.1:" + closedPort);
		assertNull(new GoogleDistanceMatrix().getDistance(from, to));

		int port = DistanceMatrixServer.start(0);
		try
		{
			prefs.putString("distanceMatrixServer", "127.0.0.1:" + port);
			// A latitude out of range: the service answers INVALID_REQUEST.
			assertNull(new GoogleDistanceMatrix().getDistance(new CoordPair(91.0, 0.0), to));
		}
		finally
		{
			DistanceMatrixServer.stop();
		}

		// The two calls below get these bodies in turn: first a non-JSON page, then valid JSON
		// whose only element has status ZERO_RESULTS. Each must give null.
		HttpsServer server = serverAnswering("<html>Service unavailable</html>",
				"{\"status\":\"OK\",\"rows\":[{\"elements\":[{\"status\":\"ZERO_RESULTS\"}]}]}");
		try
		{
			prefs.putString("distanceMatrixServer", "127.0.0.1:" + server.getAddress().getPort());
			assertNull(new GoogleDistanceMatrix().getDistance(from, to));
			assertNull(new GoogleDistanceMatrix().getDistance(from, to));
		}
		finally
		{
			server.stop(0);
		}
	}

	/** An HTTPS server on 127.0.0.1 giving each body in turn, with the stand-in's certificate. */
	static HttpsServer serverAnswering(String... bodies) throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(DistanceMatrixServer.KEY_STORE))
		{
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source take the platform defaults; the server only
		// has to present its own certificate.
		ssl.init(keyManagers.getKeyManagers(), null, null);
		// Port 0 picks a free port, which callers read back from getAddress; backlog 0 means the
		// system default.
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// The counter picks each request's body: the first request gets bodies[0] and the second
		// bodies[1]. A request past the last body indexes beyond the array, and the handler
		// throws.
		AtomicInteger next = new AtomicInteger();
		server.createContext("/", exchange -> {
			byte[] body = bodies[next.getAndIncrement()].getBytes(StandardCharsets.UTF_8);
			// The declared length is the UTF-8 byte count, which can differ from the string
			// length, so the client reads exactly the body.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
