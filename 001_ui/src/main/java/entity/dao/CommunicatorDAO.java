/*
 * Records client connections in the COMMUNICATORS table through generated SQL run on the shared
 * JDBCConnection instance. add() inserts a row when a client connects, holding its ID, address,
 * username and the current time. updateClientInfo and update_time_disconnected later fill in more
 * columns of the row matched by username and ID, so add must run first or those updates match
 * nothing. getCommunicatorInfoList reads rows back as CommunicatorInfo objects. The delete
 * overloads remove rows by connect-time cutoff or by communicator.
 */
package entity.dao;

import entity.dao.jdbc.JDBCConnection;
import entity.dao.sql.SQLDeleteGenerator;
import entity.dao.sql.SQLInsertGenerator;
import entity.dao.sql.SQLSelectGenerator;
import entity.dao.sql.SQLUpdateGenerator;

import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import network.net.Communicator;
import network.net.CommunicatorInfo;

/**
 * DB table - COMMUNICATORS: id, ipAddress, userName, time_connected, time_disconnected,
 * client_version, client_interface, client_os
 * primary key: userName & time_connected
 */
public class CommunicatorDAO {

    public static final String TABLE_NAME = "COMMUNICATORS";
    public static final String COLUMN_ID = "ID";
    public static final String COLUMN_IP_ADDRESS = "IP_ADDRESS";
    public static final String COLUMN_USERNAME = "USERNAME";
    public static final String COLUMN_TIME_CONNECTED = "TIME_CONNECTED";
    public static final String COLUMN_TIME_DISCONNECTED = "TIME_DISCONNECTED";
    public static final String COLUMN_CLIENT_VERSION = "CLIENT_VERSION";
    public static final String COLUMN_CLIENT_INTERFACE = "CLIENT_INTERFACE";
    public static final String COLUMN_CLIENT_OS = "CLIENT_OS";
    /**
     * Maps each column to its SQL type in insertion order; the "[PRIMARY_KEY]" entry lists key
     * columns instead of a type.
     */
    public static final LinkedHashMap<String, String> TABLE_PROPERTIES = new LinkedHashMap<>();

    static {
        TABLE_PROPERTIES.put(COLUMN_ID, "VARCHAR(255)");
        TABLE_PROPERTIES.put(COLUMN_IP_ADDRESS, "VARCHAR(32)");
        TABLE_PROPERTIES.put(COLUMN_USERNAME, "VARCHAR(64)");
        TABLE_PROPERTIES.put(COLUMN_TIME_CONNECTED, "BIGINT");
        TABLE_PROPERTIES.put(COLUMN_TIME_DISCONNECTED, "BIGINT");
        TABLE_PROPERTIES.put(COLUMN_CLIENT_VERSION, "VARCHAR(32)");
        TABLE_PROPERTIES.put(COLUMN_CLIENT_INTERFACE, "VARCHAR(32)");
        TABLE_PROPERTIES.put(COLUMN_CLIENT_OS, "VARCHAR(128)");
        TABLE_PROPERTIES.put("[PRIMARY_KEY]", "USERNAME,TIME_CONNECTED");
    }

    /**
     * Only four columns are written; the disconnect time and client columns stay empty until the
     * update methods run.
     */
    public static void add(Communicator c) {
        SQLInsertGenerator sig = new SQLInsertGenerator(TABLE_NAME);
        sig.addColumnValuePair(COLUMN_ID, c.getID());
        sig.addColumnValuePair(COLUMN_IP_ADDRESS, c.getAddress());
        sig.addColumnValuePair(COLUMN_USERNAME, c.getUserName());
        // The connect time comes from the system clock in milliseconds and is part of the primary
        // key, so two rows for the same user need distinct millisecond values.
        sig.addColumnValuePair(COLUMN_TIME_CONNECTED, System.currentTimeMillis());
        JDBCConnection.getInstance().executeUpdate(sig);
    }

    /**
     * Matches on username and ID, not on connect time, so every row sharing both gets the same
     * disconnect time.
     */
    public static void update_time_disconnected(Communicator c) {
        SQLUpdateGenerator sug = new SQLUpdateGenerator(TABLE_NAME);
        sug.addUpdate(COLUMN_TIME_DISCONNECTED, System.currentTimeMillis());
        sug.addCondition(COLUMN_USERNAME, c.getUserName());
        sug.addCondition(COLUMN_ID, c.getID());
        JDBCConnection.getInstance().executeUpdate(sug);
    }

    public static void updateClientInfo(Communicator c) {
        SQLUpdateGenerator sug = new SQLUpdateGenerator(TABLE_NAME);
        sug.addUpdate(COLUMN_CLIENT_VERSION, c.getClientVersion());
        sug.addUpdate(COLUMN_CLIENT_INTERFACE, c.getClientInterface());
        sug.addUpdate(COLUMN_CLIENT_OS, c.getClientOS());
        sug.addCondition(COLUMN_USERNAME, c.getUserName());
        sug.addCondition(COLUMN_ID, c.getID());
        JDBCConnection.getInstance().executeUpdate(sug);
    }

    public static List<CommunicatorInfo> getCommunicatorInfoList() {
        return getCommunicatorInfoList(null);
    }

    /**
     * A null cutoff returns all rows. Otherwise the test is inclusive: with a cutoff of 1000, a
     * row connected at 1000 is kept and one at 1001 is not.
     */
    public static List<CommunicatorInfo> getCommunicatorInfoList(Long cutofftime) {
        List<CommunicatorInfo> ret = new LinkedList<>();
        SQLSelectGenerator ssg = new SQLSelectGenerator(TABLE_NAME);
        ssg.addSelectColumn(COLUMN_IP_ADDRESS);
        ssg.addSelectColumn(COLUMN_USERNAME);
        ssg.addSelectColumn(COLUMN_TIME_CONNECTED);
        ssg.addSelectColumn(COLUMN_TIME_DISCONNECTED);
        ssg.addSelectColumn(COLUMN_CLIENT_VERSION);
        ssg.addSelectColumn(COLUMN_CLIENT_INTERFACE);
        ssg.addSelectColumn(COLUMN_CLIENT_OS);
        if (cutofftime != null) ssg.addCondition(COLUMN_TIME_CONNECTED, "<=", cutofftime);
        ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);
        try {
            while (rs.next()) {
                CommunicatorInfo ci = new CommunicatorInfo(
                        rs.getString(COLUMN_IP_ADDRESS),
                        rs.getString(COLUMN_USERNAME),
                        rs.getLong(COLUMN_TIME_CONNECTED),
                        rs.getLong(COLUMN_TIME_DISCONNECTED),
                        rs.getString(COLUMN_CLIENT_VERSION),
                        rs.getString(COLUMN_CLIENT_INTERFACE),
                        rs.getString(COLUMN_CLIENT_OS),
                        null);
                ret.add(ci);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    public static void delete(long cutoffTime) {
        SQLDeleteGenerator sdg = new SQLDeleteGenerator(TABLE_NAME);
        // Uses the same inclusive rule as the list query, removing every row connected at or
        // before the cutoff; the cast boxes the primitive into a Long condition value.
        sdg.addCondition(COLUMN_TIME_CONNECTED, "<=", (Long) cutoffTime);
        JDBCConnection.getInstance().executeUpdate(sdg);
    }

    /**
     * Removes every row with this communicator's username and ID, whatever its connect time.
     */
    public static void delete(Communicator c) {
        SQLDeleteGenerator sdg = new SQLDeleteGenerator(TABLE_NAME);
        sdg.addCondition(COLUMN_USERNAME, c.getUserName());
        sdg.addCondition(COLUMN_ID, c.getID());
        JDBCConnection.getInstance().executeUpdate(sdg);
    }

}
