/*
 * Keeps, per node name and path, a running sum of runtimes and a count, so an average runtime can
 * be estimated. setRuntime folds each new runtime into the stored pair and caps the count so that
 * older runs weigh less. getAvgRuntime divides the sum by the count.
 */
package entity.dao;

import entity.dao.jdbc.JDBCConnection;
import entity.dao.sql.SQLInsertGenerator;
import entity.dao.sql.SQLSelectGenerator;
import entity.dao.sql.SQLUpdateGenerator;

import java.sql.ResultSet;
import java.util.LinkedHashMap;

public class ExecutableRuntimeDAO{
    
    public static final String COLUMN_NODE_NAME  = "NODE_NAME";
    public static final String COLUMN_PATH       = "PATH";
    public static final String COLUMN_TOTAL_TIME = "TOTAL_TIME";
    public static final String COLUMN_TOTAL_COUNT= "TOTAL_COUNT";
    public static final String TABLE_NAME = "EXECUTABLE_RUNTIME";
    public static final LinkedHashMap<String,String> TABLE_PROPERTIES;
    static{
        TABLE_PROPERTIES = new LinkedHashMap<String,String>();
        TABLE_PROPERTIES.put(COLUMN_NODE_NAME,  "VARCHAR(64)");
        TABLE_PROPERTIES.put(COLUMN_PATH,       "VARCHAR(255)");
        TABLE_PROPERTIES.put(COLUMN_TOTAL_TIME, "TINYINT");
        TABLE_PROPERTIES.put(COLUMN_TOTAL_COUNT,"INTEGER");

        // The composite primary key makes each NODE_NAME and PATH combination a single row, which
        // setRuntime reads and updates.
        TABLE_PROPERTIES.put(DAOTable.PRIMARY_KEY_NAME,    COLUMN_NODE_NAME + "," + COLUMN_PATH);
    }
    
    /**
     * Upper bound for TOTAL_COUNT; setRuntime reduces a full row to one less before adding the
     * next runtime.
     */
    private static final int MAX_RUNTIMES = 20;

    /**
     * Both arguments must be non-null because they are trimmed. If both are blank, the result is 0
     * and no query runs.
     */
    public static long getAvgRuntime(String path, String nodename){
        path     = path.trim();
        nodename = nodename.trim();
        if(path.length() == 0 && nodename.length() == 0)
            return 0;

        SQLSelectGenerator ssg = new SQLSelectGenerator(TABLE_NAME);
                           ssg.addSelectColumn(COLUMN_TOTAL_TIME);
                           ssg.addSelectColumn(COLUMN_TOTAL_COUNT);
                           ssg.addCondition(COLUMN_PATH,      path);
                           ssg.addCondition(COLUMN_NODE_NAME, nodename);
        // Escape single quotes so the values stay SQL string literals
        String escapedPath     = path.replace("'", "''");
        String escapedNodename = nodename.replace("'", "''");
        // Rows matching either the path or the node name are read. A runtime recorded for the same
        // path under another node name can then still serve as an estimate.
        ResultSet rs = JDBCConnection.getInstance().executeQuery(	"SELECT " + 
        																ExecutableRuntimeDAO.COLUMN_TOTAL_TIME + "," +
        																ExecutableRuntimeDAO.COLUMN_TOTAL_COUNT + "," +
        																ExecutableRuntimeDAO.COLUMN_PATH + "," + 
        																ExecutableRuntimeDAO.COLUMN_NODE_NAME +	
        																" FROM " + TABLE_NAME + 
        																" WHERE " + 
        																ExecutableRuntimeDAO.COLUMN_PATH + "='" + escapedPath + "'" + 
        																" OR " + 
        																ExecutableRuntimeDAO.COLUMN_NODE_NAME + "='" + escapedNodename + "'");
        long avgTime = 0;
        try{
            // Uses integer division, e.g. total 95 over count 4 gives 23. Rows with count 0 are
            // skipped, and with no usable row the result is 0.
            while(rs.next()){
                long total = rs.getLong(COLUMN_TOTAL_TIME);
                int count = rs.getInt(COLUMN_TOTAL_COUNT);
                String nname = rs.getString(COLUMN_NODE_NAME);
                String execPath = rs.getString(COLUMN_PATH);
                if(count > 0) {
                	// A row with both columns non-null returns at once; otherwise the average of
                	// the last usable row is kept.
                	if(nname != null && execPath != null) {
                		// Give more priority to the specific runtime
                		return total/count;
                	} else {
                		avgTime = total/count;
                	}
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return avgTime;
    }

    /**
     * Same non-null and blank rules as getAvgRuntime, but only a row matching both path and node
     * name is read and updated.
     */
    public static void setRuntime(String path, String nodename, long seconds){
        path     = path.trim();
        nodename = nodename.trim();
        if(path.length() == 0 && nodename.length() == 0)
            return;

        SQLSelectGenerator ssg = new SQLSelectGenerator(TABLE_NAME);
                           ssg.addSelectColumn(COLUMN_TOTAL_TIME);
                           ssg.addSelectColumn(COLUMN_TOTAL_COUNT);
                           ssg.addCondition(COLUMN_PATH,      path);
                           ssg.addCondition(COLUMN_NODE_NAME, nodename);
        ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);
        try{
            if(rs != null && rs.next()){
                long total = rs.getLong(COLUMN_TOTAL_TIME);
                int count = rs.getInt(COLUMN_TOTAL_COUNT);
                //The total should never be so big to go over the limit of LONG.
                //The reason for the following if blocks is to make sure that
                //a few extraordinarily large runtimes, will not affect the
                //accuracy of the calculations.

                if(count >= MAX_RUNTIMES){
                    // Example: total 500 over count 25 has average 20; subtracting 20 six times
                    // leaves 380 over 19. Adding a 50-second run then stores 430 over 20, an
                    // average of 21.
                    long avg = total / count;
                    total -= avg * (count - MAX_RUNTIMES + 1);
                    count = MAX_RUNTIMES-1;
                }
                total += seconds;
                count ++;
                
                SQLUpdateGenerator sug = new SQLUpdateGenerator(TABLE_NAME);
                                   sug.addUpdate(COLUMN_TOTAL_TIME, total);
                                   sug.addUpdate(COLUMN_TOTAL_COUNT,count);
                                   sug.addCondition(COLUMN_PATH,path);
                                   sug.addCondition(COLUMN_NODE_NAME, nodename);
                JDBCConnection.getInstance().executeUpdate(sug);
            }else{
                // With no matching row, or a null result set, a new row is inserted holding this
                // single runtime with count 1.
                SQLInsertGenerator sig = new SQLInsertGenerator(TABLE_NAME);
                                   sig.addColumnValuePair(COLUMN_PATH,path);
                                   sig.addColumnValuePair(COLUMN_NODE_NAME, nodename);
                                   sig.addColumnValuePair(COLUMN_TOTAL_TIME, seconds);
                                   sig.addColumnValuePair(COLUMN_TOTAL_COUNT,1);
                JDBCConnection.getInstance().executeUpdate(sig);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
