/*
 * Reads and writes node rows in NODES, keyed by session id plus node name, and error rows in
 * NODE_ERRORS, which has no primary key, so one node can gather many errors. Each statement
 * filters on the session id parsed with Integer.valueOf and on the node name, and runs on the
 * shared JDBCConnection. getColumnValues is the common reader behind get, getColumnValue and the
 * typed getters. Per-instance commands and outputs go to InstanceDAO after the request's instance,
 * iteration or state fields are set.
 */
package entity.dao;

import data.URL;

import entity.EntityRequest;
import entity.ExecutionStatus;
import entity.dao.jdbc.JDBCConnection;
import entity.dao.sql.SQLDeleteGenerator;
import entity.dao.sql.SQLInsertGenerator;
import entity.dao.sql.SQLSelectGenerator;
import entity.dao.sql.SQLUpdateGenerator;
import entity.ram.InstanceRAM;
import entity.ram.NodeRAM;

import execution.node.ExecutableNode;
import execution.node.ExecutionNode;
import execution.status.ExecutionError;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class NodeDAO {
	public static final String COLUMN_NAME = "NAME";
	public static final String COLUMN_SESSION_ID = "SESSION_ID";
	public static final String COLUMN_TYPE = "TYPE";
	public static final String COLUMN_IS_STAGING = "IS_STAGING";
	public static final String COLUMN_IS_CANCELLED = "IS_CANCELLED";
	public static final String COLUMN_IS_LINKED = "IS_LINKED";
	public static final String COLUMN_TRANSFERRED_SIZE = "TRANSFERRED_SIZE";
	public static final String COLUMN_TRANSFER_TOTAL_SIZE = "TRANSFER_TOTAL_SIZE";
	public static final String COLUMN_CARDINALITY = "CARDINALITY";
	public static final String COLUMN_QUEUE = "QUEUE";
	public static final String COLUMN_ERT = "ERT";
	
	public static final String COLUMN_ERRORS_SESSION_ID = "SESSION_ID";
	public static final String COLUMN_ERRORS_NODE_NAME = "NODE_NAME";
	public static final String COLUMN_ERRORS_MSG = "MSG";
	public static final String COLUMN_ERRORS_STACK_TRACE = "STACK_TRACE";
	
	public static final String TABLE_NAME = "NODES";
	public static final String TABLE_NAME_ERRORS = "NODE_ERRORS";
	
	/**
	 * "[PRIMARY_KEY]" and "[FOREIGN_KEYS]" are directives, not columns: they make (SESSION_ID,
	 * NAME) unique and tie SESSION_ID to SESSIONS.ID.
	 */
	public static final LinkedHashMap<String, String> TABLE_PROPERTIES = new LinkedHashMap<String, String>();
	public static final LinkedHashMap<String, String> TABLE_PROPERTIES_ERRORS = new LinkedHashMap<String, String>();
	
	static {
		TABLE_PROPERTIES.put(COLUMN_NAME, "VARCHAR(64)");
		TABLE_PROPERTIES.put(COLUMN_SESSION_ID, "INTEGER");
		TABLE_PROPERTIES.put(COLUMN_TYPE, "TINYINT");
		TABLE_PROPERTIES.put(COLUMN_CARDINALITY, "INTEGER");
		TABLE_PROPERTIES.put(COLUMN_QUEUE, "VARCHAR(32)");
		TABLE_PROPERTIES.put(COLUMN_ERT, "BIGINT");
		TABLE_PROPERTIES.put(COLUMN_IS_STAGING, "BOOLEAN DEFAULT false");
		TABLE_PROPERTIES.put(COLUMN_IS_CANCELLED, "BOOLEAN DEFAULT false");
		TABLE_PROPERTIES.put(COLUMN_IS_LINKED, "BOOLEAN DEFAULT false");
		TABLE_PROPERTIES.put(COLUMN_TRANSFERRED_SIZE, "BIGINT DEFAULT 0");
		TABLE_PROPERTIES.put(COLUMN_TRANSFER_TOTAL_SIZE, "BIGINT DEFAULT 0");
		TABLE_PROPERTIES.put("[PRIMARY_KEY]", COLUMN_SESSION_ID + "," + COLUMN_NAME);
		TABLE_PROPERTIES.put("[FOREIGN_KEYS]", "SESSION_ID:SESSIONS:ID");
		
		// No primary key entry here, so the same error reported twice is stored as two rows.
		TABLE_PROPERTIES_ERRORS.put(COLUMN_ERRORS_NODE_NAME, "VARCHAR(64)");
		TABLE_PROPERTIES_ERRORS.put(COLUMN_SESSION_ID, "INTEGER");
		TABLE_PROPERTIES_ERRORS.put(COLUMN_ERRORS_MSG, "LONGVARCHAR");
		TABLE_PROPERTIES_ERRORS.put(COLUMN_ERRORS_STACK_TRACE, "LONGVARCHAR");
		TABLE_PROPERTIES_ERRORS.put("[FOREIGN_KEYS]", "SESSION_ID:SESSIONS:ID");
	}

	/**
	 * With setCount the query yields one count column, read as "C1". Returns 0 when no row comes
	 * back or the query fails; a non-numeric sessionId throws NumberFormatException before any
	 * query.
	 */
	public static int getNumNodes(String sessionId) {
		SQLSelectGenerator ssg = new SQLSelectGenerator(TABLE_NAME);
		ssg.addSelectColumn(NodeDAO.COLUMN_NAME);
		ssg.addCondition(NodeDAO.COLUMN_SESSION_ID, Integer.valueOf(sessionId));
		ssg.setCount(true);
		ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);
		int ret = 0;
		
		try {
			if(rs.next()) {
				ret = rs.getInt("C1");
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Inserts a missing row with only its key and type, then overwrites every mutable column from
	 * the NodeRAM.
	 */
	public static void update(NodeRAM node) {
		EntityRequest eReq = EntityRequest.create(node);
		
		if(!exists(node.getSessionId(), node.getName())) {
			insert(eReq);
		}
		
		LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();
		properties.put(COLUMN_TYPE, node.getType());
		properties.put(COLUMN_CARDINALITY, node.getCardinality());
		properties.put(COLUMN_QUEUE, node.getQueue());
		properties.put(COLUMN_ERT, node.getERT());
		properties.put(COLUMN_IS_STAGING, node.isStaging());
		properties.put(COLUMN_IS_CANCELLED, node.isCancelled());
		properties.put(COLUMN_IS_LINKED, node.isLinked());
		properties.put(COLUMN_TRANSFERRED_SIZE, node.getTransferred_size());
		properties.put(COLUMN_TRANSFER_TOTAL_SIZE, node.getTransfer_total_size());
		update(eReq, properties);
	}

	/**
	 * Node name to type byte; names are unique within a session, so no entry is overwritten.
	 */
	public static Map<String, Byte> getNodeMap(String sessionId) {
		SQLSelectGenerator ssg = new SQLSelectGenerator(NodeDAO.TABLE_NAME);
		ssg.addSelectColumn(NodeDAO.COLUMN_NAME);
		ssg.addSelectColumn(NodeDAO.COLUMN_TYPE);
		ssg.addCondition(NodeDAO.COLUMN_SESSION_ID, Integer.valueOf(sessionId));
		ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);
		Map<String, Byte> ret = new HashMap<String, Byte>();
		
		try {
			while(rs.next()) {
				ret.put(rs.getString(NodeDAO.COLUMN_NAME), rs.getByte(NodeDAO.COLUMN_TYPE));
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Returns -1 without writing if the row exists, else the executeUpdate result cast to int.
	 * Cardinality and queue are written only for ExecutableNode, ERT only when non-null; otherwise
	 * those columns keep their default or NULL.
	 */
	public static int insert(ExecutionNode execNode, Long ERT) {
		if(exists(execNode)) {
			return -1;
		}
		
		SQLInsertGenerator sig = new SQLInsertGenerator(TABLE_NAME);
		sig.addColumnValuePair(COLUMN_SESSION_ID, Integer.valueOf(execNode.getSessionId()));
		sig.addColumnValuePair(COLUMN_NAME, execNode.getName());
		sig.addColumnValuePair(COLUMN_TYPE, execNode.getNodeType());
		sig.addColumnValuePair(COLUMN_IS_CANCELLED, execNode.isCancelled());
		
		if(execNode instanceof ExecutableNode) {
			sig.addColumnValuePair(COLUMN_CARDINALITY, ((ExecutableNode) execNode).getCardinality());
			sig.addColumnValuePair(COLUMN_QUEUE, execNode.getSubmissionQueue());
		}
		if(ERT != null) {
			sig.addColumnValuePair(COLUMN_ERT, ERT);
		}
		return (int) JDBCConnection.getInstance().executeUpdate(sig, true);
	}
	
	private static void insert(EntityRequest eReq) {
		if(exists(eReq.sessionId, eReq.nodeName)) {
			return;
		}

		SQLInsertGenerator sig = new SQLInsertGenerator(TABLE_NAME);
		sig.addColumnValuePair(COLUMN_SESSION_ID, eReq.sessionId);
		sig.addColumnValuePair(COLUMN_NAME, eReq.nodeName);
		sig.addColumnValuePair(COLUMN_TYPE, eReq.nodeType);
		JDBCConnection.getInstance().executeUpdate(sig);
	}
	
	public static NodeRAM get(EntityRequest eReq, boolean includeErrors) {
		return get(eReq, includeErrors, false);
	}
	
	/**
	 * Copies only non-null map values, so absent columns keep NodeRAM defaults; a null map gives a
	 * default node. The casts expect Integer, Long, Boolean and, for TYPE, Byte.
	 */
	public static NodeRAM create(Map<String, Object> values) {
		NodeRAM ret = new NodeRAM();
		
		if(values != null) {
			Object o = values.get(NodeDAO.COLUMN_CARDINALITY);
			if(o != null) {
				ret.setCardinality((Integer) o);
			}

			o = values.get(NodeDAO.COLUMN_ERT);
			if(o != null) {
				ret.setERT((Long) o);
			}
			
			o = values.get(NodeDAO.COLUMN_IS_CANCELLED);
			if(o != null) {
				ret.setCancelled((Boolean) o);
			}
			
			o = values.get(NodeDAO.COLUMN_IS_LINKED);
			if(o != null) {
				ret.setLinked((Boolean) o);
			}
			
			o = values.get(NodeDAO.COLUMN_IS_STAGING);
			if(o != null) {
				ret.setStaging((Boolean) o);
			}
			
			o = values.get(NodeDAO.COLUMN_NAME);
			if(o != null) {
				ret.setName((String) o);
			}

			o = values.get(NodeDAO.COLUMN_TYPE);
			if(o != null) {
				ret.setType((Byte) o);
			}

			o = values.get(NodeDAO.COLUMN_QUEUE);
			if(o != null) {
				ret.setQueue((String) o);
			}
			
			o = values.get(NodeDAO.COLUMN_TRANSFERRED_SIZE);
			if(o != null) {
				ret.setTransferred_size((Long) o);
			}

			o = values.get(NodeDAO.COLUMN_TRANSFER_TOTAL_SIZE);
			if(o != null) {
				ret.setTransfer_total_size((Long) o);
			}
		}
		
		return ret;
	}
	
	/**
	 * QUEUE is not selected, so the returned node's queue stays unset. A missing row yields an
	 * empty map and thus a default NodeRAM still carrying the request's session id.
	 */
	public static NodeRAM get(EntityRequest eReq, boolean includeErrors, boolean includeExecStatus) {
		List<String> columnNames = new ArrayList<String>();
		columnNames.add(NodeDAO.COLUMN_NAME);
		columnNames.add(NodeDAO.COLUMN_TYPE);
		columnNames.add(NodeDAO.COLUMN_IS_STAGING);
		columnNames.add(NodeDAO.COLUMN_IS_CANCELLED);
		columnNames.add(NodeDAO.COLUMN_IS_LINKED);
		columnNames.add(NodeDAO.COLUMN_TRANSFERRED_SIZE);
		columnNames.add(NodeDAO.COLUMN_TRANSFER_TOTAL_SIZE);
		columnNames.add(NodeDAO.COLUMN_CARDINALITY);
		columnNames.add(NodeDAO.COLUMN_ERT);
		
		Map<String, Object> colVals = getColumnValues(eReq, columnNames);
		NodeRAM ret = create(colVals);
		
		// Writes back into the caller's request, so later uses of the same request see the type.
		if(eReq.nodeType == null) {
			eReq.nodeType = ret.getType();
		}
		
		ret.setSessionId(eReq.sessionId);
		
		if(includeErrors) {
			ret.setErrors(getErrors(eReq));
		}
		
		if(includeExecStatus) {
			List<InstanceRAM> instances = InstanceDAO.getInstances(eReq, false);
			
			if(instances != null) {
				ret.setExecStatus(new ExecutionStatus(eReq, instances));
			}
		}
		
		return ret;
	}
	
	/**
	 * Empty list when the node has no errors or the query fails.
	 */
	public static List<ExecutionError> getErrors(EntityRequest eReq) {
		SQLSelectGenerator ssg = new SQLSelectGenerator(TABLE_NAME_ERRORS);
		ssg.addSelectColumn(COLUMN_ERRORS_MSG);
		ssg.addSelectColumn(COLUMN_ERRORS_STACK_TRACE);
		ssg.addCondition(COLUMN_ERRORS_SESSION_ID, Integer.valueOf(eReq.sessionId));
		ssg.addCondition(COLUMN_ERRORS_NODE_NAME, eReq.nodeName);
		ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);
		LinkedList<ExecutionError> ret = new LinkedList<ExecutionError>();
		
		try {
			while(rs.next()) {
				ExecutionError error = new ExecutionError(rs.getString(COLUMN_ERRORS_MSG), rs.getString(COLUMN_ERRORS_STACK_TRACE));
				ret.add(error);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * True if any node of the session has an error row; a failed query reports false.
	 */
	public static boolean hasErrors(String sessionId) {
		SQLSelectGenerator ssg = new SQLSelectGenerator(TABLE_NAME_ERRORS);
		ssg.addSelectColumn(COLUMN_ERRORS_MSG);
		ssg.addSelectColumn(COLUMN_ERRORS_STACK_TRACE);
		ssg.addCondition(COLUMN_ERRORS_SESSION_ID, Integer.valueOf(sessionId));
		ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);
		try {
			return rs.next();
		} catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
	
	public static void deleteErrors(EntityRequest eReq) {
		SQLDeleteGenerator sdg = new SQLDeleteGenerator(TABLE_NAME_ERRORS);
		sdg.addCondition(COLUMN_ERRORS_SESSION_ID, Integer.valueOf(eReq.sessionId));
		sdg.addCondition(COLUMN_ERRORS_NODE_NAME, eReq.nodeName);
		JDBCConnection.getInstance().executeUpdate(sdg);
	}
	
	public static boolean exists(ExecutionNode execNode) {
		return exists(execNode.getSessionId(), execNode.getName());
	}
	
	/**
	 * The filter covers the whole primary key, so the count is 0 or 1; a failed query reads as
	 * absent.
	 */
	public static boolean exists(String sessionId, String nodeName) {
		SQLSelectGenerator ssg = new SQLSelectGenerator(TABLE_NAME);
		ssg.addSelectColumn(COLUMN_NAME);
		ssg.addCondition(COLUMN_SESSION_ID, Integer.valueOf(sessionId));
		ssg.addCondition(COLUMN_NAME, nodeName);
		ssg.setCount(true);
		ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);
		int ret = 0;
		
		try {
			if(rs.next()) {
				ret = rs.getInt("C1");
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return ret > 0;
	}
	
	/**
	 * Sets every map entry on the one (session, name) row in insertion order; null values, as from
	 * reset, are passed on unchanged.
	 */
	public static void update(EntityRequest eReq, LinkedHashMap<String, Object> properties) {
		SQLUpdateGenerator sug = new SQLUpdateGenerator(TABLE_NAME);
		sug.addCondition(COLUMN_SESSION_ID, Integer.valueOf(eReq.sessionId));
		sug.addCondition(COLUMN_NAME, eReq.nodeName);
		
		for(String propName : properties.keySet()) {
			sug.addUpdate(propName, properties.get(propName));
		}
		
		JDBCConnection.getInstance().executeUpdate(sug);
	}
	
	public static void addError(EntityRequest eReq, ExecutionError error) {
		SQLInsertGenerator sig = new SQLInsertGenerator(TABLE_NAME_ERRORS);
		sig.addColumnValuePair(COLUMN_ERRORS_SESSION_ID, Integer.valueOf(eReq.sessionId));
		sig.addColumnValuePair(COLUMN_ERRORS_NODE_NAME, eReq.nodeName);
		sig.addColumnValuePair(COLUMN_ERRORS_MSG, error.getMessage());
		sig.addColumnValuePair(COLUMN_ERRORS_STACK_TRACE, error.getStackTrace());

		JDBCConnection.getInstance().executeUpdate(sig);
	}
	
	/**
	 * Null both for a missing row and a NULL column; callers cannot tell them apart.
	 */
	public static Object getColumnValue(EntityRequest eReq, String colName) {
		List<String> colNames = new ArrayList<String>();
		colNames.add(colName);
		Map<String, Object> colValues = getColumnValues(eReq, colNames);
		return colValues.get(colName);
	}
	
	/**
	 * Only the first row is read, the only one given the key. No row leaves the map empty, so
	 * every lookup gives null.
	 */
	public static Map<String, Object> getColumnValues(EntityRequest eReq, List<String> columnNames) {
		SQLSelectGenerator ssg = new SQLSelectGenerator(TABLE_NAME);
		ssg.addCondition(COLUMN_SESSION_ID, Integer.valueOf(eReq.sessionId));
		ssg.addCondition(COLUMN_NAME, eReq.nodeName);
		
		for(String col : columnNames) {
			ssg.addSelectColumn(col);
		}
		
		ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);
		Map<String, Object> ret = new HashMap<String, Object>();
		
		try {
			if(rs.next()) {
				for(String col : columnNames) {
					// getByte makes TYPE a Byte, matching the casts in create and getType, instead
					// of whatever type getObject picks for TINYINT.
					if(col.equals(NodeDAO.COLUMN_TYPE)) {
						ret.put(col, rs.getByte(col));
					} else {
						ret.put(col, rs.getObject(col));
					}
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * A missing row or NULL column counts as not linked.
	 */
	public static boolean isLinked(EntityRequest eReq) {
		Object linked = getColumnValue(eReq, NodeDAO.COLUMN_IS_LINKED);
		
		if(linked != null) {
			return (Boolean) linked;
		} else {
			return false;
		}
	}
	
	public static boolean isCancelled(EntityRequest eReq) {
		Object cancelled = getColumnValue(eReq, NodeDAO.COLUMN_IS_CANCELLED);
		
		if(cancelled != null) {
			return (Boolean) cancelled;
		} else {
			return false;
		}
	}
	
	/**
	 * Type byte 3 always answers false. Otherwise state is set to 4 only for the instance query
	 * and then cleared to null, discarding any state the caller had. Example: cardinality 4 and
	 * four matching instances gives true; three gives false.
	 */
	public static boolean areAllInstancesFailed(EntityRequest eReq) {
		if(eReq.nodeType.byteValue() == 3) {
			return false;
		} else {
			eReq.state = 4;
			List<InstanceRAM> failedInstances = InstanceDAO.getInstances(eReq, false);
			eReq.state = null;
			
			if(failedInstances != null) {
				int cardinality = getCardinality(eReq);
				
				if(cardinality == failedInstances.size()) {
					return true;
				}
			}
			
			return false;
		}
	}
	
	public static void setLinked(EntityRequest eReq, boolean isLinked) {
		LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();
		properties.put(COLUMN_IS_LINKED, isLinked);
		update(eReq, properties);
	}
	
	/**
	 * Unboxing throws NullPointerException on a missing row or NULL column; getType behaves the
	 * same.
	 */
	public static int getCardinality(EntityRequest eReq) {
		return (Integer) getColumnValue(eReq, NodeDAO.COLUMN_CARDINALITY);
	}

	public static byte getType(EntityRequest eReq) {
		return (Byte) getColumnValue(eReq, NodeDAO.COLUMN_TYPE);
	}

	public static void setCardinality(EntityRequest eReq, int cardinality) {
		LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();
		properties.put(COLUMN_CARDINALITY, cardinality);
		update(eReq, properties);
	}
	
	public static String getQueue(EntityRequest eReq) {
		return (String) getColumnValue(eReq, NodeDAO.COLUMN_QUEUE);
	}

	public static void setCommands(EntityRequest eReq, List<String> commands) {
		setCommands(eReq, commands, 0);
	}

	/**
	 * With startIndex 5 and three commands, instances 5, 6 and 7 get them in list order; instance
	 * is left at the last number.
	 */
	public static void setCommands(EntityRequest eReq, List<String> commands, int startIndex) {
		ListIterator<String> cmdIter = commands.listIterator();

		while(cmdIter.hasNext()) {
			eReq.instance = startIndex + cmdIter.nextIndex();
			InstanceDAO.setCommand(eReq, cmdIter.next());
		}
	}
	
	/**
	 * Concatenates per-instance outputs in the order InstanceDAO.getIds returns the ids.
	 */
	public static List<String> getOutputStrings(EntityRequest eReq, String paramId) {
		List<String> ret = new LinkedList<String>();
		
		for(Integer id : InstanceDAO.getIds(eReq)) {
			ret.addAll(InstanceDAO.getOutputStrings(eReq, paramId, id));
		}
	
		return ret;
	}
	
	public static List<URL> getOutputURLs(EntityRequest eReq, String paramId) {
		List<URL> ret = new LinkedList<URL>();
		
		for(String s : getOutputStrings(eReq, paramId)) {
			ret.add(URL.makeURL(s));
		}
	
		return ret;
	}

	/**
	 * Integer division spreads values over instances 1 to cardinality, iteration 1. Example: seven
	 * values, cardinality 3: instance 1 gets values 0-1, instance 2 gets 2-3, instance 3 gets 4-5,
	 * and the seventh is not stored. Cardinality 0 throws ArithmeticException.
	 */
	public static void setOutputStrings(ExecutableNode node, String paramId, List<String> values) {
		EntityRequest eReq = node.createEntityRequest();
		// The copy lets removeFirst consume values without changing the caller's list.
		LinkedList<String> clonedValues = new LinkedList<String>();
		clonedValues.addAll(values);
		int filesPerInstance = values.size() / node.getCardinality();
		
		for(int number = 1; number <= node.getCardinality(); number++) {
			List<String> strValues = new LinkedList<String>();
			
			for(int i = 0; i < filesPerInstance; i++) {
				String url = clonedValues.removeFirst();
				strValues.add(url.toString());
			}
			
			eReq.instance = number;
			eReq.iteration = 1;
			InstanceDAO.setOutputStrings(eReq, paramId, strValues);
		}
	}
	
	public static void setOutputStrings(ExecutableNode node, String paramId, int instance, List<String> values) {
		EntityRequest eReq = node.createEntityRequest();
		LinkedList<String> clonedValues = new LinkedList<String>();
		clonedValues.addAll(values);
		eReq.instance = instance;
		eReq.iteration = 1;
		InstanceDAO.setOutputStrings(eReq, paramId, clonedValues);
	}

	public static void setOutputURLs(ExecutableNode node, String paramId, List<URL> urlValues) {
		List<String> values = new LinkedList<String>();
		
		for(URL url : urlValues) {
			values.add(url.toString());
		}
		
		setOutputStrings(node, paramId, values);
	}
	
	/**
	 * Cancelling also zeroes cardinality; clearing the flag leaves it alone.
	 */
	public static void setCancelled(EntityRequest eReq, boolean isCancelled) {
		LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();
		
		if(isCancelled) {
			properties.put(COLUMN_CARDINALITY, Integer.valueOf(0));
		}
		
		properties.put(COLUMN_IS_CANCELLED, isCancelled);
		update(eReq, properties);
	}
	
	public static void setStaging(EntityRequest eReq, long transferred, long total) {
		// 50 of 100 gives true; 100 of 100 and 0 of 0 give false.
		boolean isStaging = transferred < total && total > 0;
		LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();
		properties.put(COLUMN_IS_STAGING, Boolean.valueOf(isStaging));
		properties.put(COLUMN_TRANSFERRED_SIZE, Long.valueOf(transferred));
		properties.put(COLUMN_TRANSFER_TOTAL_SIZE, Long.valueOf(total));
		update(eReq, properties);
	}
	
	/**
	 * Nulls the listed columns, then deletes the node's error rows and instance rows; name, type,
	 * cardinality, ERT and the linked flag stay.
	 */
	public static void reset(EntityRequest eReq) {
		LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();
		properties.put(COLUMN_IS_CANCELLED, null);
		properties.put(COLUMN_IS_STAGING, null);
		properties.put(COLUMN_TRANSFER_TOTAL_SIZE, null);
		properties.put(COLUMN_TRANSFERRED_SIZE, null);
		properties.put(COLUMN_QUEUE, null);
		update(eReq, properties);
		deleteErrors(eReq);
		InstanceDAO.delete(eReq);
	}
}
