/*
 * Records killed jobs by job id, with the time of the first kill, the requesting user and a count
 * of later kill attempts. add inserts a fresh row, or for an id already present hands off to
 * update, which raises the counter and deletes the row once it reaches MAX_FORCE_KILLS. getIDs
 * collects jobs killed at or before a cutoff. Query failures are printed and then ignored.
 */
package entity.dao;

import entity.dao.jdbc.JDBCConnection;
import entity.dao.sql.SQLDeleteGenerator;
import entity.dao.sql.SQLInsertGenerator;
import entity.dao.sql.SQLSelectGenerator;
import entity.dao.sql.SQLUpdateGenerator;

import execution.grid.GridKilledJob;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class KilledJobsDAO {
	public static final String TABLE_NAME = "KILLED_JOBS";
	public static final String COLUMN_JOB_ID = "JOB_ID";
	public static final String COLUMN_FORCE_KILLS = "FORCE_KILLS";
	public static final String COLUMN_USERNAME = "USERNAME";
	public static final String COLUMN_KILL_TIME = "KILL_TIME";
	/**
	 * Column name to SQL type, in column order; the "[PRIMARY_KEY]" entry is not a column but
	 * names JOB_ID as the key, so each id has at most one row.
	 */
	public static final LinkedHashMap<String, String> TABLE_PROPERTIES = new LinkedHashMap<String, String>();
	public static final int MAX_FORCE_KILLS = 3;
	
	static {
		TABLE_PROPERTIES.put(COLUMN_JOB_ID, "VARCHAR(32)");
		TABLE_PROPERTIES.put(COLUMN_FORCE_KILLS, "TINYINT");
		TABLE_PROPERTIES.put(COLUMN_USERNAME, "VARCHAR(32)");
		TABLE_PROPERTIES.put(COLUMN_KILL_TIME, "BIGINT");
		TABLE_PROPERTIES.put("[PRIMARY_KEY]", COLUMN_JOB_ID);
	}
	
	/**
	 * Returns true only when a new row was inserted; a repeated id counts one more force kill
	 * instead. If the existence query throws, the error is printed and the insert still runs.
	 */
	public static boolean add(String jobId, String username) {
		SQLSelectGenerator ssg = new SQLSelectGenerator(TABLE_NAME);
		ssg.addSelectColumn(COLUMN_JOB_ID);
		ssg.addCondition(COLUMN_JOB_ID, jobId);
		ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);
		try {
			if(rs.next()) {
				update(jobId);
				
				// return false because the entity has not been inserted
				return false;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		SQLInsertGenerator sig = new SQLInsertGenerator(TABLE_NAME);
		sig.addColumnValuePair(COLUMN_JOB_ID, jobId);
		// The kill time is set only here and update never changes it, so getIDs ages a job from
		// its first kill.
		sig.addColumnValuePair(COLUMN_KILL_TIME, System.currentTimeMillis());
		sig.addColumnValuePair(COLUMN_FORCE_KILLS, 0);
		if(username != null) {
			sig.addColumnValuePair(COLUMN_USERNAME, username);
		}
		JDBCConnection.getInstance().executeUpdate(sig);
		
		// return true because no previous entry with this jobid has been found
		return true;
	}
	
	public static void delete(String jobId) {
		SQLDeleteGenerator sdg = new SQLDeleteGenerator(TABLE_NAME);
		sdg.addCondition(COLUMN_JOB_ID, jobId);
		JDBCConnection.getInstance().executeUpdate(sdg);
	}
	
	/**
	 * Trace: a row starts at 0, the next add makes it 1, then 2, and the third repeated add
	 * reaches 3, equal to MAX_FORCE_KILLS, and deletes the row, so a following add starts a fresh
	 * row. An unknown id changes nothing.
	 */
	public static List<GridKilledJob> update(String jobId) {
		List<GridKilledJob> ret = new LinkedList<GridKilledJob>();
		SQLSelectGenerator ssg = new SQLSelectGenerator(TABLE_NAME);
		ssg.addSelectColumn(COLUMN_FORCE_KILLS);
		ssg.addCondition(COLUMN_JOB_ID, jobId);
		ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);
		
		try {
			if(rs.next()) {
				byte forceKills = rs.getByte(COLUMN_FORCE_KILLS);
				forceKills++;
				
				if(forceKills == MAX_FORCE_KILLS) {
					delete(jobId);
				} else {
					SQLUpdateGenerator sug = new SQLUpdateGenerator(TABLE_NAME);
					sug.addUpdate(COLUMN_FORCE_KILLS, forceKills);
					sug.addCondition(COLUMN_JOB_ID, jobId);
					
					JDBCConnection.getInstance().executeUpdate(sug);
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return ret;
	}
	
	public static Map<String, String> getIDs(long time) {
		Map<String, String> ret = new HashMap<String, String>();
		SQLSelectGenerator ssg = new SQLSelectGenerator(TABLE_NAME);
		ssg.addSelectColumn(COLUMN_JOB_ID);
		ssg.addSelectColumn(COLUMN_USERNAME);
		ssg.addCondition(COLUMN_KILL_TIME, "<=", Long.valueOf(time));
		ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);
		
		try {
			while(rs.next()) {
				String jobId = rs.getString(COLUMN_JOB_ID);
				String username = rs.getString(COLUMN_USERNAME);
				ret.put(jobId, username);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return ret;
	}
}
