package fensarix.database;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Central registry of connection pools, keyed by URL plus username.
 */
public final class ConnectionPoolManager {

	protected static FDBDataManager m_objSettings = null;

	private static final Map m_objPools = Collections.synchronizedMap(new HashMap());

	private static ConnectionPoolManager
	m_objConnectionInstance = new ConnectionPoolManager();


	/**
	 * Passes empty settings into getPool(prtConnectionSettings), which then rejects the missing key.
	 */
	static ConnectionPool getPool() throws SQLException
	{
		return getPool(new prtConnectionSettings());
	}
	
	public static void closePool(String url, String username) throws SQLException {
		ConnectionPool pool = getPool(url,username);
		if (pool == null) {
			return;
		}
		pool.closeAllConnections();
		//remove it from the hashtable.
		m_objPools.remove(pool);
	
		// Clearing the key makes the next request for this URL construct a new pool.
		String key = url+username;
		// Stores null under the key instead of removing it, so the next
		// getPool(prtConnectionSettings) call sees no pool and builds a new one.
		m_objPools.put(key, null);
		
	}
	
	public static synchronized ConnectionPool getPool(String strUrl, String strUsername)
	throws SQLException
	{
		// The key joins URL and username with no separator, so "ab"+"c" and "a"+"bc" give the same
		// key.
		String key = strUrl+strUsername;
		if( key.length() == 0 ) {
			throw new IllegalArgumentException("URL and username not supplied.");
		}
		return (ConnectionPool)m_objPools.get(key);
	}
	
	/**
	 * Synchronized so that two callers with the same key cannot both build a pool.
	 */
	static synchronized ConnectionPool getPool(prtConnectionSettings con) throws SQLException 
	{
		String key = con.getDBURL()+con.getUsername();
		ConnectionPool objPool = null;
		if( key.length() == 0 ) {
			throw new IllegalArgumentException("No key ConnectionPool constructor");
		}

		objPool = (ConnectionPool)m_objPools.get(key);

	    if (objPool == null) {
				objPool = new ConnectionPool( con );
				m_objPools.put(key, objPool);
	    }

		return objPool;
	}
}
