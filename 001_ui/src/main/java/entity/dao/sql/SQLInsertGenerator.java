/*
 * Builds a parameterised INSERT statement for one table, for either a single row or a batch of
 * rows. Callers add column/value pairs in column order, and addBatch closes off the current row.
 * After the first addBatch only values are recorded, so every later row must give its values in
 * the same column order. getPreparedStatement writes one placeholder per column and binds the
 * values by position, adding each stored row as a JDBC batch entry when batching is in use.
 */
package entity.dao.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Used to generate SQL INSERT queries
 */
public class SQLInsertGenerator implements SQLGenerator{
	private final String tableName;
	private final List<String> columnNames;
	/**
	 * Null until the first addBatch; once it is non-null, both column recording and statement
	 * building switch to batch mode.
	 */
	private LinkedList<List<Object>> batchColumnValues;
	private List<Object> columnValues;
	private String sqlString;

	public SQLInsertGenerator(String tableName) {
		if (tableName == null) {
			throw new IllegalArgumentException("Must provide a table name");
		}
		this.tableName = tableName;
		this.columnNames = new LinkedList<>();
		this.columnValues = new LinkedList<>();
	}

	public void addBatch() {
		if (batchColumnValues == null) {
			batchColumnValues = new LinkedList<>();
		}
		// add these values as a batch
		batchColumnValues.add(columnValues);
		columnValues = new LinkedList<>();
	}

	public void addColumnValuePair(String column, Object value) {
		if (batchColumnValues == null) {
			// add column names only once
			columnNames.add(column);
		}
		columnValues.add(value);
	}


	@Override
	public PreparedStatement getPreparedStatement(Connection connection) throws SQLException{
		if (connection == null) {
			throw new IllegalArgumentException("getPreparedStatement needs an open and writeable connection");
		}
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO ");
		sql.append(tableName);
		sql.append(" (");
		ListIterator<String> colIter = columnNames.listIterator();
		while (colIter.hasNext()) {
			sql.append(colIter.next());
			if (colIter.hasNext()) {
				sql.append(',');
			} else {
				sql.append(") VALUES (");
			}
		}
		int numCols = columnNames.size();
		for (int i = 0; i < numCols; i++) {
			sql.append('?');
			if (i + 1 == numCols) {
				sql.append(')');
			} else {
				sql.append(',');
			}
		}
		sqlString = sql.toString();
		PreparedStatement ps = connection.prepareStatement(sqlString);
		ListIterator<Object> valIter;
		// used to handle batch executions
		do {
			if (batchColumnValues == null) {
				valIter = columnValues.listIterator();
			} else {
				if (batchColumnValues.isEmpty()) {
					break;
				}
				// Rows are removed as they are bound, so this call uses up the stored batches. In
				// batch mode, values added after the last addBatch are not bound.
				valIter = batchColumnValues.removeFirst().listIterator();
			}
			while (valIter.hasNext()) {
				// The parameter index is the value's position plus one, so the third value goes to
				// placeholder 3.
				int index = valIter.nextIndex() + 1;
				ps.setObject(index, valIter.next());
			}
			if (batchColumnValues != null) {
				ps.addBatch();
			}
		} while (batchColumnValues != null);
		return ps;
	}

	@Override
	public String getSQLString() {
		return sqlString;
	}

	@Override
	public void addCondition(String column, String comOper, Object value) {
		throw new UnsupportedOperationException("Not supported for this class.");
	}

	@Override
	public void addCondition(String column, Object value) {
		throw new UnsupportedOperationException("Not supported for this class.");
	}
}
