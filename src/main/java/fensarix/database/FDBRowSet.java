package fensarix.database;

import java.sql.ResultSet;
import java.sql.SQLException;

public final class FDBRowSet
{

	private boolean m_bIsClosed = false;
	private ResultSet rs;
	private int rowCount = 0;
	private FDBFields flds = null;
	private boolean afterLast = false;
	private final FDBDataManager m_connection;
	/**
	 * Static, so one unclosed row set turns on creation stack traces for every row set made after
	 * it.
	 */
	private static boolean m_bBuggy = false;
    private Throwable m_creation = null;
	
	FDBRowSet(ResultSet vRs, FDBDataManager con) throws SQLException
	{
		this.rs = vRs;

		flds = new FDBFields(this);
		m_connection = con;
		// Once an unclosed row set has been seen, record where later ones are created
		if (m_bBuggy) m_creation = new Throwable();
	}



	public FDBDataManager getConnection()
	{
		return (m_connection);
	}



	public FDBFields getFields()
	{
		return (flds);
	}



	/**
		Close and wash down this current result set.
	*/
	public synchronized void close()
	{
        try {
            if (!m_bIsClosed) {
                // The manager closes the statement and may return the shared connection; the row
                // set is marked closed even if this throws.
                m_connection.removeStatement(this.getResultSet().getStatement());
            }
        } catch (SQLException e) {
        } finally {
            m_bIsClosed = true;
        }
	}


	
    public synchronized boolean next() {
        try {
            if (rs.next()) {
                rowCount++;
                // Builds a fresh FDBFields for each row, so fields taken before this call keep the
                // values of the earlier row.
                flds = new FDBFields(this);
                flds.setFields(rs);
                afterLast = false;
            } else {
                afterLast = true;
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex.toString());
        }
        return !afterLast;
    }



	
	ResultSet getResultSet()
	{
		return ( rs );
	}

	/** 
	 * Returns true if the row is positioned at the first row.  This only 
	 * applies if the current row pointer is pointing at a valid row.  
	 * If it isn't, you should know that already.
	 * @return true if the current row is the first one
	 */
	public boolean isFirst() {
		return rowCount == 1;
	}
	
	/**
	 * Returns true only if the rs.next() method returned false.
	 * @return true once the rows are exhausted
	 */
	public boolean isAfterLast() {
		return afterLast;
	}
	
	/**
	 * Unclosed row sets are reported and closed here, and creation traces are turned on for later
	 * row sets.
	 */
	protected void finalize() throws Throwable {
		if (!m_bIsClosed)
		{
			m_bBuggy = true;
			System.err.println("FDBRowSet " + this.toString() + " was not closed.");
            if( m_creation != null ) {
                System.err.println("Creation Stack Trace:");
                m_creation.printStackTrace();
            }
			close();
		}
	}
}
