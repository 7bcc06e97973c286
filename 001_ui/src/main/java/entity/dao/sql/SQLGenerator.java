package entity.dao.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * An interface for generating SQL queries.
 */
public interface SQLGenerator {
	/**
	 * Creates a prepared statement using the JDBC connection that was passed
	 *
	 * @param connection A JDBC connection to use
	 * @return A prepared statement to be executed
	 * @throws SQLException if Connection.prepareStatement fails
	 */
	public PreparedStatement getPreparedStatement(Connection connection) throws SQLException;

	/**
	 * Get the SQL statement that is going to be executed.
	 * This method can ONLY be called AFTER getPreparedStatement has been called.
	 *
	 * @return A string representation of the query.
	 */
	public String getSQLString();

	/**
	 * Add a value to be compared for the WHERE clause
	 *
	 * @param column  The column to be used
	 * @param comOper The comparison between the column and the value
	 * @param value   The desired value to compare
	 */
	public void addCondition(String column, String comOper, Object value);

	/**
	 * Add a value to be compared for the WHERE clause
	 *
	 * @param column The column to be used
	 * @param value The desired value to compare
	 */
	public void addCondition(String column, Object value);
}
