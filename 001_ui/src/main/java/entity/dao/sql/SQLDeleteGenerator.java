package entity.dao.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Used to generating SQL DELETE queries
 */
public class SQLDeleteGenerator implements SQLGenerator {
	/**
	 * The three condition lists are parallel: both addCondition methods append to all of them, so
	 * index i of each list forms one condition.
	 */
	private final String tableName;
	private final List<String> conditionColumns;
	private final List<Object> conditionValues;
	private final List<String> conditionOperators;
	private String sqlString;

	public SQLDeleteGenerator(String tableName) {
		if (tableName == null) {
			throw new IllegalArgumentException("Must provide a table name");
		}
		this.tableName = tableName;
		this.conditionColumns = new LinkedList<>();
		this.conditionValues = new LinkedList<>();
		this.conditionOperators = new LinkedList<>();
	}

	/**
	 * Adds a field = value condition to the WHERE clause
	 *
	 * @param column name of the column
	 * @param value  the value to be compared
	 */
	@Override
	public void addCondition(String column, Object value) {
		conditionColumns.add(column);
		conditionValues.add(value);
		conditionOperators.add("=");
	}

	/**
	 * Adds a field <op> value condition to the WHERE clause
	 *
	 * @param column             name of the column
	 * @param comparisonOperator the comparison operator (e.g. =, <>, !=, <, >)
	 * @param value              the value to be compared
	 */
	@Override
	public void addCondition(String column, String comparisonOperator, Object value) {
		conditionColumns.add(column);
		conditionValues.add(value);
		conditionOperators.add(comparisonOperator);
	}

	@Override
	public PreparedStatement getPreparedStatement(Connection connection) throws SQLException {
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM ");
		sql.append(tableName);
		sql.append(" WHERE ");
		ListIterator<String> colIter = conditionColumns.listIterator();
		ListIterator<String> operatorIter = conditionOperators.listIterator();
		while (colIter.hasNext()) {
			// The operator is appended with no spaces. For example, addCondition("id", 5) gives
			// "DELETE FROM t WHERE id=?".
			sql.append(colIter.next());
			String op = operatorIter.next();
			if (op != null) {
				sql.append(op);
				sql.append("?");
			} else {
				// A null operator produces "IS NULL", which has no placeholder.
				sql.append(" IS NULL");
			}
			if (colIter.hasNext()) {
				sql.append(" AND ");
			}
		}
		sqlString = sql.toString();
		StringBuilder vals = new StringBuilder(" values=");
		PreparedStatement ps = connection.prepareStatement(sqlString);
		ListIterator<Object> valIter = conditionValues.listIterator();
		ListIterator<String> valOperatorIter = conditionOperators.listIterator();
		// JDBC parameter indices are 1-based and count only conditions that have a placeholder.
		int index = 1;
		try {
			while (valIter.hasNext()) {
				Object o = valIter.next();
				if (valOperatorIter.next() == null) {
					continue;
				}
				ps.setObject(index++, o);
				vals.append(o);
				vals.append(",");
			}
		} catch (SQLException | RuntimeException e) {
			try {
				ps.close();
			} catch (SQLException closeException) {
				e.addSuppressed(closeException);
			}
			throw e;
		}
		// Appends the bound values for display and drops the trailing comma. For example, values 5
		// and 7 give "... values=5,7".
		sqlString += vals.toString().substring(0, vals.length() - 1);
		return ps;
	}

	@Override
	public String getSQLString() {
		return sqlString;
	}
}
