package entity.dao.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Used to generate SQL UPDATE queries
 */
public class SQLUpdateGenerator implements SQLGenerator {
	private final String tableName;
	/**
	 * Column names, condition columns and operators are taken from the first row only. In batch
	 * mode every row repeats its updates and conditions in the same order, as the callers do.
	 */
	private final List<String> updateColumns;
	private final List<String> conditionColumns;
	private final List<String> conditionOperators;
	private List<Object> updateValues;
	private List<Object> conditionValues;
	/**
	 * Null means single-row mode. The first addBatch switches to batch mode.
	 */
	private LinkedList<List<Object>> batchValues;
	private String sqlString;

	public SQLUpdateGenerator(String tableName) {
		if (tableName == null) {
			throw new IllegalArgumentException("Must provide a table name");
		}
		this.tableName = tableName;
		this.updateColumns = new LinkedList<>();
		this.conditionColumns = new LinkedList<>();
		this.conditionOperators = new LinkedList<>();
		this.updateValues = new LinkedList<>();
		this.conditionValues = new LinkedList<>();
	}

	/**
	 * Adds a SET column = value pair
	 *
	 * @param column name of the column
	 * @param value  the new value
	 */
	public void addUpdate(String column, Object value) {
		if (batchValues == null) {
			// add column names only once
			updateColumns.add(column);
		}
		updateValues.add(value);
	}

	@Override
	public void addCondition(String column, Object value) {
		addCondition(column, "=", value);
	}

	@Override
	public void addCondition(String column, String comparisonOperator, Object value) {
		if (batchValues == null) {
			conditionColumns.add(column);
			conditionOperators.add(comparisonOperator);
		}
		// A null operator gives "IS NULL", which binds no value.
		if (comparisonOperator != null) {
			conditionValues.add(value);
		}
	}

	/**
	 * Closes the current row of updates and conditions; the next calls fill a new row.
	 */
	public void addBatch() {
		if (batchValues == null) {
			batchValues = new LinkedList<>();
		}
		List<Object> row = new LinkedList<>(updateValues);
		row.addAll(conditionValues);
		batchValues.add(row);
		updateValues = new LinkedList<>();
		conditionValues = new LinkedList<>();
	}

	@Override
	public PreparedStatement getPreparedStatement(Connection connection) throws SQLException {
		if (connection == null) {
			throw new IllegalArgumentException("getPreparedStatement needs an open and writeable connection");
		}
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ");
		sql.append(tableName);
		sql.append(" SET ");
		// Columns a and b with condition c give "UPDATE t SET a=?,b=? WHERE c=?".
		ListIterator<String> colIter = updateColumns.listIterator();
		while (colIter.hasNext()) {
			sql.append(colIter.next());
			sql.append("=?");
			if (colIter.hasNext()) {
				sql.append(',');
			}
		}
		if (!conditionColumns.isEmpty()) {
			sql.append(" WHERE ");
			ListIterator<String> condIter = conditionColumns.listIterator();
			ListIterator<String> opIter = conditionOperators.listIterator();
			while (condIter.hasNext()) {
				sql.append(condIter.next());
				String op = opIter.next();
				if (op != null) {
					sql.append(op);
					sql.append('?');
				} else {
					sql.append(" IS NULL");
				}
				if (condIter.hasNext()) {
					sql.append(" AND ");
				}
			}
		}
		sqlString = sql.toString();
		PreparedStatement ps = connection.prepareStatement(sqlString);
		if (batchValues == null) {
			List<Object> row = new LinkedList<>(updateValues);
			row.addAll(conditionValues);
			bind(ps, row);
		} else {
			while (!batchValues.isEmpty()) {
				bind(ps, batchValues.removeFirst());
				ps.addBatch();
			}
		}
		return ps;
	}

	private static void bind(PreparedStatement ps, List<Object> values) throws SQLException {
		ListIterator<Object> valIter = values.listIterator();
		while (valIter.hasNext()) {
			// JDBC parameter indices are 1-based.
			int index = valIter.nextIndex() + 1;
			ps.setObject(index, valIter.next());
		}
	}

	@Override
	public String getSQLString() {
		return sqlString;
	}
}
