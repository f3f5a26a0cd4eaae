/*
 * Hands out either connections from the pool that ConnectionPoolManager keeps for its settings or
 * the one wrapped connection; returning closes the wrapped kind and gives the pooled kind back to
 * its pool.
 */
package fensarix.database;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Takes connections from the ConnectionPool of its settings, or hands out one given connection,
 * which returning closes.
 */
public class JDBCConnectionFactoryImpl implements JDBCConnectionFactory
{
	private prtConnectionSettings m_settings = null;
	private Connection m_connection = null;

	public JDBCConnectionFactoryImpl(prtConnectionSettings settings)
	{
		m_settings = settings;
	}

	public JDBCConnectionFactoryImpl(Connection conn)
	{
		m_connection = conn;
	}

	public Connection getConnection() throws SQLException
	{
		// A wrapped connection takes precedence; m_settings stays null in that case, so the pool
		// lookup is reached only through the settings constructor.
		if (m_connection != null) return m_connection;
		return ConnectionPoolManager.getPool(m_settings).getConnection();
	}

	public void returnConnection(Connection conn)
	{
		try {
			if (m_connection != null) {
				conn.close();
			}
			else {
				ConnectionPoolManager.getPool(m_settings).returnConnection(conn);
			}
		}
		catch (SQLException ex) { }
	}
}
