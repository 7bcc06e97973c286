/*
 * Reads and writes one user's e-mail notification settings in the USER_CONFIG table, where each
 * row is keyed by username. getUserEmailConfig builds a select with SQLSelectGenerator and turns
 * the first matching row into a UserEmailConfig. putUserEmailConfig first checks whether a row
 * exists, then issues either an update or an insert, so repeated calls never add a second row for
 * the same user. Both methods run their statements through the shared JDBCConnection singleton.
 */
package entity.dao;

import entity.dao.jdbc.JDBCConnection;
import entity.dao.sql.SQLInsertGenerator;
import entity.dao.sql.SQLSelectGenerator;
import entity.dao.sql.SQLUpdateGenerator;

import java.sql.ResultSet;
import java.util.LinkedHashMap;

import server.util.UserEmailConfig;

public class UserConfigDAO {

    public static final String COLUMN_USERNAME = "USERNAME";
    public static final String COLUMN_EMAIL = "EMAIL";
    public static final String COLUMN_NOTIFY_DELETE = "NOTIFY_DELETE";
    public static final String COLUMN_NOTIFY_DONE = "NOTIFY_DONE";

    public static final String TABLE_NAME = "USER_CONFIG";

    /**
     * Column name to SQL type, in insertion order. The "[PRIMARY_KEY]" entry is a marker key whose
     * value names the key column rather than a type.
     */
    public static final LinkedHashMap<String, String> TABLE_PROPERTIES = new LinkedHashMap<String, String>();

    static {
        TABLE_PROPERTIES.put(COLUMN_USERNAME, "VARCHAR(32)");
        TABLE_PROPERTIES.put(COLUMN_EMAIL, "VARCHAR(128)");
        TABLE_PROPERTIES.put(COLUMN_NOTIFY_DELETE, "BOOLEAN");
        TABLE_PROPERTIES.put(COLUMN_NOTIFY_DONE, "BOOLEAN");
        TABLE_PROPERTIES.put("[PRIMARY_KEY]", COLUMN_USERNAME);
    }


    /**
     * Returns a default UserEmailConfig from the no-argument constructor when the user has no row.
     * It returns null only when reading the result set throws.
     */
    public static UserEmailConfig getUserEmailConfig(String username){
        SQLSelectGenerator ssg = new SQLSelectGenerator(TABLE_NAME);
        ssg.addSelectColumn(COLUMN_EMAIL);
        ssg.addSelectColumn(COLUMN_NOTIFY_DELETE);
        ssg.addSelectColumn(COLUMN_NOTIFY_DONE);
        ssg.addCondition(COLUMN_USERNAME, username);
        ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);
        try {
            if (rs.next()){
                String email = rs.getString(COLUMN_EMAIL);
                boolean notifyDelete = rs.getBoolean(COLUMN_NOTIFY_DELETE);
                boolean notifyDone = rs.getBoolean(COLUMN_NOTIFY_DONE);
                // The constructor takes notifyDone before notifyDelete, which is the reverse of
                // the order the columns are selected and read above.
                UserEmailConfig userEmailConfig = new UserEmailConfig(email, notifyDone, notifyDelete);
                return userEmailConfig;
            }
            else{
                UserEmailConfig userEmailConfig = new UserEmailConfig();
                return userEmailConfig;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Acts as an upsert: if the user has a row it is updated, otherwise one is inserted. A null
     * email is stored as an empty string. userEmailConfig must be non-null because getEmail is
     * called first. If the existence check throws, nothing is written.
     */
    public static void putUserEmailConfig(String username, UserEmailConfig userEmailConfig){
        String email = userEmailConfig.getEmail();
        if (email==null)
            email="";
        SQLSelectGenerator ssg = new SQLSelectGenerator(TABLE_NAME);
        ssg.addSelectColumn(COLUMN_EMAIL);
        ssg.addCondition(COLUMN_USERNAME, username);
        ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);
        try{
            if (rs.next()){
                SQLUpdateGenerator sug = new SQLUpdateGenerator(TABLE_NAME);
                sug.addUpdate(COLUMN_EMAIL, email);
                sug.addUpdate(COLUMN_NOTIFY_DONE, userEmailConfig.isNotifySessionDone());
                sug.addUpdate(COLUMN_NOTIFY_DELETE, userEmailConfig.isNotifySessionDelete());
                sug.addCondition(COLUMN_USERNAME, username);
                JDBCConnection.getInstance().executeUpdate(sug);
            }
            else{
                SQLInsertGenerator sig = new SQLInsertGenerator(TABLE_NAME);
                sig.addColumnValuePair(COLUMN_USERNAME, username);
                sig.addColumnValuePair(COLUMN_EMAIL, email);
                sig.addColumnValuePair(COLUMN_NOTIFY_DONE, userEmailConfig.isNotifySessionDone());
                sig.addColumnValuePair(COLUMN_NOTIFY_DELETE, userEmailConfig.isNotifySessionDelete());
                JDBCConnection.getInstance().executeUpdate(sig);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }           
    }
}
