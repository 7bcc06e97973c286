/*
 * Stores parent-to-child links between node instances of a session in the DEPENDENCY table, whose
 * definition DAOTable reads through the TABLE_ fields. putInstanceDependents records links for one
 * child node and skips pairs that existsInstanceDependent already finds. getInstanceDependents
 * follows the links recursively from a parent to collect its descendants. delete removes every
 * link of a session.
 */
package entity.dao;

import entity.EntityRequest;
import entity.dao.jdbc.JDBCConnection;
import entity.dao.sql.SQLDeleteGenerator;
import entity.dao.sql.SQLInsertGenerator;
import entity.dao.sql.SQLSelectGenerator;

import execution.util.NodeInstance;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DependencyDAO{
    
    public static final String COLUMN_CHILD_NODE_NAME                  = "CHILD_NODE_NAME";
    public static final String COLUMN_CHILD_NODE_TYPE                  = "CHILD_NODE_TYPE";
    public static final String COLUMN_CHILD_INSTANCE                   = "CHILD_INSTANCE";
    public static final String COLUMN_PARENT_NODE_NAME                 = "PARENT_NODE_NAME";
    public static final String COLUMN_PARENT_NODE_TYPE                 = "PARENT_NODE_TYPE";
    public static final String COLUMN_PARENT_INSTANCE                  = "PARENT_INSTANCE";
    public static final String COLUMN_SESSION_ID                       = "SESSION_ID";
    public static final String TABLE_NAME = "DEPENDENCY";
    public static final LinkedHashMap<String,String> TABLE_PROPERTIES;
    static{
        TABLE_PROPERTIES = new LinkedHashMap<String,String>();
        TABLE_PROPERTIES.put(COLUMN_SESSION_ID,                "INTEGER");
        TABLE_PROPERTIES.put(COLUMN_CHILD_NODE_NAME,           "VARCHAR(64)");
        TABLE_PROPERTIES.put(COLUMN_CHILD_NODE_TYPE,           "TINYINT");
        TABLE_PROPERTIES.put(COLUMN_CHILD_INSTANCE,            "INTEGER");
        TABLE_PROPERTIES.put(COLUMN_PARENT_NODE_NAME,          "VARCHAR(64)");
        TABLE_PROPERTIES.put(COLUMN_PARENT_NODE_TYPE,          "TINYINT");
        TABLE_PROPERTIES.put(COLUMN_PARENT_INSTANCE,           "INTEGER");

        // Rows reference SESSIONS(ID) with ON DELETE CASCADE, so deleting a session row also
        // removes its links.
        TABLE_PROPERTIES.put(DAOTable.FOREIGN_KEYS_NAME,               "SESSION_ID:SESSIONS:ID");
    }

    /**
     * The IDX_PARENT columns match the lookup in getInstanceDependents: session, parent name and
     * parent instance.
     */
    public static final Map<String,List<String>> TABLE_INDEXES;
    static{
        TABLE_INDEXES = new HashMap<String,List<String>>();
        
        List<String> cols = new LinkedList<String>();
                     cols.add(COLUMN_SESSION_ID);
                     cols.add(COLUMN_PARENT_NODE_NAME);
                     cols.add(COLUMN_PARENT_INSTANCE);
        TABLE_INDEXES.put("IDX_PARENT", cols);
    }

    /**
     * Depth-first walk: each child row becomes a NodeInstance tagged with the current depth, and
     * that child's own dependents are then added recursively. Beyond depth 300 an empty set is
     * returned, which bounds the recursion even when the links form a cycle.
     */
    public static Set<NodeInstance> getInstanceDependents(EntityRequest eReq, int depth){
        Set<NodeInstance> dependents = new HashSet<NodeInstance>();
        if(depth>300){
            return dependents;
        }
        SQLSelectGenerator ssg = new SQLSelectGenerator(TABLE_NAME);
                           ssg.addSelectColumn(COLUMN_CHILD_NODE_NAME);
                           ssg.addSelectColumn(COLUMN_CHILD_NODE_TYPE);
                           ssg.addSelectColumn(COLUMN_CHILD_INSTANCE);
                           ssg.addCondition(COLUMN_SESSION_ID,      eReq.sessionId);
                           ssg.addCondition(COLUMN_PARENT_NODE_NAME,eReq.nodeName);
                           ssg.addCondition(COLUMN_PARENT_INSTANCE, eReq.instance);
        ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);
        try{
            while(rs.next()){
                String child_node_name = rs.getString(COLUMN_CHILD_NODE_NAME);
                byte   child_node_type = rs.getByte(COLUMN_CHILD_NODE_TYPE);
                int    child_instance  = rs.getInt(COLUMN_CHILD_INSTANCE);

                NodeInstance ni = new NodeInstance(child_node_name, child_node_type, child_instance, depth);
                dependents.add(ni);
                EntityRequest child_eReq = EntityRequest.create(eReq.sessionId, child_node_name, child_node_type, child_instance, 1);
                // depth grows once per child row, not once per level. Children of one parent at
                // depth d are tagged d, d+1, d+2, and each subtree starts one deeper than its own
                // child.
                depth++;
                dependents.addAll(getInstanceDependents(child_eReq, depth));
            } 
        }catch(Exception ex){
            // Any exception ends the walk for this parent, but the set built so far is still
            // returned.
            ex.printStackTrace();
        }
        return dependents;
    }
    
    /**
     * predecessorMap is keyed by an instance number of the child eReq.nodeName, and each value
     * holds that instance's parents. For example {2: {A#0, A#1}} adds two rows linking child
     * instance 2 to parent A instances 0 and 1; null value sets are skipped.
     */
    public static void putInstanceDependents(EntityRequest eReq, Map<Integer,Set<NodeInstance>> predecessorMap){
        SQLInsertGenerator sig = new SQLInsertGenerator(TABLE_NAME);
        boolean execute = false;
        for(int i : predecessorMap.keySet()){
            Set<NodeInstance> nodeInstances = predecessorMap.get(i);
            if(nodeInstances!= null){
                for(NodeInstance ni : nodeInstances){
                    // One lookup per pair keeps the batch from inserting a link that is already
                    // stored.
                    if(!existsInstanceDependent(eReq.sessionId, ni.getNode(), ni.getInstance(), eReq.nodeName, i)){
                        execute = true;
                        sig.addColumnValuePair(COLUMN_SESSION_ID,      eReq.sessionId);
                        sig.addColumnValuePair(COLUMN_PARENT_NODE_NAME,ni.getNode());
                        sig.addColumnValuePair(COLUMN_PARENT_INSTANCE, ni.getInstance());
                        sig.addColumnValuePair(COLUMN_CHILD_NODE_NAME, eReq.nodeName);
                        sig.addColumnValuePair(COLUMN_CHILD_INSTANCE,  i);
                        sig.addBatch();
                    }
                }
            }
        }
        // The batch runs only if at least one new pair was added, so an empty or fully known map
        // issues no insert.
        if(execute){
            JDBCConnection.getInstance().executeBatch(sig);
        }
    }

    /**
     * True when at least one row matches all five values; a query failure is printed and reported
     * as false.
     */
    public static boolean existsInstanceDependent(String sessionId, String pNodeName, int pInstance, String cNodeName, int cInstance){
        SQLSelectGenerator ssg = new SQLSelectGenerator(TABLE_NAME);
                           ssg.addSelectColumn(COLUMN_PARENT_NODE_NAME);
                           ssg.addCondition(COLUMN_SESSION_ID,      sessionId);
                           ssg.addCondition(COLUMN_PARENT_NODE_NAME,pNodeName);
                           ssg.addCondition(COLUMN_PARENT_INSTANCE, pInstance);
                           ssg.addCondition(COLUMN_CHILD_NODE_NAME, cNodeName);
                           ssg.addCondition(COLUMN_CHILD_INSTANCE,  cInstance);
        ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);
        try {
            return rs.next();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }
    
    /**
     * Removes every link of the session in one statement.
     */
    public static void delete(String sessionId){
        SQLDeleteGenerator sdg = new SQLDeleteGenerator(TABLE_NAME);
                           sdg.addCondition(COLUMN_SESSION_ID, sessionId);
        JDBCConnection.getInstance().executeUpdate(sdg);
    }
}
