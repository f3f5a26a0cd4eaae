package fensarix.database;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Where an FDBDataManager gets its connections and gives them back.
 */
public interface JDBCConnectionFactory
{
	Connection getConnection() throws SQLException;

	/**
	 * Each connection taken through getConnection comes back through here.
	 */
	void returnConnection(Connection conn);
}
