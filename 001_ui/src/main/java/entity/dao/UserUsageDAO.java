/*
 * Keeps USER_USAGE in step with which user holds which node instance of a session, one row per
 * session ID, node name and instance triple. insert and remove add and drop rows as instances are
 * acquired and released. get counts rows to report a user's own usage, other users' usage and
 * guest usage per queue. errorCorrection checks the table against INSTANCES_CONCRETE, taking two
 * snapshots ten seconds apart, and repairs only the differences seen in both. Every statement goes
 * through JDBCConnection.getInstance().
 */
package entity.dao;

import data.PreferencesConstants;

import entity.EntityRequest;
import entity.dao.jdbc.JDBCConnection;
import entity.dao.sql.SQLDeleteGenerator;
import entity.dao.sql.SQLInsertGenerator;
import entity.dao.sql.SQLSelectGenerator;
import entity.ram.SessionRAM;

import execution.node.ExecutableNode;
import execution.userManagement.UserUsageItem;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import pipeline.Constants;
import pipeline.Preferences;

public class UserUsageDAO {

    private static final Logger logger = Logger.getLogger(UserUsageDAO.class.getName());

    public static final String COLUMN_USERNAME = "Username";
    public static final String COLUMN_IS_GUEST = "IsGuest";
    public static final String COLUMN_QUEUE = "Queue";
    public static final String COLUMN_SESSION_ID = "SessionId";
    public static final String COLUMN_NODE_NAME = "NodeName";
    public static final String COLUMN_INSTANCE = "Instance";

    public static final String TABLE_NAME = "USER_USAGE";

    /**
     * Column types plus two marker entries. "[PRIMARY_KEY]" holds the comma-separated composite
     * key. "[FOREIGN_KEYS]" links SessionId to SESSIONS.ID in column:table:column form.
     */
    public static final LinkedHashMap<String, String> TABLE_PROPERTIES = new LinkedHashMap<String, String>();

    static {
        TABLE_PROPERTIES.put(COLUMN_USERNAME, "VARCHAR(128)");
        TABLE_PROPERTIES.put(COLUMN_IS_GUEST, "BOOLEAN");
        TABLE_PROPERTIES.put(COLUMN_QUEUE, "VARCHAR(32)");
        TABLE_PROPERTIES.put(COLUMN_SESSION_ID, "INTEGER");
        TABLE_PROPERTIES.put(COLUMN_NODE_NAME, "VARCHAR(64)");
        TABLE_PROPERTIES.put(COLUMN_INSTANCE, "INTEGER");
        TABLE_PROPERTIES.put("[PRIMARY_KEY]", COLUMN_SESSION_ID + "," + COLUMN_NODE_NAME + "," + COLUMN_INSTANCE);
        TABLE_PROPERTIES.put("[FOREIGN_KEYS]", COLUMN_SESSION_ID + ":SESSIONS:ID");
    }

    /**
     * Maps an index name to its ordered columns. The single composite index covers Username and
     * Queue, the two columns that getNumberOfUsed and getQueuesUsedByUser filter on.
     */
    public static final Map<String, List<String>> TABLE_INDEXES;
    static {
        TABLE_INDEXES = new HashMap<String, List<String>>();
        List<String> list = new LinkedList<String>();
        list.add(COLUMN_USERNAME);
        list.add(COLUMN_QUEUE);
        TABLE_INDEXES.put("IDX_USERNAME_QUEUE", list);
    }

    /**
     * Inner, non-static class, so an instance needs an enclosing UserUsageDAO; get supplies one.
     * It holds the three counts for one user and queue.
     */
    public class UserUsage {

        private String username;
        private String queue;
        private int used;
        private int othersUsed;
        private int guestUsed;

        public UserUsage(String username, String queue, int used, int othersUsed, int guestUsed) {
            this.username = username;
            this.queue = queue;
            this.used = used;
            this.othersUsed = othersUsed;
            this.guestUsed = guestUsed;
        }

        public int getGuestUsed() {
            return guestUsed;
        }

        public int getOthersUsed() {
            return othersUsed;
        }

        public int getUsed() {
            return used;
        }

        public String getUsername() {
            return username;
        }

        public String getQueue() {
            return queue;
        }
    }

    /**
     * Reads every row, including the username. If reading fails partway, the error is printed and
     * the rows read so far are returned.
     */
    public List<UserUsageItem> getUserUsageItems() {
        List<UserUsageItem> items = new LinkedList<UserUsageItem>();
        SQLSelectGenerator ssg = new SQLSelectGenerator(TABLE_NAME);
        ssg.addSelectColumn(COLUMN_USERNAME);
        ssg.addSelectColumn(COLUMN_SESSION_ID);
        ssg.addSelectColumn(COLUMN_NODE_NAME);
        ssg.addSelectColumn(COLUMN_INSTANCE);
        ssg.addSelectColumn(COLUMN_IS_GUEST);
        ssg.addSelectColumn(COLUMN_QUEUE);

        ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);
        try {
            while (rs != null && rs.next()) {
                String username = rs.getString(COLUMN_USERNAME);
                String sessionId = rs.getString(COLUMN_SESSION_ID);
                String nodeName = rs.getString(COLUMN_NODE_NAME);
                int instance = rs.getInt(COLUMN_INSTANCE);
                boolean isGuest = rs.getBoolean(COLUMN_IS_GUEST);
                String queue = rs.getString(COLUMN_QUEUE);
                items.add(new UserUsageItem(sessionId, username, nodeName, instance, isGuest, queue));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return items;
    }

    /**
     * Counts rows with a COUNT select. With (false, false) it counts the user's own rows. With
     * (true, false) it counts rows of every other user. With (true, true) it counts guest rows of
     * other users only. A null queue drops the queue filter, so all queues are counted. The result
     * is 0 when no row comes back or an exception occurs.
     */
    private int getNumberOfUsed(String user, String queue, boolean allUsersExceptSpecified, boolean guestsOnly) {
        int used = 0;
        SQLSelectGenerator currentSSG = new SQLSelectGenerator(TABLE_NAME);
        currentSSG.setCount(true);
        if (allUsersExceptSpecified) {
            if (guestsOnly) {
                currentSSG.addCondition(COLUMN_IS_GUEST, true);
            }
            currentSSG.addCondition(COLUMN_USERNAME, "!=", user);
        } else {
            currentSSG.addCondition(COLUMN_USERNAME, user);
        }
        if (queue != null) {
            currentSSG.addCondition(COLUMN_QUEUE, queue);
        }
        ResultSet rs = JDBCConnection.getInstance().executeQuery(currentSSG);
        try {
            if (rs.next()) {
                // The count is read from the result column named C1.
                used = rs.getInt("C1");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return used;
    }
    
    /**
     * Lists each distinct queue the user has rows in. The list is empty when the query returns
     * null or no rows.
     */
    public List<String> getQueuesUsedByUser(String user) {
        List<String> ret = new LinkedList<String>();
        SQLSelectGenerator ssg = new SQLSelectGenerator(TABLE_NAME);
        ssg.setDistinctColumn(COLUMN_QUEUE);
        ssg.addSelectColumn(COLUMN_QUEUE);
        ssg.addCondition(COLUMN_USERNAME, user);
        ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);
        if (rs!=null){
            try{
                while (rs.next()) {
                    String queue = rs.getString(COLUMN_QUEUE);
                    ret.add(queue);
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Runs three separate counts. Example: in queue q, alice has 2 rows, bob has 3 and a guest
     * user has 1. get("alice", "q") then gives used 2, othersUsed 4 and guestUsed 1.
     */
    public UserUsage get(String user, String queue) {
        int used = getNumberOfUsed(user, queue, false, false);
        int othersUsed = getNumberOfUsed(user, queue, true, false);
        int guestUsed = getNumberOfUsed(user, queue, true, true);
        return new UserUsage(user, queue, used, othersUsed, guestUsed);
    }

    /**
     * Wraps the single instance in a one-element list so the list overload inserts exactly one
     * row.
     */
    public void insert(ExecutableNode execNode, int instance) {
        List<Integer> instances = new LinkedList<Integer>();
        instances.add(instance);
        insert(execNode, instances, instances.size());
    }

    /**
     * Takes up to numAcquired instances from the front of the caller's list and removes each one
     * from that list after its row is inserted. Example: [3, 5, 7] with numAcquired 2 inserts rows
     * for 3 and 5 and leaves [7]. If the list runs out early, it prints an error and returns, and
     * the rows already inserted stay.
     */
    public void insert(ExecutableNode execNode, List<Integer> instances, int numAcquired) {
        Iterator<Integer> it = instances.iterator();
        String sessionId = execNode.getSessionId();
        String username = execNode.getUsername();
        String nodeName = execNode.getName();
        String queue = execNode.getSubmissionQueue();
        for (int i = 0; i < numAcquired; i++) {
            if (!it.hasNext()) {
                System.err.println("ERROR: There is no instance specified for user " + execNode.getUsername() + " node "
                        + execNode.getName() + " sessionId " + execNode.getSessionId());
                return;
            }
            int instance = it.next();
            insert(username, sessionId, nodeName, instance, queue);
            it.remove();
        }
    }

    /**
     * Synchronized on the DAO instance, and so is the private remove, so these writes do not
     * interleave. IsGuest is derived from the username, not passed in. An update count other than
     * 1 is logged as a warning and is not thrown.
     */
    public synchronized void insert(String username, String sessionId, String nodeName, int instance, String queue) {
        SQLInsertGenerator sig = new SQLInsertGenerator(TABLE_NAME);
        sig.addColumnValuePair(COLUMN_USERNAME, username);
        sig.addColumnValuePair(COLUMN_SESSION_ID, sessionId);
        sig.addColumnValuePair(COLUMN_NODE_NAME, nodeName);
        sig.addColumnValuePair(COLUMN_INSTANCE, instance);
        sig.addColumnValuePair(COLUMN_IS_GUEST, Constants.isGuestUsername(username));
        sig.addColumnValuePair(COLUMN_QUEUE, queue);
        long ret = JDBCConnection.getInstance().executeUpdate(sig);
        if (ret != 1) {
            logger.log(Level.WARNING, "ERROR: Failed to insert user usage data into DB for user {0} node {1} instance {2} sessionId {3}", new Object[]{username, nodeName, instance, sessionId});
        }
    }

    public void remove(ExecutableNode node, int instance) {
        remove(node.getSessionId(), node.getName(), instance);
    }

    /**
     * Deletes the single row matching the full composite key: session ID, node name and instance.
     */
    private synchronized void remove(String sessionId, String nodeName, int instance) {
        SQLDeleteGenerator sdg = new SQLDeleteGenerator(TABLE_NAME);
        sdg.addCondition(COLUMN_NODE_NAME, nodeName);
        sdg.addCondition(COLUMN_SESSION_ID, sessionId);
        sdg.addCondition(COLUMN_INSTANCE, instance);
        JDBCConnection.getInstance().executeUpdate(sdg);
    }

    /**
     * Like getUserUsageItems, but the username is left null. These items are only compared by
     * session, node and instance in errorCorrection.
     */
    public List<UserUsageItem> getUsageItems() {

        List<UserUsageItem> userUsageItems = new LinkedList<UserUsageItem>();

        ResultSet rs = null;
        SQLSelectGenerator ssg = new SQLSelectGenerator(TABLE_NAME);
        ssg.addSelectColumn(COLUMN_NODE_NAME);
        ssg.addSelectColumn(COLUMN_INSTANCE);
        ssg.addSelectColumn(COLUMN_SESSION_ID);
        ssg.addSelectColumn(COLUMN_IS_GUEST);
        ssg.addSelectColumn(COLUMN_QUEUE);
        rs = JDBCConnection.getInstance().executeQuery(ssg);
        if (rs != null) {
            try {
                while (rs.next()) {
                    String sessionId = rs.getString(COLUMN_SESSION_ID);
                    String nodeName = rs.getString(COLUMN_NODE_NAME);
                    int instance = rs.getInt(COLUMN_INSTANCE);
                    boolean isGuest = rs.getBoolean(COLUMN_IS_GUEST);
                    String queue = rs.getString(COLUMN_QUEUE);

                    userUsageItems.add(new UserUsageItem(sessionId, null, nodeName, instance, isGuest, queue));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return userUsageItems;
    }

    /**
     * Builds the home server as "hostname:port" from preferences and asks SessionDAO for that
     * server's session IDs. Paused sessions are skipped, so their instances never count as
     * concrete.
     */
    public List<UserUsageItem> getConcreteInstanceItems(boolean runningJobsOnly) {

        List<UserUsageItem> userUsageItems = new LinkedList<UserUsageItem>();

        String hostname = Preferences.getPreferences().getPref(PreferencesConstants.KEY_Hostname);
        String port = Preferences.getPreferences().getPref(PreferencesConstants.KEY_ServerPort);
        String homeServer = hostname + ":" + port;

        List<String> runningSessions = SessionDAO.getSessionIDs(homeServer, true);
        for (String sessionId : runningSessions) {

            if (SessionDAO.isPaused(sessionId)) {
                continue;
            }

            userUsageItems.addAll(getConcreteInstanceItemsBySessionId(sessionId, runningJobsOnly));
        }

        return userUsageItems;
    }

    /**
     * Builds the SQL text by hand against INSTANCES_CONCRETE. It selects instances of one session
     * that are started (runningJobsOnly) or else submitted or queued, and that are neither
     * completed nor cancelled and have a null exit code.
     */
    public List<UserUsageItem> getConcreteInstanceItemsBySessionId(String sessionId, boolean runningJobsOnly) {
        List<UserUsageItem> concreteInstances = new LinkedList<UserUsageItem>();

        StringBuilder query = new StringBuilder("SELECT ");
        query.append("NODE_NAME");
        query.append(",");
        query.append("NUMBER");
        query.append(" FROM ");
        query.append("INSTANCES_CONCRETE");
        query.append(" WHERE ");
        query.append("SESSION_ID");
        query.append("='");
        // escape quotes so the session id cannot break out of the string literal
        query.append(String.valueOf(sessionId).replace("'", "''"));
        query.append("'");
        query.append(" AND ");

        if (runningJobsOnly) {

            query.append("TIME_STARTED");
            query.append(">0 ");
        } else {
            // The parentheses keep the OR between the two time tests from binding against the
            // surrounding AND terms.
            query.append("(");
            query.append("TIME_SUBMITTED");
            query.append(">0 ");

            query.append("OR ");

            query.append("TIME_QUEUED");
            query.append(">0 ");

            query.append(")");
        }

        query.append(" AND ");
        query.append("TIME_COMPLETED");
        query.append("=");
        query.append(0);
        query.append(" AND ");
        query.append("TIME_CANCELLED");
        query.append("=");
        query.append(0);
        query.append(" AND ");
        query.append("EXIT_CODE");
        query.append(" IS NULL");

        ResultSet rs = null;
        rs = JDBCConnection.getInstance().executeQuery(query.toString());
        if (rs != null) {
            try {
                // For each row, the username comes from the session and the queue comes from the
                // node's record, so every item carries the same fields as a USER_USAGE row.
                while (rs.next()) {
                    String nodeName = rs.getString("NODE_NAME");
                    int instance = rs.getInt("NUMBER");

                    String username = SessionDAO.getUsername(sessionId);
                    boolean isGuest = Constants.isGuestUsername(username);
                    EntityRequest eReq = EntityRequest.create(sessionId, nodeName);
                    String queue = NodeDAO.getQueue(eReq);

                    concreteInstances.add(new UserUsageItem(sessionId, username, nodeName, instance, isGuest, queue));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return concreteInstances;
    }

    /**
     * Linear scan that matches on the session, node and instance triple through isSameAs, so each
     * check costs O(list size).
     */
    public boolean listContainsItem(List<UserUsageItem> list, String sessionId, String nodeName, int instance) {
        for (UserUsageItem uui : list) {
            if (uui.isSameAs(sessionId, nodeName, instance)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares USER_USAGE rows with live concrete instances. "Missing" means an instance with no
     * usage row; "expired" means a usage row with no live instance. Each kind is computed twice,
     * ten seconds apart. A row is inserted or deleted only if it shows up in both rounds, so
     * instances being acquired or released during the check are left alone.
     */
    public void errorCorrection() {
        logger.log(Level.INFO, "User Management ErrorCorrection started");

        long startTime = System.currentTimeMillis();

        List<UserUsageItem> concreteInstances = getConcreteInstanceItems(false);

        List<UserUsageItem> usageItems = getUsageItems();

        logger.log(Level.INFO, "User Management ErrorCorrection found {0} ConcreteInstances and {1} UsageItems.", new Object[]{concreteInstances.size(), usageItems.size()});

        List<UserUsageItem> missingList1 = new LinkedList<UserUsageItem>();
        List<UserUsageItem> expiredList1 = new LinkedList<UserUsageItem>();

        List<UserUsageItem> missingList2 = new LinkedList<UserUsageItem>();
        List<UserUsageItem> expiredList2 = new LinkedList<UserUsageItem>();

        for (UserUsageItem uui : concreteInstances) {
            if (!listContainsItem(usageItems, uui.sessionId, uui.nodeName, uui.instance)) {
                missingList1.add(uui);
            }
        }
        for (UserUsageItem uui : usageItems) {
            if (!listContainsItem(concreteInstances, uui.sessionId, uui.nodeName, uui.instance)) {
                expiredList1.add(uui);
            }
        }

        try {
            // The pause lets in-flight insert and remove calls settle before the second snapshot.
            Thread.sleep(10 * 1000);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag and returns before any insert or delete has been made.
            Thread.currentThread().interrupt();
            logger.log(Level.INFO, "User Management ErrorCorrection interrupted");
            return;
        }

        concreteInstances = getConcreteInstanceItems(false);
        usageItems = getUsageItems();

        for (UserUsageItem uui : concreteInstances) {
            if (!listContainsItem(usageItems, uui.sessionId, uui.nodeName, uui.instance)) {
                missingList2.add(uui);
            }
        }
        for (UserUsageItem uui : usageItems) {
            if (!listContainsItem(concreteInstances, uui.sessionId, uui.nodeName, uui.instance)) {
                expiredList2.add(uui);
            }
        }

        List<UserUsageItem> missingList = new LinkedList<UserUsageItem>();
        List<UserUsageItem> expiredList = new LinkedList<UserUsageItem>();
        List<UserUsageItem> deletedList = new LinkedList<UserUsageItem>();
        List<UserUsageItem> addedList = new LinkedList<UserUsageItem>();

        // The merged lists can hold the same triple twice. addedList and deletedList below make
        // sure each triple is acted on once.
        missingList.addAll(missingList1);
        missingList.addAll(missingList2);
        expiredList.addAll(expiredList1);
        expiredList.addAll(expiredList2);

        logger.log(Level.INFO, "User Management ErrorCorrection: missingList.size = {0} expiredList.size = {1}", new Object[]{missingList.size(), expiredList.size()});

        Map<String,SessionRAM> sessionsCache = new HashMap<String, SessionRAM>();

        for (UserUsageItem uui : missingList) {
            // Example: a triple found missing in the first round but present by the second is in
            // missingList1 only, so it is skipped.
            if (listContainsItem(missingList1, uui.sessionId, uui.nodeName, uui.instance) && listContainsItem(missingList2, uui.sessionId, uui.nodeName, uui.instance)) {
                if (!listContainsItem(addedList, uui.sessionId, uui.nodeName, uui.instance)) {
                    addedList.add(uui);
                    logger.log(Level.INFO, "User Management ErrorCorrection: {0} {1}:{2} was missing", new Object[]{uui.sessionId, uui.nodeName, uui.instance});

                    // Caches sessions by ID so that several missing instances of one session need
                    // one SessionDAO.get. If the session is not found, the item still goes into
                    // addedList but no row is inserted.
                    SessionRAM session = sessionsCache.get(uui.sessionId);
                    
                    if (session == null){
                        session = SessionDAO.get(uui.sessionId);
                        if (session!=null)
                            sessionsCache.put(uui.sessionId, session);
                    }
                    
                    if (session!=null)
                        insert(session.getUsername(), uui.sessionId, uui.nodeName, uui.instance, uui.queue);
                }

            }
        }
        for (UserUsageItem uui : expiredList) {
            if (listContainsItem(expiredList1, uui.sessionId, uui.nodeName, uui.instance) && listContainsItem(expiredList2, uui.sessionId, uui.nodeName, uui.instance)) {
                if (!listContainsItem(deletedList, uui.sessionId, uui.nodeName, uui.instance)) {
                    deletedList.add(uui);
                    logger.log(Level.INFO, "User Management ErrorCorrection: {0} {1}:{2} was expired", new Object[]{uui.sessionId, uui.nodeName, uui.instance});
                    remove(uui.sessionId, uui.nodeName, uui.instance);
                }
            }
        }

        // The elapsed time leaves out the fixed 10000 ms pause, so the log shows only the time
        // spent on queries and repairs.
        logger.log(Level.INFO, "User Management ErrorCorrection: Found " + addedList.size() + " missing and " + deletedList.size() + " expired instances [{0}ms]", System.currentTimeMillis() - startTime - 10000);
    }

    /**
     * Deletes every usage row of the session in one statement, whatever its node or instance.
     */
    public static void resetUsage(String sessionId) {
        SQLDeleteGenerator deleteUserUsageSQL;
        deleteUserUsageSQL = new SQLDeleteGenerator(TABLE_NAME);
        deleteUserUsageSQL.addCondition(COLUMN_SESSION_ID, sessionId);
        JDBCConnection.getInstance().executeUpdate(deleteUserUsageSQL);
    } 
}
