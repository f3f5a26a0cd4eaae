/*
 * Keeps a list of JDBC connections, each with a count of callers currently holding it, and lends
 * them in round-robin order. The constructor reads the limits from the settings and opens poolSize
 * connections through fill. getConnection moves a shared cursor, skips entries at the load limit,
 * and opens an extra entry when every entry is full. returnConnection lowers the count and closes
 * an entry that becomes idle while the list is larger than poolSize. With pooling off in the
 * settings, each call opens or closes its own connection, and drain closes every connection and
 * empties the list.
 */
package fensarix.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ConnectionPool {
	private prtConnectionSettings m_objSettings = null;
	/**
	 * Number of callers one connection may serve at once before getConnection looks at other
	 * entries.
	 */
	private int   m_loadLimit  = 8;
	private int   m_poolSize   = 8;
	/**
	 * Round-robin cursor that advanceIndex moves before each read, so the first loan after fill
	 * uses index 1, not 0.
	 */
	private int   m_nextConnection = 0;
	private boolean m_debugReport = false;

	/**
	 * getConnection, returnConnection and drain also lock this list, so each of their multi-step
	 * reads and changes happens as one step.
	 */
	private List m_connectionPool = Collections.synchronizedList(new ArrayList());	
	
	public int getConnectionsInPool() {
		return m_connectionPool.size();
	}
	
	public synchronized int[] getLoadStats() {

		int[] retVal = new int[m_connectionPool.size()];
		for (int i = 0; i < m_connectionPool.size(); i++) {
			// Copies each entry's current load under the pool's lock, which guards every change to
			// the pool's size.
			ConnectionEntry entry = (ConnectionEntry) m_connectionPool.get(i);
			retVal[i] = entry.load;
		}
		return retVal;
	}
	
	public synchronized void setLoadLimit(int limit) {
		m_loadLimit = limit;
	}
	
	public synchronized void setPoolSize(int size) {
		m_poolSize = size;
	}
    
    /**
     * Pairs a pooled connection with its borrower count; equals compares the wrapped connection by
     * identity, so indexOf can find the pooled entry from a fresh wrapper.
     */
    class ConnectionEntry {
        private Connection connection;
        int load;
        public ConnectionEntry(Connection conn) {
          connection = conn;
          load = 0;
        }

		public boolean equals(Object o) {
			if (o instanceof ConnectionEntry) {
				ConnectionEntry entry = ((ConnectionEntry) o);
				if (entry.connection == this.connection) {
					return true;
				}
			}
			return false;
		}
    }

	protected ConnectionPool( prtConnectionSettings objSettings ) throws SQLException
	{
		if (objSettings == null) throw new IllegalArgumentException("Null ConnectionSettings passed in to ConnectionPool constructor");
		m_objSettings = objSettings;
		m_loadLimit = objSettings.getLoadLimit();
		m_poolSize = objSettings.getPoolSize();
		// Any value of the system property, even an empty one, turns on the console load reports.
		m_debugReport = (System.getProperty("ConnectionPool.debug")!=null);
		// A zero from the settings means the default of 8.
		if( m_loadLimit == 0 ) m_loadLimit = 8;
		if( m_poolSize == 0 ) m_poolSize = 8;
		// Opens all m_poolSize connections up front; if any open fails the ones already open are
		// closed, the constructor throws and no pool is made.
		fill();
	}
	
	private void fill() throws SQLException {
		for( int i = 0; i<m_poolSize; i++ ) {
			Connection conn = null;
			try {
				conn = openConnection();
			} catch (SQLException ex) {
				drain();
				throw ex;
			}
			// An entry is added only after its connection has opened, so the list never holds a
			// failed open.
			m_connectionPool.add(new ConnectionEntry(conn));
		}
	}
	
	private void report() {
		if (m_debugReport) {
			System.out.println("ConnectionPool: "+m_objSettings.getDBURL()+m_objSettings.getUsername());
			for (int i = 0; i < m_connectionPool.size(); i++) {
				System.out.print("("+((ConnectionEntry)m_connectionPool.get(i)).load+") ");
			}
			System.out.print("\n");
		}
	}
	
	private Connection openConnection() throws SQLException {
		try {
			Class.forName(m_objSettings.getDBDriver());
		}
		catch (ClassNotFoundException e) {
			throw new SQLException("Cannot find database driver : "+m_objSettings.getDBDriver());
		}
		return DriverManager.getConnection(m_objSettings.getDBURL(), m_objSettings.getUsername(), m_objSettings.getPassword());
	}

	/**
	 * With 8 entries and the cursor at 7, the cursor wraps to 0. An empty list makes the modulo
	 * throw ArithmeticException.
	 */
	private int advanceIndex() {
		m_nextConnection++;
		m_nextConnection = m_nextConnection % m_connectionPool.size();
		return m_nextConnection;
	}
	
	/*
	 * Walks the pool once looking for an entry below the load limit.
	 * If none is found, the last entry visited is returned.
	 */
	private ConnectionEntry seekNextEntryNotMaxed() {
		ConnectionEntry entry = null;

		for (int i = 0;i < m_connectionPool.size(); i++) {
			advanceIndex();
			entry = (ConnectionEntry) m_connectionPool.get(m_nextConnection);
			if (entry.load < m_loadLimit) {
				break;
			}
		}
		
		return entry;
	}
	synchronized Connection getConnection() throws SQLException {
		Connection objCon = null;
		ConnectionEntry entry = null;
		if (m_objSettings.isPooling()) {
			synchronized (m_connectionPool) {
				advanceIndex();
				entry = (ConnectionEntry) m_connectionPool.get(m_nextConnection);
				if ( entry.load >= m_loadLimit ) {
					entry = seekNextEntryNotMaxed();
				}
				// seekNextEntryNotMaxed may return a full entry, so this is checked again. With
				// poolSize 2, load limit 1 and both entries held, a third caller gets a new entry
				// and the list grows to 3.
				if (entry.load >= m_loadLimit) {
					objCon = openConnection();
					entry = new ConnectionEntry(objCon);
					m_connectionPool.add(entry);
					if (m_debugReport) {
						System.out.println("Expanding pool : "+m_connectionPool.size());
					}
				}
				// Callers share one connection, so the count, not exclusive ownership, records its
				// use.
				entry.load++;
				report();
				objCon = entry.connection;
			}
		}
		else {
			objCon = openConnection();
		}

		return objCon;
	}
	
	synchronized void returnConnection(Connection objCon) {
		if (objCon==null) return;
		if (m_objSettings.isPooling()) {
			ConnectionEntry entry = null;
			int index = -1;
			synchronized (m_connectionPool) {
				index = m_connectionPool.indexOf(new ConnectionEntry(objCon));
				if (index!= -1) {
					entry = (ConnectionEntry) m_connectionPool.get(index);
					entry.load--;
					// The list shrinks only above poolSize and only when this entry is idle. With
					// 3 entries and poolSize 2, the first entry whose count reaches 0 is removed
					// and closed.
					if (m_connectionPool.size() > m_poolSize) {
						if (entry.load == 0 ) {
							m_connectionPool.remove(index);
							try {
								report();
								entry.connection.close();
							} catch (SQLException ex) {}
							
							if (m_debugReport) {
								System.out.println("Shrinking pool : "+m_connectionPool.size());
							}
						}
					}
				}
				else {
					System.err.print("Connection returned to pool that doesn't belong:");
					new Throwable().printStackTrace();			
				}
			}
		}
		else {
			// With pooling off, each returned connection is closed at once, matching the fresh
			// connection getConnection opened for it.
			try {
				objCon.close();
			} catch ( SQLException ex) {
			}
		}
	}
	
	protected void closeAllConnections() {
		if( m_objSettings.isPooling() ) drain();
	}

	protected void finalize() {
		if( m_objSettings.isPooling() ) drain();
	}
	
	/**
	 * Errors from close are ignored so that every remaining connection is still closed before the
	 * list is cleared.
	 */
	private synchronized void drain() {
		Connection conn = null;
		synchronized (m_connectionPool) {
			for (int i = 0; i<m_connectionPool.size(); i++)
			{
				try {
					conn = ((ConnectionEntry)m_connectionPool.get(i)).connection;
					conn.close();
				} catch ( SQLException ex) {
				}
			}
			m_connectionPool.clear();
		}
	}

}
