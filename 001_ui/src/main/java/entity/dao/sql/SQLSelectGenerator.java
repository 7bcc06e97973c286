/*
 * Builds a parameterised SELECT statement for one table from a column list, an optional DISTINCT
 * or COUNT, AND-joined WHERE conditions and ORDER BY columns. Callers set it up through the
 * setters and add methods; getPreparedStatement then assembles the SQL, prepares it on the given
 * connection and binds the condition values. JDBCConnection runs statements from this class with
 * executeQuery rather than executeUpdate. After that call, getSQLString returns the SQL with the
 * bound values appended for logging.
 */
package entity.dao.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Used to generate SQL SELECT queries
 */
public class SQLSelectGenerator implements SQLGenerator {
	private final String tableName;
	private final List<String> selectColumns;
	private final List<String> orderColumns;
	private final List<String> conditionColumns;
	private final List<Object> conditionValues;
	private final List<String> conditionOperators;
	private boolean selectCount;
	private String distinctColumn;
	private String sqlString;

	public SQLSelectGenerator(String tableName) {
		if (tableName == null) {
			throw new IllegalArgumentException("Must provide a table name");
		}
		this.tableName = tableName;
		this.selectColumns = new LinkedList<>();
		this.orderColumns = new LinkedList<>();
		this.conditionColumns = new LinkedList<>();
		this.conditionValues = new LinkedList<>();
		this.conditionOperators = new LinkedList<>();
	}

	public void setCount(boolean selectCount) {
		this.selectCount = selectCount;
	}

	public void setDistinctColumn(String distinctColumn) {
		this.distinctColumn = distinctColumn;
	}

	/**
	 * Adds a field = value condition to the WHERE clause
	 *
	 * @param column name of the column
	 * @param value	 the value to be compared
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
	 * @param column			 name of the column
	 * @param comparisonOperator the comparison operator (e.g. =, <>, !=, <, >)
	 * @param value				 the value to be compared
	 */
	@Override
	public void addCondition(String column, String comparisonOperator, Object value) {
		conditionColumns.add(column);
		conditionValues.add(value);
		conditionOperators.add(comparisonOperator);
	}

	public void addSelectColumn(String column) {
		selectColumns.add(column);
	}

	public void addOrderColumn(String column) {
		orderColumns.add(column);
	}

	@Override
	public PreparedStatement getPreparedStatement(Connection connection) throws SQLException {
		if (connection == null) {
			throw new IllegalArgumentException("getPreparedStatement needs an open and writeable connection");
		}
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		// COUNT takes precedence: with a distinct column it counts distinct values, otherwise it
		// counts rows with COUNT (1). selectColumns are ignored in both the COUNT and the DISTINCT
		// cases.
		if (selectCount) {
			sql.append("COUNT (");
			if (distinctColumn != null) {
				sql.append("DISTINCT ").append(distinctColumn);
			} else {
				sql.append("1");
			}
			sql.append(")");
		} else if (distinctColumn != null) {
			sql.append("DISTINCT ").append(distinctColumn);
		} else {
			ListIterator<String> selIter = selectColumns.listIterator();
			while (selIter.hasNext()) {
				sql.append(selIter.next());
				if (selIter.hasNext()) {
					sql.append(',');
				}
			}
		}
		sql.append(" FROM ");
		sql.append(tableName);
		// With no conditions and no ordering the statement ends after the table name.
		if (conditionColumns.isEmpty() && orderColumns.isEmpty()) {
			sqlString = sql.toString();
			PreparedStatement ps = connection.prepareStatement(sqlString);
			return ps;
		}
		if (!conditionColumns.isEmpty()) {
			sql.append(" WHERE ");
		}
		ListIterator<String> colIter = conditionColumns.listIterator();
		ListIterator<String> operatorIter = conditionOperators.listIterator();
		while (colIter.hasNext()) {
			sql.append(colIter.next());
			// The three condition lists are filled in step, so the operator at the same position
			// belongs to this column. A null operator gives IS NULL, and the operator !null in any
			// letter case gives IS NOT NULL, neither with a placeholder.
			String op = operatorIter.next();
			if (op != null) {
				if (op.toLowerCase().equals("!null")) {
					sql.append(" IS NOT NULL");
				} else {
					sql.append(op);
					sql.append("?");
				}
			} else {
				sql.append(" IS NULL");
			}
			if (colIter.hasNext()) {
				sql.append(" AND ");
			}
		}
		if (!orderColumns.isEmpty()) {
			sql.append(" ORDER BY ");
			boolean isFirst = true;
			for (String oc : orderColumns) {
				if (isFirst == false) {
					sql.append(",");
				}
				sql.append(oc);
				isFirst = false;
			}
		}
		sqlString = sql.toString();
		PreparedStatement ps = connection.prepareStatement(sqlString);
		StringBuilder vals = new StringBuilder(" values=");
		int numMissed = 0;
		ListIterator<Object> valIter = conditionValues.listIterator();
		while (valIter.hasNext()) {
			// Null values are skipped and shift later indices down, which assumes each null value
			// belongs to a condition without a placeholder. Example: conditions (a,=,1),
			// (b,null,null), (c,<,5) give a=? AND b IS NULL AND c<?, with 1 bound at index 0+1-0 =
			// 1 and 5 at index 2+1-1 = 2.
			int index = valIter.nextIndex() + 1 - numMissed;
			Object o = valIter.next();
			if (o != null) {
				vals.append(o);
				ps.setObject(index, o);
			} else {
				numMissed++;
			}
			vals.append(",");
		}
		if (!conditionValues.isEmpty()) {
			// Drops the trailing comma. For the example above the suffix is " values=1,,5", where
			// the null leaves an empty slot.
			sqlString += vals.toString().substring(0, vals.length() - 1);
		}
		return ps;
	}

	@Override
	public String getSQLString() {
		return sqlString;
	}
}
