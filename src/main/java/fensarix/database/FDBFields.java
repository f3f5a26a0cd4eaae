package fensarix.database;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * The values of one row of an FDBRowSet, copied from the result set so that they stay the same
 * when the row set moves on.
 */
public final class FDBFields
{
	private final FDBRowSet m_rowSet;
	private final HashMap m_values = new HashMap();

	FDBFields(FDBRowSet rowSet)
	{
		m_rowSet = rowSet;
	}

	/**
	 * Copies every column of the result set's current row, by column label.
	 */
	void setFields(ResultSet rs) throws SQLException
	{
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			// Labels are upper-cased so getString finds a column whatever the case. If two columns
			// share a label, the later column's value wins.
			m_values.put(md.getColumnLabel(i).toUpperCase(), rs.getString(i));
		}
	}

	/**
	 * @return the text of the named column, whatever the name's case; null for SQL NULL
	 */
	public String getString(String name)
	{
		return (String) m_values.get(name.toUpperCase());
	}
}
