/*
 * Creates the database schema at startup from the public static table definitions of a fixed list
 * of data-access classes, read by reflection. createTables first calls verifyNewVersion on a
 * shared Statement, which may drop the schema or end the process. It then hands each class's
 * column map to createTable and, only when that succeeds, its index map to createIndexes. Missing
 * definitions are logged and collected in a flag, so every class is checked before the process
 * exits.
 */
package entity.dao;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DAOTable {
    
    /**
     * Reserved keys in a column map: their values are the primary-key column list and the
     * foreign-key specifications, not columns.
     */
    public static final String PRIMARY_KEY_NAME = "[PRIMARY_KEY]";
    public static final String FOREIGN_KEYS_NAME = "[FOREIGN_KEYS]";
    
    private final static Logger logger = Logger.getLogger(DAOTable.class.getName());
    
    /**
     * Tables are created in this list order, so a table named in another class's FOREIGN_KEYS
     * entry must be defined by an earlier class.
     */
    private static List<Class> getDAOClasses(){
        List<Class> ret = new LinkedList<Class>();
        ret.add(SessionDAO.class);
        ret.add(NodeDAO.class);
        ret.add(InstanceDAO.class);
        ret.add(CloudDAO.class);
        ret.add(CommunicatorDAO.class);
        ret.add(DependencyDAO.class);
        ret.add(FileTransferDAO.class);
        ret.add(KilledJobsDAO.class);
        ret.add(ExecutableRuntimeDAO.class);
        ret.add(UserConfigDAO.class);
        ret.add(UserUsageDAO.class);
        return ret;
    }
    
    /**
     * Probes for the old-format table CONCRETE_INSTANCES: if creating it succeeds, the name was
     * free, so the probe table is dropped again. createTable returns false for any SQL failure, so
     * any failure is treated as an old-format database.
     */
    public static void verifyNewVersion(Statement stmt) {
        String oldTableName = "CONCRETE_INSTANCES";
        LinkedHashMap<String, String> tableProperties = new LinkedHashMap<String, String>();
        tableProperties.put("SessionId", "INTEGER");
        if (createTable(stmt, oldTableName, tableProperties)) {
            String dropTableSql = "DROP TABLE " + oldTableName;
            try {
                stmt.execute(dropTableSql);
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        } else {
            // Only the exact value "1" drops the whole PUBLIC schema; if that fails, a warning is
            // logged and startup continues.
            String upgrade = System.getenv("UPGRADE_PIPELINE_DB");
            if (upgrade != null && upgrade.equals("1")) {
                String dropAllTablesSQL = "DROP SCHEMA PUBLIC CASCADE";
                try {
                    stmt.execute(dropAllTablesSQL);
                    logger.log(Level.INFO, "Old format database has been cleaned.");
                } catch (SQLException ex) {
                    logger.log(Level.WARNING, "Failed to clean the old format database.");
                    ex.printStackTrace();
                }
            } else {
                System.err.println("\n\n | ------------- FOUND DATABASE WITH OLD FORMAT -------------- |");
                System.err.println(" |                                                             |");
                System.err.println(" | If you are upgrading Pipeline from version 5.X, you need to |");
                System.err.println(" | provide a clean database.                                   |");
                System.err.println(" |                                                             |");
                System.err.println(" | For your convenience Pipeline can clean your old database.  |");
                System.err.println(" |                                                             |");
                System.err.println(" | Simply define environment variable UPGRADE_PIPELINE_DB=1    |");
                System.err.println(" | and restart the server.                                     |");
                System.err.println(" |                                                             |");
                System.err.println(" |       NOTE: ALL PIPELINE WORKFLOWS WILL BE DELETED.         |");
                System.err.println(" | ----------------------------------------------------------- |");
                System.out.println("FAILED");
                System.exit(1);
            }
        }
    }

    public static void createTables(Connection connection) {
        List<Class> daoClasses = getDAOClasses();
        boolean hasSevereError = false;
        try {
            Statement stmt = connection.createStatement();
            // Must run before the loop, because it may drop every table that the loop then
            // recreates.
            verifyNewVersion(stmt);
            for (Class c : daoClasses) {
                boolean tableNameFound = false;
                try {
                    // Every public field whose name begins with TABLE_NAME defines one table. The
                    // rest of its name selects the matching TABLE_PROPERTIES and TABLE_INDEXES
                    // fields.
                    for (Field field : c.getFields()) {
                        String fieldName = field.getName();
                        if (fieldName.startsWith("TABLE_NAME")) {
                            tableNameFound = true;
                            //###Get table properties!!!
                            String[] ext_tokens = fieldName.split("TABLE_NAME");
                            String extension = "";
                            if (ext_tokens.length == 2) {
                                extension = ext_tokens[1];
                            }
                            Field fieldTableProperties;
                            try {
                                fieldTableProperties = c.getField("TABLE_PROPERTIES" + extension);
                            } catch (NoSuchFieldException ex) {
                                logger.log(Level.SEVERE, "ERROR: Class {0} has {1} defined but its properties are missing. Please make sure property {2} exists.",
                                        new Object[]{c.getName(), fieldName, ex.getMessage()});
                                // A missing properties field fails the run but skips only this
                                // table; the remaining fields and classes are still processed.
                                hasSevereError = true;
                                continue;
                            }
                            String tableName = (String) field.get(null);
                            // The map is cast to LinkedHashMap; its insertion order becomes the
                            // column order of the created table.
                            LinkedHashMap<String, String> tableProperties = (LinkedHashMap) fieldTableProperties.get(null);
                            // Indexes are built only together with a newly created table; an
                            // existing table keeps whatever indexes it already has.
                            if (createTable(stmt, tableName, tableProperties)) {
                                //###Create table indexes!!!
                                try {
                                    Field fieldTableIndexes = c.getField("TABLE_INDEXES" + extension);
                                    Map<String, List<String>> indexMap = (Map) fieldTableIndexes.get(null);
                                    createIndexes(stmt, tableName, indexMap);
                                } catch (NoSuchFieldException ex) {
                                    //if TABLE_INDEXES is not defined in DAO it only means, that no indexes are needed for the corresponding table.
                                }
                            }
                        }
                    }
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                } catch (IllegalAccessException ex) {
                    ex.printStackTrace();
                }
                if (!tableNameFound) {
                    logger.log(Level.SEVERE, "ERROR: Class {0} does not have TABLE_NAME field.", c.getName());
                    hasSevereError = true;
                }
            }
        } catch (SQLException ex) {
            // Only createStatement can throw here, because the helpers catch their own SQL errors.
            // Nothing is created, and the method returns without exiting.
            Logger.getLogger(DAOTable.class.getName()).log(Level.SEVERE, "HARMLESS: Failed to create statement for DB table creation");
        }
        if (hasSevereError) {
            System.err.println("Exiting due to previous errors. Check logs for details");
            System.exit(1);
        }
    }

    /**
     * Returns true only if the CREATE CACHED TABLE statement executes; an existing table or any
     * other SQLException gives false. For DependencyDAO the statement is CREATE CACHED TABLE
     * DEPENDENCY (SESSION_ID INTEGER, CHILD_NODE_NAME VARCHAR(64), ..., FOREIGN KEY(SESSION_ID)
     * REFERENCES SESSIONS(ID) ON DELETE CASCADE).
     */
    private static boolean createTable(Statement stmt, String name, LinkedHashMap<String, String> properties) {
        if (properties == null) {
            System.err.println("Cannot create table " + name + ". Properties cannot be null");
            return false;
        }
        StringBuilder sql = new StringBuilder("CREATE CACHED TABLE ");
        sql.append(name);
        sql.append(" (");
        boolean firstColumn = true;
        for (String colName : properties.keySet()) {
            // Marker keys are emitted after all columns, so their position in the map does not
            // matter.
            if (colName.equals(PRIMARY_KEY_NAME) || colName.equals(FOREIGN_KEYS_NAME)) {
                continue;
            }
            if (!firstColumn) {
                sql.append(", ");
            } else {
                firstColumn = false;
            }
            String colType = properties.get(colName);
            sql.append(colName);
            sql.append(" ");
            sql.append(colType);
        }
        // The value is inserted verbatim, so a composite key is written as a column list such as
        // NODE_NAME,PATH.
        String primaryKey = properties.get(PRIMARY_KEY_NAME);
        if (primaryKey != null) {
            sql.append(", PRIMARY KEY(");
            sql.append(primaryKey);
            sql.append(")");
        }
        String foreignKeys = properties.get(FOREIGN_KEYS_NAME);
        if (foreignKeys != null) {
            String[] tokens;
            // Each comma-separated entry needs at least three colon-separated parts. With fewer,
            // the token indexing throws, and this method does not catch it.
            for (String foreignKey : foreignKeys.split(",")) {
                //foreignKey = local_col_name:external_table_name:external_col_name
                tokens = foreignKey.split(":");
                sql.append(", FOREIGN KEY(");
                sql.append(tokens[0]);
                sql.append(") REFERENCES ");
                sql.append(tokens[1]);
                sql.append("(");
                sql.append(tokens[2]);
                sql.append(") ON DELETE CASCADE");
            }
        }
        sql.append(")");
        try {
            stmt.execute(sql.toString());
            return true;
        } catch (SQLException ex) {
            return false;
        }
    }

    /**
     * Creates one index per map entry over that entry's columns, e.g. CREATE INDEX IDX_PARENT on
     * DEPENDENCY (SESSION_ID, PARENT_NODE_NAME, PARENT_INSTANCE). A null map means no indexes.
     */
    private static void createIndexes(Statement stmt, String tableName, Map<String, List<String>> indexMap) {
        if (indexMap == null) {
            return;
        }
        for (String indexName : indexMap.keySet()) {
            StringBuilder sql = new StringBuilder("CREATE INDEX ");
            sql.append(indexName);
            sql.append(" on ");
            sql.append(tableName);
            sql.append(" (");
            boolean firstIndex = true;
            for (String col : indexMap.get(indexName)) {
                if (!firstIndex) {
                    sql.append(", ");
                } else {
                    firstIndex = false;
                }
                sql.append(col);
            }
            sql.append(")");
            // Failures are ignored, so one failing index does not stop the others.
            try {
                stmt.execute(sql.toString());
            } catch (SQLException ex) {
            }
        }
    }
}
