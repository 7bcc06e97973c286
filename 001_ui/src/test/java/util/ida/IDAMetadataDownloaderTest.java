/*
 * Checks an IDA series download end to end against two local servers started once for the class.
 * One is an HTTPS server answering the Satellite calls in a binary DataOutputStream format, and
 * the other is a plain HTTP server serving file contents. Before any test runs, system properties
 * set the Satellite URL and the JVM trust store, so the broker factory connects to the local HTTPS
 * server and accepts its self-signed key. Each test builds a broker and runs IDAMetadataDownloader
 * on its own thread. It then waits on the Recorder's latch until idaFinished is called, and
 * inspects the recorded events and the files written.
 */
package util.ida;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import edu.ucla.loni.ida.satellite.client.IdaCollection;
import edu.ucla.loni.ida.satellite.client.IdaCollectionBroker;
import edu.ucla.loni.ida.satellite.client.IdaSeries;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import server.util.ServerIDAXNATEventForwarder;

/**
 * An IDA download from local stand-ins of the Satellite service (HTTPS) and of the LISA server it
 * names (HTTP), both on 127.0.0.1.
 */
public class IDAMetadataDownloaderTest {

	/**
	 * One temporary folder serves the whole class, because the keystore made at class start must
	 * last until the class ends; tests add their own subfolders to it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Both servers are static so that stopStandIns can stop them and the satellite handler can
	 * read the HTTP server's port when it builds the LISA URL.
	 */
	private static HttpsServer satellite;
	private static HttpServer lisa;

	@BeforeClass
	public static void startStandIns() throws Exception {
		// The keystore file is both the server's key material and the client's trust store.
		File keystore = new File(tmp.getRoot(), "satellite.p12");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
			"-alias", "satellite", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
			"-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
			"-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
		// A nonzero keytool exit means there is no keystore, so the class fails here instead of
		// later in a TLS handshake.
		assertEquals(0, p.waitFor());
		// The Satellite client trusts the platform's trust store; here that is the stand-in's key.
		System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		// The store type is set explicitly to match the PKCS12 file made above.
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

		// The same file is loaded again, this time as the server side's key store, and handed to a
		// KeyManagerFactory.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// No trust managers or random source are given, so the platform defaults apply; the server
		// only needs its own key.
		ssl.init(kmf.getKeyManagers(), null, null);

		// Port 0 lets the system pick a free port; the real port is read back through getAddress
		// whenever a URL is built.
		lisa = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		lisa.createContext("/lisa", IDAMetadataDownloaderTest::lisa);
		lisa.start();

		// The LISA server is already running at this point, so its port is known before the first
		// getLisaUrl request can arrive.
		satellite = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		satellite.setHttpsConfigurator(new HttpsConfigurator(ssl));
		satellite.createContext("/satellite", IDAMetadataDownloaderTest::satellite);
		satellite.start();
		// The broker factory reads this property for the Satellite URL, so it must be set before
		// any test creates a broker.
		System.setProperty(IDACollectionBrokerFactory.URL_PROPERTY,
			"https://127.0.0.1:" + satellite.getAddress().getPort() + "/satellite");
	}

	@AfterClass
	public static void stopStandIns() {
		satellite.stop(0);
		lisa.stop(0);
		// Clearing the properties keeps later classes in the same JVM from using the closed port
		// or the temporary trust store.
		System.clearProperty(IDACollectionBrokerFactory.URL_PROPERTY);
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		System.clearProperty("javax.net.ssl.trustStoreType");
	}

	/** The Satellite service: one collection "ADNI" (id 7) with series 42 of two files. */
	private static void satellite(HttpExchange ex) throws IOException {
		// Every reply starts with an int status: 1 when the request body lacks the expected
		// password, otherwise 0 followed by the payload for the type named in the query.
		String query = ex.getRequestURI().getQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// With a refused password the reply ends after status 1, which is the path
		// badPasswordIsReported drives.
		if (!body.contains("userPassword=secret")) {
			out.writeInt(1);
		} else {
			out.writeInt(0);
			if (query.contains("type=getCollections")) {
				// The collection reply is a true flag, id 7 and name ADNI, then a true flag and
				// series 42 with its name and the numbers 1 and 2, then two false flags; the test
				// reads back one collection whose first series has id 42.
				out.writeBoolean(true);
				out.writeInt(7);
				out.writeUTF("ADNI");
				out.writeBoolean(true);
				out.writeInt(42);
				out.writeUTF("MPRAGE");
				out.writeInt(1);
				out.writeInt(2);
				out.writeBoolean(false);
				out.writeBoolean(false);
			} else if (query.contains("type=getLisaIds")) {
				// Author key 99 is followed by a count of 2 and the two file ids; the LISA handler
				// accepts only that same key.
				out.writeLong(99L);
				out.writeInt(2);
				out.writeLong(1001L);
				out.writeLong(1002L);
			} else if (query.contains("type=getMetadataXml")) {
				byte[] xml = "<series id=\"42\"/>".getBytes(StandardCharsets.UTF_8);
				out.writeInt(xml.length);
				out.write(xml);
			} else if (query.contains("type=getLisaUrl")) {
				out.writeUTF("http://127.0.0.1:" + lisa.getAddress().getPort() + "/lisa");
			}
		}
		// Flushing pushes everything written through the DataOutputStream into the byte buffer
		// before it is copied out.
		out.flush();
		send(ex, 200, bytes.toByteArray(), null);
	}

	/** The LISA server: file n is "content of n", checked out with author key 99 only. */
	private static void lisa(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getQuery();
		// Without authorKey=99 in the query, the reply is 403 with an empty body.
		if (!query.contains("authorKey=99")) {
			send(ex, 403, new byte[0], null);
			return;
		}
		// Keeps only the digits after fileId=. For example, a query containing fileId=1001 gives
		// the body "content of 1001" and the file name img_1001.dcm.
		String id = query.replaceAll(".*fileId=(\\d+).*", "$1");
		send(ex, 200, ("content of " + id).getBytes(StandardCharsets.UTF_8), "attachment; filename=\"img_" + id + ".dcm\"");
	}

	private static void send(HttpExchange ex, int code, byte[] body, String disposition) throws IOException {
		if (disposition != null)
			ex.getResponseHeaders().add("Content-Disposition", disposition);
		// A length of -1 tells HttpServer there is no body, while 0 would mean a chunked body of
		// unknown length, so empty bodies must map to -1.
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** Collects what the downloader would send to the client. */
	private static class Recorder extends ServerIDAXNATEventForwarder {
		final List<IDAEvent> events = new CopyOnWriteArrayList<IDAEvent>();
		final CountDownLatch finished = new CountDownLatch(1);

		Recorder() {
			super(null, "GUIManager", null, "comm", new IDATransferRequest());
		}

		@Override
		public void sendIDAEvent(IDAEvent event) { events.add(event); }

		@Override
		public void idaFinished() { finished.countDown(); }
	}

	/**
	 * The series is mapped to its collection name, and the files are expected under dest/ADNI/42.
	 */
	private static Recorder download(IdaCollectionBroker broker, IdaSeries series, File dest) throws Exception {
		HashMap<IdaSeries, String> seriesMap = new HashMap<IdaSeries, String>();
		seriesMap.put(series, "ADNI");
		Recorder recorder = new Recorder();
		new IDAMetadataDownloader(broker, seriesMap, recorder, dest, "jane").start();
		// Waits at most 30 seconds for idaFinished, so a hang or a missed call fails the test
		// instead of blocking it.
		assertTrue(recorder.finished.await(30, TimeUnit.SECONDS));
		return recorder;
	}

	@Test
	public void downloadsMetadataAndFiles() throws Exception {
		IdaCollectionBroker broker = IDACollectionBrokerFactory.getIDACollectionBroker("jane@example.org", "secret");
		IdaCollection[] collections = broker.getCollections();
		assertEquals(1, collections.length);
		IdaSeries series = collections[0].getSeries()[0];
		assertEquals(42, series.getId());

		File dest = tmp.newFolder("download");
		Recorder recorder = download(broker, series, dest);

		// Two image files and the series XML are written, and exactly three events are expected,
		// all of them file completions.
		assertEquals(3, recorder.events.size());
		for (IDAEvent e : recorder.events)
			assertTrue(e.toString(), e instanceof IDAFileCompletedEvent);
		IDAFileCompletedEvent last = (IDAFileCompletedEvent) recorder.events.get(2);
		assertTrue(last.isLast());
		// The final event is flagged last and carries the absolute path of the second image.
		assertEquals(new File(dest, "ADNI/42/img_1002.dcm").getAbsolutePath(), last.getPath());

		File dir = new File(dest, "ADNI/42");
		assertEquals("<series id=\"42\"/>", new String(Files.readAllBytes(new File(dir, "series_42.xml").toPath()), StandardCharsets.UTF_8));
		assertArrayEquals("content of 1001".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(dir, "img_1001.dcm").toPath()));
	}

	@Test
	public void badPasswordIsReported() throws Exception {
		IdaCollectionBroker broker = IDACollectionBrokerFactory.getIDACollectionBroker("jane@example.org", "wrong");
		// The series is built by hand because listing collections with a refused password would
		// not return it.
		Recorder recorder = download(broker, new IdaSeries(42, "MPRAGE", 1, 2), tmp.newFolder("refused"));

		// A refused password yields a single error event whose message ends with Invalid
		// user/password.
		assertEquals(1, recorder.events.size());
		IDAErrorEvent error = (IDAErrorEvent) recorder.events.get(0);
		assertEquals("IDA download failed: Invalid user/password", error.getMessage());
	}
}
