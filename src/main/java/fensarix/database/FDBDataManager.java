package fensarix.database;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
	Class to directly manipulate a database.
*/
public class FDBDataManager
{
	protected Connection m_connection = null;
	private final ArrayList m_statements;
	protected final prtConnectionSettings m_settings;
	private JDBCConnectionFactory factory = null;

	FDBDataManager(){
		m_statements = new ArrayList();
		m_settings = new prtConnectionSettings();
	}

	/**
	 * Two managers are equal when they use the same URL and username.
	 */
	public boolean equals(Object o)
	{
		if (!(o instanceof FDBDataManager)) return false;
		FDBDataManager obj = (FDBDataManager)o;

		// Compares only the URL and username; driver, password and pooling are ignored, which
		// matches hashCode.
		return (obj.getDBURL().equals(this.getDBURL()) &&
				obj.getUsername().equals(this.getUsername()));
	}
	
	public int hashCode() {
		return (this.getDBURL() + this.getUsername()).hashCode();
	}
	
	public FDBDataManager(String strDriver,
						  String strURL,
						  String strUserName,
						  String strPassword,
						  boolean bDebugging,
						  boolean bPooling, JDBCConnectionFactory factory)
	{
		this (strDriver, strURL, strUserName, strPassword, bDebugging, bPooling, 8,8,factory);
	}

	public FDBDataManager(String strDriver,
						  String strURL,
						  String strUserName,
						  String strPassword,
						  boolean bDebugging,
						  boolean pooling,
						  int poolSize,
						  int loadLimit, JDBCConnectionFactory factory)
	{
		if (strDriver == null) throw new IllegalArgumentException("Driver is null");
		if (strURL == null || "".equals(strURL)) throw new IllegalArgumentException("URL is empty");
		if (strUserName == null) throw new IllegalArgumentException("UserName is null");
		if (strPassword == null) throw new IllegalArgumentException("Password is null");
		m_statements = new ArrayList();
		m_settings = new prtConnectionSettings(strDriver, strURL, strUserName, strPassword, bDebugging, pooling, poolSize, loadLimit,factory);
        // Falls back to a factory built from these settings when none is given.
        this.factory = factory != null ? factory : new JDBCConnectionFactoryImpl(m_settings);
	}
	public FDBDataManager(String strDriver,
						  String strURL,
						  String strUserName,
						  String strPassword,
						  boolean bDebugging,
						  boolean bPooling,
						  int iPoolSize,
						  int maxPoolSize,
						  long lTimeout, JDBCConnectionFactory factory)
	{
		// The pool size, max pool size and timeout passed in are ignored; the pool size and load
		// limit default to 8.
		this (strDriver, strURL, strUserName, strPassword, bDebugging, bPooling, factory);
	}
	
	protected FDBDataManager(String profile) {
		m_statements = new ArrayList();
		m_settings = new prtConnectionSettings(profile);
		// A factory class named in the profile must have a public no-argument constructor; any
		// failure to load it becomes a RuntimeException.
		if (m_settings.getFactoryClass().length() > 0) {
			try {
				loadFactory(m_settings.getFactoryClass());
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException ( e.toString());
			}
		}
		else {
			factory  = new JDBCConnectionFactoryImpl(m_settings);
		}
	}

	public static final FDBDataManager getInstanceUsingConnection(Connection conn) {
		/*
		 * Any object returned from this method can still close the DB connection
		 * it wraps through returnConnection().
		 */
		FDBDataManager retVal = null;
		try { 
			DatabaseMetaData md = conn.getMetaData();
			// Driver and password are empty because the connection already exists; the given
			// connection is wrapped by the factory.
			retVal = new FDBDataManager(
				"",
				md.getURL(),
				md.getUserName(),
				"",
				false,
				false,new JDBCConnectionFactoryImpl(conn));
		} catch ( SQLException ex ) {
			// If the metadata cannot be read, the default settings are used and the factory is set
			// below.
			retVal = new FDBDataManager();
		}
		if (retVal.factory == null) {
			retVal.factory = new JDBCConnectionFactoryImpl(conn);
		}
		return retVal;
	}
	
	public static final FDBDataManager getInstanceUsingFactory( JDBCConnectionFactory factory) {
		FDBDataManager retVal = new FDBDataManager();
		retVal.factory = factory;
		Connection conn = null;
		try {
			// Borrows one connection only to read the URL and username, then gives it back
			// straight away.
			conn = factory.getConnection();
			DatabaseMetaData md = conn.getMetaData();
			retVal.m_settings.m_strDBURL = md.getURL();
			retVal.m_settings.m_strUsername = md.getUserName();
		}
		catch (SQLException ex) {
			//The db metadata is not available; keep the default settings
		}
		if (conn != null) factory.returnConnection(conn);
		return retVal;
	}
	
	public static final FDBDataManager getInstanceUsingProfile(String profile) {
		return new FDBDataManager(profile);
	}
	
	private void loadFactory ( String className ) throws Exception {
		this.factory  = (JDBCConnectionFactory) Class.forName(className).getConstructor().newInstance();
	}
	
	/**
		Set debugging to TRUE to enable debugging, FALSE to disable it.
		If debugging is on, then whenever the executeQuery()method is
		called, the query and its execution time will be printed to
		System.out
	*/
	public final synchronized void setDebugging(boolean value)
	{
		m_settings.setDebugging(value);
	}
	
	/**
		returns TRUE if the calling class has requested debugging.
		FALSE if not.
	*/
	public final synchronized boolean isDebugging()
	{
		return m_settings.isDebugging();
	}
    
	
	/**
		Called from FDBRowSet to remove the statement that's inside
		of it when FDBRowSet.close() is called.
	*/
	final synchronized void removeStatement(Statement stmt)
	{
		if (stmt != null)
		{
			try
			{
				stmt.close();
			}
			catch (SQLException ex)
			{
				// nothing to do here.
			}
		}

		// Once the last open statement is removed, the connection goes back to the factory, so
		// several row sets can share one connection until all are closed.
		m_statements.remove(stmt);

		/*
			Once the last statement is gone, the connection goes back to the factory.
		*/
		if (m_statements.size() == 0)
		{
			returnConnection();
		}
	}


	/**
		Get the factory that is providing JDBC connections
	
	*/
	
	public final JDBCConnectionFactory getConnectionFactory() {
		return factory;
	}

	/**
		Get the JDBC Driver being used
	
	*/
	public final synchronized String getDBDriver()
	{
		return m_settings.getDBDriver();
	}

	/**
		Get the URL that the JDBC driver is using.
	
	*/
	public final synchronized String getDBURL()
	{
		return m_settings.getDBURL();
	}

	/**
		Maximum pool size is not tracked; always returns -1.
	
	*/
	public final synchronized int getMaxPoolSize()
	{
		return -1;
	}


	/**
		Pool size is not tracked; always returns -1.
	
	*/
	public final synchronized int getPoolSize()
	{
		return -1;
	}

	/**
		Timeout is not tracked; always returns -1.
	
	*/
	public final synchronized long getTimeout()
	{
		return -1;
	}

	/**
		Get the user's password
	
	*/
	public final synchronized String getPassword()
	{
		return m_settings.getPassword();
	}

	/**
		Get the user's username.
	
	*/
	public final synchronized String getUsername()
	{
		return m_settings.getUsername();
	}

	/**
		See if pooling is enabled for this connection pool.
	
	*/
	public final synchronized boolean isPooling()
	{
		return m_settings.isPooling();
	}

	private void openConnection() throws SQLException {
		// Reuses the held connection; a new one is taken from the factory only after
		// returnConnection has cleared it.
		if( m_connection == null ) {
			m_connection = factory.getConnection();
		} 	
	}

    /**
     * Executes a query which you know will return only one row. You should always know if a particular query is going to
     * return one or more than one row; you should never randomly test results to see how many rows are returned.
     * @param query the query to run
     * @return the fields of the first row, or null if there is no row
     * @throws FDBSQLException
     */
    public final synchronized FDBFields executeOneRowQuery( FDBSQLQuery query ) throws FDBSQLException {
     	FDBFields flds = null;
		try {
			openConnection();
		}
		catch(SQLException ex) {
			throw new FDBSQLException(ex, query);
		}
        FDBRowSet rs = null;
        try {
            rs = executeQuery(query);
            if (rs.next()) {
                flds = rs.getFields();
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return flds;
    }
    
	public final synchronized FDBRowSet executeQuery( FDBSQLQuery query ) throws FDBSQLException
	{
		try {
			openConnection();
		}
		catch(SQLException ex) {
			throw new FDBSQLException(ex, query);
		}
		if (isDebugging())
		{
			Date currentDate = new Date();
			System.out.println("");
			System.out.println("Time: " + currentDate.toString());

			if (query.getDescription().equals("")==true)
			{
				System.out.println("(Unidentified Query):");
			}
			else
			{
				System.out.println("\"" + query.getDescription() + "\":");
			}

			System.out.println(query.toString());
		}

		long					timeStart		= System.currentTimeMillis();
		Statement				stmt			= null;
		ResultSet				rs				= null;
		FDBRowSet			retObj			= null;

		try
		{
			if ( query.isPreparedStatement() == true) 
			{
				stmt = m_connection.prepareStatement(query.toString());
				query.setAllBinds((PreparedStatement)stmt, isDebugging());				
				rs = ((PreparedStatement)stmt).executeQuery();
			}
			else
			{
			    stmt = m_connection.createStatement();
				rs = stmt.executeQuery(query.toString());				
			}
			// Registered only after a successful execute; on failure removeStatement drops it and
			// may return the connection.
			m_statements.add(stmt);
			retObj = new FDBRowSet(rs, this);
		}
		catch (SQLException ex)
		{
			if (rs != null) try { rs.close(); } catch (SQLException ex1) { }

			removeStatement(stmt);
			throw new FDBSQLException(ex, query);
		}

		if (isDebugging())
		{
			// Display query execution time
			System.out.println("Execution time (msec): " + (System.currentTimeMillis() - timeStart));
		}

		return ( retObj );
	}

	public final synchronized void returnConnection() {
		try {
			Iterator i = m_statements.iterator();
			while (i.hasNext()) {
				Statement s = (Statement) i.next();
				s.close();
			}
		}
		catch (SQLException ex) { }
		// The statements are forgotten and the connection goes back even if closing one failed.
		m_statements.clear();
		factory.returnConnection(this.m_connection);
		this.m_connection = null;
	}
}
