package fensarix.database;

import java.sql.SQLException;

/**
 * A query that failed, named by its description; the cause's message, SQL state and vendor code
 * are kept.
 */
public class FDBSQLException extends SQLException
{
	public FDBSQLException(SQLException cause, FDBSQLQuery query)
	{
		// The cause's SQL state and vendor code are passed on, so callers can test them as they
		// would on the cause itself.
		super("\"" + query.getDescription() + "\": " + cause.getMessage(),
			  cause.getSQLState(), cause.getErrorCode(), cause);
	}
}
