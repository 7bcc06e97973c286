package entity.dao.jdbc;

import data.PreferencesConstants;

import entity.dao.DAOTable;
import entity.dao.sql.SQLGenerator;
import entity.dao.sql.SQLSelectGenerator;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLTransientConnectionException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import pipeline.Constants;
import pipeline.Preferences;

/**
 * Wrapper class to provide JDBC Connections to client classes.
 */
public class JDBCConnection {
	/**
	 * Volatile so the double-checked locking in getInstance never hands another thread a reference
	 * to a half-constructed instance.
	 */
	private static volatile JDBCConnection instance;

	// Maximum allowed server connections
	private static final int MAX_CONNECTIONS_SERVER = 200;
	// Maximum allowed client connections.
	private static final int MAX_CONNECTIONS_CLIENT = 5;

	// Connection parameters
	private final String url;

	private final String username;

	private final String password;

	// Semaphore object to check for available connections
	private Semaphore semaphore;

	// Pool of available connections
	private LinkedList<Connection> availableConnections;

	// The threadsafe set storing all opened connections
	private Set<Connection> allConnections;

	// Used for validating broken connections to the database
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

	private final Logger logger;

	// Database name
	public static final String DB_NAME = "persistenceDB_v8";

	private JDBCConnection(String url, String username, String password) {
		this.url = url;
		this.username = username;
		this.password = password;
		this.logger = Logger.getLogger(JDBCConnection.class.getName());
		initConnections();
	}

	/**
	 * Initializes the connection pool for this class
	 */
	private void initConnections() {
		// Starts with no permits and is fair, so waiting threads get connections in arrival order.
		// Each permit matches one connection in availableConnections, so a permit is only released
		// after its connection has been added.
		semaphore = new Semaphore(0, true);
		long startTime = System.currentTimeMillis();
		if (Constants.isServer()) {
			System.out.print("    [ 1/6 ] Connecting to database..........................");
		}
		availableConnections = new LinkedList<>();
		allConnections = new CopyOnWriteArraySet<>();
		try {
			/*
			 * Schedule thread to fill the pool and then check connection validity every 30 seconds.
			 */
			scheduler.scheduleAtFixedRate(new JDBCConnectionCheckerThread(), 0, 30, TimeUnit.SECONDS);
			// The first connection is opened on the calling thread so the tables exist and one
			// permit is available before the constructor returns. The scheduled task opens the
			// rest.
			Connection conn = DriverManager.getConnection(url, username, password);
			DAOTable.createTables(conn);
			availableConnections.add(conn);
			allConnections.add(conn);
			semaphore.release();
			if (Constants.isServer()) {
				System.out.println("DONE [" + (System.currentTimeMillis() - startTime) + "ms]");
			}
			logger.log(Level.FINE, "Initialized connection to database.");
		} catch (SQLException ex) {
			System.out.println("FAILED");
			System.err.println("ERROR: Database connection failed.\nPlease make sure the database is running at " +
					url + " and restart the Pipeline server.");
			// Failing to open this connection or to create the tables ends the whole JVM. No
			// instance is left half-built.
			System.exit(1);
		}
	}

	/**
	 * Returns the one and only instance of this class.
	 *
	 * @return An instance of JDBCConnection
	 */
	public static JDBCConnection getInstance() {
		// Double-checked locking: the unsynchronized read is the fast path, and the second check
		// inside the lock stops two threads from each building an instance.
		if (instance == null) {
			synchronized (JDBCConnection.class) {
				if (instance == null) {
					initInstance();
				}
			}
		}
		return instance;
	}

	/**
	 * Initializes the JDBCConnection instance.
	 */
	private static void initInstance() {
		if (Constants.isServer()) {
			Preferences prefs = Preferences.getPreferences();
			instance = new JDBCConnection(prefs.getPref(PreferencesConstants.KEY_PersistenceURL),
					prefs.getPref(PreferencesConstants.KEY_PersistenceUsername),
					prefs.getPref(PreferencesConstants.KEY_PersistencePassword));
		} else {
			StringBuilder urlBuilder = new StringBuilder("jdbc:hsqldb:");
			urlBuilder.append(Constants.pipelineHome());
			urlBuilder.append(DB_NAME);
			// Each CLI or web-interface run gets its own file database by appending the current
			// time in milliseconds, for example persistenceDB_v8 followed by that number. Those
			// files are marked for deletion when the JVM exits.
			if (Constants.isCLI() || Constants.isWebInterface()) {
				long time = System.currentTimeMillis();
				/*
				 * Start each command line instance with a different database.
				 */
				urlBuilder.append(time);
				// remove the database files when the JVM exits
				String fileLocation = Constants.pipelineHome() + DB_NAME + time;
				// These are the file suffixes HSQLDB may create next to a file database's name.
				String[] exts = {".properties", ".script", ".log", ".lck", ".data", ".tmp"};
				for (String ext : exts) {
					File file = new File(fileLocation + ext);
					file.deleteOnExit();
				}
			}
			// HSQLDB setting that makes new tables CACHED, meaning disk-backed, rather than held
			// fully in memory.
			urlBuilder.append(";hsqldb.default_table_type=cached");
			instance = new JDBCConnection(urlBuilder.toString(), "sa", "");
		}
	}

	/**
	 * The first run fills the pool. Every later run, every 30 seconds, checks each open connection
	 * and replaces those that fail. The single-thread scheduler keeps runs from overlapping.
	 */
	private class JDBCConnectionCheckerThread implements Runnable {
		boolean firstRun;

		public JDBCConnectionCheckerThread() {
			this.firstRun = true;
		}

		private void initConnectionPool() {
			int MAX_CONNECTIONS;
			if (Constants.isServer()) {
				MAX_CONNECTIONS = MAX_CONNECTIONS_SERVER;
			} else {
				MAX_CONNECTIONS = MAX_CONNECTIONS_CLIENT;
			}
			// One connection already came from initConnections, so this adds MAX_CONNECTIONS - 1:
			// 199 on a server for 200 in total, and 4 on a client for 5. A failed open is logged
			// and skipped, so the pool can end up smaller.
			for (int i = 0; i < MAX_CONNECTIONS - 1; i++) {
				try {
					Connection conn = DriverManager.getConnection(url, username, password);
					// availableConnections is a plain LinkedList, so every access is guarded by
					// the JDBCConnection.class lock. allConnections is a CopyOnWriteArraySet and
					// needs no lock.
					synchronized (JDBCConnection.class) {
						availableConnections.add(conn);
					}
					allConnections.add(conn);
					semaphore.release();
				} catch (SQLException ex) {
					logger.log(Level.SEVERE, "Failed to initialize database connection pool ({0}).", ex.getMessage());
				}
			}
			logger.log(Level.FINE, "Initialized database connection pool.");
			firstRun = false;
		}

		@Override
		public void run() {
			if (firstRun) {
				initConnectionPool();
				return;
			}
			List<Connection> connections = new ArrayList<>();
			// Iterates over a snapshot because allConnections is changed during the loop.
			connections.addAll(allConnections);
			int numRestored = 0;
			int numInvalid = 0;
			for (Connection conn : connections) {
				try {
					// Waits up to 60 seconds for the validity check.
					if (!conn.isValid(60)) {
						numInvalid++;
						conn.close();
						// reopen and swap connections
						Class.forName("org.hsqldb.jdbcDriver");
						Connection newConn = DriverManager.getConnection(url, username, password);
						allConnections.remove(conn);
						boolean removed;
						synchronized (JDBCConnection.class) {
							removed = availableConnections.remove(conn);
						}
						allConnections.add(newConn);
						synchronized (JDBCConnection.class) {
							availableConnections.add(newConn);
						}
						// If the broken connection was idle, its existing permit now covers the
						// replacement. If it was checked out, the replacement is an extra idle
						// connection and needs a new permit.
						if (!removed) {
							// if the broken connection wasn't in the available list, a new one was added.
							// Release it to the semaphore
							semaphore.release();
						}
						numRestored++;
					}
				} catch (ClassNotFoundException ex) {
					logger.log(Level.SEVERE, "Unable to check validity of database connection", ex);
				} catch (SQLException ex) {
					logger.log(Level.SEVERE, "Unable to check validity of database connection", ex);
				}
			}
			if (numRestored > 0 || numInvalid > 0) {
				logger.log(Level.INFO, "Found {0} invalid database connection(s) and restored {1}.",
						new Object[]{numInvalid, numRestored});
			}
		}
	}

	/**
	 * Retrieves an open database connection to be used for the execution of a single statement.
	 *
	 * @return A database connection
	 * @throws IllegalArgumentException if interrupted while waiting for a connection
	 */
	private Connection acquireConnection() {
		try {
			// Blocks until a permit is free. A permit guarantees the removeFirst below finds a
			// connection.
			semaphore.acquire();
		} catch (InterruptedException ex) {
			logger.log(Level.WARNING, "Failed to acquire a DB connection", ex);
			throw new IllegalArgumentException("Failed to acquire a DB connection");
		}
		// at this point, we know a connection will be available
		Connection conn;
		synchronized (JDBCConnection.class) {
			// Takes from the head, while releaseConnection adds at the tail, so idle connections
			// are reused in rotation.
			conn = availableConnections.removeFirst();
		}
		return conn;
	}

	/**
	 * Releases a connection back to the connection pool
	 *
	 * @param connection the connection to release
	 */
	private void releaseConnection(Connection connection) {
		// Only connections still tracked in allConnections can go back to the pool. A connection
		// the checker has replaced is rejected here.
		if (allConnections.contains(connection) == false) {
			throw new IllegalArgumentException("Released connection doesn't exist in all connection's list");
		}
		synchronized (JDBCConnection.class) {
			availableConnections.add(connection);
		}
		semaphore.release();
	}

	/**
	 * Execute a SQL query. This is a wrapper method for
	 * {@link #execute(entity.dao.sql.SQLGenerator, java.lang.String, boolean, boolean)}
	 *
	 * @param sqlString The SQL string to be executed as a query
	 * @return A Java ResultSet object containing query results
	 */
	public ResultSet executeQuery(String sqlString) {
		return (ResultSet) execute(null, sqlString, false, false);
	}

	/**
	 * Execute a SQL query. This is a wrapper method for
	 * {@link #execute(entity.dao.sql.SQLGenerator, java.lang.String, boolean, boolean)}
	 *
	 * @param sqlGenerator A Pipeline SQLGenerator object
	 * @return A Java ResultSet object containing query results
	 */
	public ResultSet executeQuery(SQLGenerator sqlGenerator) {
		return (ResultSet) execute(sqlGenerator, null, false, false);
	}

	/**
	 * Execute a SQL insert. This is a wrapper method for
	 * {@link #execute(entity.dao.sql.SQLGenerator, java.lang.String, boolean, boolean)}
	 *
	 * @param sqlGenerator A Pipeline SQLGenerator object
	 * @return -1 if the execution failed or the number of updated entries
	 */
	public long executeUpdate(SQLGenerator sqlGenerator) {
		return executeUpdate(sqlGenerator, false);
	}

	/**
	 * Execute a SQL insert as batch. This is a wrapper method for
	 * {@link #execute(entity.dao.sql.SQLGenerator, java.lang.String, boolean, boolean)}
	 *
	 * @param sqlGenerator A Pipeline SQLGenerator object
	 */
	public void executeBatch(SQLGenerator sqlGenerator) {
		execute(sqlGenerator, null, true, false);
	}

	/**
	 * Execute a SQL insert. This is a wrapper method for
	 * {@link #execute(entity.dao.sql.SQLGenerator, java.lang.String, boolean, boolean)}
	 *
	 * @param sqlGenerator A Pipeline SQLGenerator object
	 * @param callIdentity True if call identity() should be called because the inserted object
	 *                     declared an auto_increment identity, false otherwise.
	 * @return -1 if the execution failed or the number of updated entries
	 */
	public long executeUpdate(SQLGenerator sqlGenerator, boolean callIdentity) {
		Object ret = execute(sqlGenerator, null, false, callIdentity);
		return ret == null ? -1L : (long) ret;
	}

	/**
	 * Method that executes a SQL statement. It retries on broken connections until a
	 * result is obtained.
	 *
	 * @param sqlString A SQL statement to execute
	 * @param isBatch True if we want to execute as batch
	 * @param callIdentity True if call identity() should be called because the inserted object
	 *                     declared an auto_increment identity, false otherwise.
	 * @return A result set for a SELECT and number of updated entries for update, delete and insert statements
	 */
	private Object execute(SQLGenerator sqlGenerator, String sqlString, boolean isBatch, boolean callIdentity) {
		Connection connection = null;
		Object ret = null;
		PreparedStatement ps = null;
		/*
		 * If connection is lost and corrected by the monitoring thread, check again for a new connection.
		 */
		while (ret == null) {
			try {
				connection = acquireConnection();
				long start = System.currentTimeMillis();
				if (sqlGenerator != null) {
					ps = sqlGenerator.getPreparedStatement(connection);
					// Statements that run longer than 60 seconds are cancelled by the driver.
					ps.setQueryTimeout(60);
					if (isBatch) {
						ret = ps.executeBatch();
					} else {
						if (sqlGenerator instanceof SQLSelectGenerator) {
							ret = ps.executeQuery();
						} else {
							// Widened to long so the executeUpdate wrappers can unbox it.
							ret = (long) ps.executeUpdate();
						}
					}
				} else {
					if (sqlString == null) {
						logger.log(Level.SEVERE, "ERROR: Can't create statement. Neither sqlGenerator nor sqlString provided.");
						break;
					}
					Statement statement = connection.createStatement();
					statement.setQueryTimeout(60);
					try {
						ret = statement.executeQuery(sqlString);
					} finally {
						// closed here as the prepared statements are in finally below; the HSQLDB
						// result set stays readable
						statement.close();
					}
				}
				// When exactly one row was affected, the count is replaced by the identity value
				// that HSQLDB's CALL IDENTITY() reports. The result is then a generated id, not a
				// count.
				if (callIdentity && (long) ret == 1L) { // fetch the generated id
					Statement getIdStmt = connection.createStatement();
					ResultSet rs = getIdStmt.executeQuery("CALL IDENTITY()");
					if (rs.next()) {
						ret = rs.getLong(1);
					}
					getIdStmt.close();
				}
			} // Constraint exception when session removed from client
			catch (SQLIntegrityConstraintViolationException integrityEx) {
				logger.log(Level.WARNING, "Failed to update data. Most likely the session has been removed. {0}",
						integrityEx.getMessage());
				// -1 is returned for constraint violations instead of retrying.
				ret = -1L;
				break;
			} catch (SQLTransientConnectionException transientEx) {
				// A connection that is still valid is put back into the pool. A broken one is
				// nulled and not put back; the checker thread deals with it.
				connection = validOrNull(connection);
				logger.log(Level.WARNING, "Found broken database connection, will look for another or will wait until a new connection is available. (Code 01)");
			} catch (SQLException ex) {
				if (ex.getMessage().contains("connection does not exist")) {
					connection = null;
					logger.log(Level.WARNING, "Found broken database connection, will look for another or will wait until a new connection is available. (Code 02)");
					break;
				}
				System.err.println("SQL Exception occurred: " + ex.getMessage());
				// Any other SQL error ends the loop with ret still null, so callers get null.
				break;
			} finally {
				if (ps != null) {
					try {
						ps.close();
					} catch (SQLTransientConnectionException transientEx) {
						connection = validOrNull(connection);
						logger.log(Level.WARNING, "Found broken database connection, will look for another or will wait until a new connection is available. (Code 03)");
					} catch (SQLException ex) {
						if (ex.getMessage().contains("connection does not exist")) {
							connection = null;
							logger.log(Level.WARNING, "Found broken database connection, will look for another or will wait until a new connection is available. (Code 04)");
						}
						ex.printStackTrace();
					}
				}
				// A connection is only returned to the pool when it was not flagged as broken
				// during this attempt.
				if (connection != null) {
					/*
					 * Put connection back in the pool. Even if the connections returned from
					 * pool were broken, the checker thread should handle them.
					 */
					releaseConnection(connection);
				}
			}
		}
		return ret;
	}

	/**
	 * The connection if it is still valid, otherwise null.
	 */
	private static Connection validOrNull(Connection connection) {
		try {
			return connection != null && connection.isValid(5) ? connection : null;
		} catch (SQLException ex) {
			return null;
		}
	}
}
