/*
 * Keeps cloud access credentials per user and vendor in the CLOUD_TOKENS table, using generated
 * SQL statements run through the shared JDBCConnection instance. getToken reads the key, secret
 * and token columns into an AccessToken. putToken first selects to see whether a row exists, then
 * updates it or inserts a new one. removeToken deletes rows. The overloads without a username
 * leave out the username condition, so they match rows of any user for that vendor.
 */
package entity.dao;

import cloud.AccessToken;
import cloud.CloudStorage;

import entity.dao.jdbc.JDBCConnection;
import entity.dao.sql.SQLDeleteGenerator;
import entity.dao.sql.SQLInsertGenerator;
import entity.dao.sql.SQLSelectGenerator;
import entity.dao.sql.SQLUpdateGenerator;

import java.sql.ResultSet;
import java.util.LinkedHashMap;

/**
 * DB table - CLOUD_TOKENS: username, vendor, key, secret, token
 * primary key: username & vendor
 */
public class CloudDAO {

    public static final String TABLE_NAME = "CLOUD_TOKENS";
    public static final String COLUMN_USERNAME = "USERNAME";
    public static final String COLUMN_VENDOR = "VENDOR";
    public static final String COLUMN_KEY = "KEY";
    public static final String COLUMN_SECRET = "SECRET";
    public static final String COLUMN_TOKEN = "TOKEN";
    /**
     * Maps each column to its SQL type in insertion order; the "[PRIMARY_KEY]" entry holds the key
     * column list rather than a type.
     */
    public static final LinkedHashMap<String, String> TABLE_PROPERTIES = new LinkedHashMap<>();

    static {
        TABLE_PROPERTIES.put(COLUMN_USERNAME, "VARCHAR(128)");
        TABLE_PROPERTIES.put(COLUMN_VENDOR, "VARCHAR(128)");
        TABLE_PROPERTIES.put(COLUMN_KEY, "VARCHAR(128)");
        TABLE_PROPERTIES.put(COLUMN_SECRET, "VARCHAR(128)");
        TABLE_PROPERTIES.put(COLUMN_TOKEN, "VARCHAR(128)");
        TABLE_PROPERTIES.put("[PRIMARY_KEY]", "USERNAME,VENDOR");
    }

    public static AccessToken getToken(CloudStorage.Vendor v) {
        return getToken(null, v);
    }

    public static AccessToken getToken(String username, CloudStorage.Vendor v) {
        SQLSelectGenerator ssg = new SQLSelectGenerator(TABLE_NAME);
        ssg.addSelectColumn(COLUMN_KEY);
        ssg.addSelectColumn(COLUMN_SECRET);
        ssg.addSelectColumn(COLUMN_TOKEN);
        if (username != null) ssg.addCondition(COLUMN_USERNAME, username);
        // The vendor is always stored and matched in its toSimpleString() form, so reads, writes
        // and deletes must use that same form.
        ssg.addCondition(COLUMN_VENDOR, v.toSimpleString());
        ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);
        try {
            // Only the first matching row is read; without a username several rows can match, and
            // the database order decides which one is returned. null means no row matched or an
            // exception was printed.
            if (rs.next()) {
                String key = rs.getString(COLUMN_KEY);
                String secret = rs.getString(COLUMN_SECRET);
                String token = rs.getString(COLUMN_TOKEN);
                AccessToken accessToken = new AccessToken(key, secret, token, v);
                return accessToken;
            } else {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static void putToken(AccessToken accessToken) {
        putToken(null, accessToken);
    }

    public static void putToken(String username, AccessToken accessToken) {
        SQLSelectGenerator ssg = new SQLSelectGenerator(TABLE_NAME);
        ssg.addSelectColumn(COLUMN_KEY);
        if (username != null) ssg.addCondition(COLUMN_USERNAME, username);
        ssg.addCondition(COLUMN_VENDOR, accessToken.vendor.toSimpleString());
        ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);
        try {
            // The select decides update versus insert. The update then changes every row that
            // matches the same conditions.
            if (rs.next()) {
                SQLUpdateGenerator sug = new SQLUpdateGenerator(TABLE_NAME);
                sug.addUpdate(COLUMN_KEY, accessToken.accessKey);
                sug.addUpdate(COLUMN_SECRET, accessToken.accessSecret);
                sug.addUpdate(COLUMN_TOKEN, accessToken.accessToken);
                if (username != null) sug.addCondition(COLUMN_USERNAME, username);
                sug.addCondition(COLUMN_VENDOR, accessToken.vendor.toSimpleString());
                JDBCConnection.getInstance().executeUpdate(sug);
            } else {
                SQLInsertGenerator sig = new SQLInsertGenerator(TABLE_NAME);
                // A missing username is stored as an empty string so the USERNAME key column gets
                // a value.
                if (username == null) username = "";
                sig.addColumnValuePair(COLUMN_USERNAME, username);
                sig.addColumnValuePair(COLUMN_KEY, accessToken.accessKey);
                sig.addColumnValuePair(COLUMN_SECRET, accessToken.accessSecret);
                sig.addColumnValuePair(COLUMN_TOKEN, accessToken.accessToken);
                sig.addColumnValuePair(COLUMN_VENDOR, accessToken.vendor.toSimpleString());
                JDBCConnection.getInstance().executeUpdate(sig);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void removeToken(CloudStorage.Vendor v) {
        removeToken(null, v);
    }

    /**
     * Without a username, this deletes the vendor's rows for every user.
     */
    public static void removeToken(String username, CloudStorage.Vendor v) {
        SQLDeleteGenerator sdg = new SQLDeleteGenerator(TABLE_NAME);
        if (username != null) sdg.addCondition(COLUMN_USERNAME, username);
        sdg.addCondition(COLUMN_VENDOR, v.toSimpleString());
        JDBCConnection.getInstance().executeUpdate(sdg);
    }

}
