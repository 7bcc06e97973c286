package crawler;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import data.PreferencesConstants;

import pipeline.Preferences;

import server.ServerManager;

/**
 * The crawler's database: an embedded HSQLDB in &lt;history log path&gt;/crawler/ holding which
 * module followed which in the workflows crawled, and which workflow files were crawled.
 */
public class PersistenceUtil {

	private static PersistenceUtil instance;

	private final Connection connection;

	private PersistenceUtil(String databaseLogPath) throws SQLException {
		File dir = new File(databaseLogPath, "crawler");
		dir.mkdirs();
		connection = DriverManager.getConnection("jdbc:hsqldb:file:" + new File(dir, "crawlerdb").getAbsolutePath(), "SA", "");
		try (Statement st = connection.createStatement()) {
			st.execute("CREATE TABLE IF NOT EXISTS CRAWLED (PATH VARCHAR(4096) PRIMARY KEY, MODIFIED BIGINT)");
			st.execute("CREATE TABLE IF NOT EXISTS MODULES (NAME VARCHAR(1024) PRIMARY KEY, LOCATION VARCHAR(4096))");
			st.execute("CREATE TABLE IF NOT EXISTS FOLLOWS (SOURCE VARCHAR(1024), SINK VARCHAR(1024), CNT INTEGER, PRIMARY KEY (SOURCE, SINK))");
		}
	}

	/** The database under the server's history log path, opened on first use. */
	public static synchronized PersistenceUtil getInstance() throws SQLException {
		if (instance == null) {
			String path = ServerManager.getServerManager().getDatabaseLogPath();
			if (path == null || path.trim().isEmpty())
				throw new SQLException("No history log path for the crawler database.");
			instance = new PersistenceUtil(path);
		}
		return instance;
	}

	/** Closes the database; the next getInstance opens it again. */
	public static synchronized void destroySingleton() {
		if (instance != null) {
			try (Statement st = instance.connection.createStatement()) {
				st.execute("SHUTDOWN");
			} catch (SQLException ex) {
				// already closed
			}
			try {
				instance.connection.close();
			} catch (SQLException ex) {
				// already closed
			}
			instance = null;
		}
	}

	/** The modification time recorded for a crawled file, or -1. */
	public synchronized long getCrawledTime(String path) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement("SELECT MODIFIED FROM CRAWLED WHERE PATH = ?")) {
			ps.setString(1, path);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getLong(1) : -1;
			}
		}
	}

	/**
	 * Records a crawled workflow: its modules (name to location) and each connection between two
	 * modules (source name, sink name).
	 */
	public synchronized void record(String path, long modified, Map<String, String> modules, Iterable<String[]> follows) throws SQLException {
		connection.setAutoCommit(false);
		try {
			try (PreparedStatement ps = connection.prepareStatement("MERGE INTO CRAWLED USING (VALUES(CAST(? AS VARCHAR(4096)), CAST(? AS BIGINT))) AS V(P, M) ON CRAWLED.PATH = V.P "
					+ "WHEN MATCHED THEN UPDATE SET CRAWLED.MODIFIED = V.M WHEN NOT MATCHED THEN INSERT VALUES V.P, V.M")) {
				ps.setString(1, path);
				ps.setLong(2, modified);
				ps.executeUpdate();
			}
			try (PreparedStatement ps = connection.prepareStatement("MERGE INTO MODULES USING (VALUES(CAST(? AS VARCHAR(1024)), CAST(? AS VARCHAR(4096)))) AS V(N, L) ON MODULES.NAME = V.N "
					+ "WHEN MATCHED THEN UPDATE SET MODULES.LOCATION = V.L WHEN NOT MATCHED THEN INSERT VALUES V.N, V.L")) {
				for (Map.Entry<String, String> e : modules.entrySet()) {
					ps.setString(1, e.getKey());
					ps.setString(2, e.getValue());
					ps.executeUpdate();
				}
			}
			try (PreparedStatement ps = connection.prepareStatement("MERGE INTO FOLLOWS USING (VALUES(CAST(? AS VARCHAR(1024)), CAST(? AS VARCHAR(1024)))) AS V(S, T) ON FOLLOWS.SOURCE = V.S AND FOLLOWS.SINK = V.T "
					+ "WHEN MATCHED THEN UPDATE SET FOLLOWS.CNT = FOLLOWS.CNT + 1 WHEN NOT MATCHED THEN INSERT VALUES V.S, V.T, 1")) {
				for (String[] f : follows) {
					ps.setString(1, f[0]);
					ps.setString(2, f[1]);
					ps.executeUpdate();
				}
			}
			connection.commit();
		} catch (SQLException ex) {
			connection.rollback();
			throw ex;
		} finally {
			connection.setAutoCommit(true);
		}
	}

	/**
	 * Fills the response with the modules that most often followed the requested one, at most
	 * ModuleSuggestResponseSize of them.
	 */
	synchronized void suggest(ModuleSuggestRequest request, ModuleSuggestResponse response) throws SQLException {
		if (request == null || request.moduleName == null)
			return;
		try (PreparedStatement ps = connection.prepareStatement("SELECT F.SINK, M.LOCATION, F.CNT FROM FOLLOWS F LEFT JOIN MODULES M ON M.NAME = F.SINK "
				+ "WHERE F.SOURCE = ? ORDER BY F.CNT DESC, F.SINK LIMIT ?")) {
			ps.setString(1, request.moduleName);
			int size = 10;
			try {
				size = Integer.parseInt(Preferences.getPreferences().getPref(PreferencesConstants.KEY_ModuleSuggestResponseSize));
			} catch (Exception ex) {
				// keep the default
			}
			ps.setInt(2, Math.max(size, 1));
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					response.moduleNames.add(rs.getString(1));
					response.locations.add(rs.getString(2));
					response.counts.add(rs.getInt(3));
				}
			}
		}
	}
}
