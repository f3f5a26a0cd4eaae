/*
 * Tests FDBDataManager end to end on H2 in-memory databases: running a query and walking its rows,
 * one-row queries, how failures become FDBSQLException, debug printing, wrapping an open
 * connection and using a caller's factory. The helpers give each test its own database name with a
 * filled people table, a pooled manager for it, and a query that picks one person by name.
 */
package fensarix.database;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Test;

public class FDBDataManagerTest
{
	/** A caller's own factory: counted DriverManager connections to the database "factory". */
	public static class CountingFactory implements JDBCConnectionFactory
	{
		/**
		 * Read by the tests to check how often the manager borrows and returns a connection.
		 */
		int m_given = 0;
		int m_returned = 0;

		public Connection getConnection() throws SQLException
		{
			m_given++;
			return DriverManager.getConnection(people("factory"), "sa", "");
		}

		public void returnConnection(Connection conn)
		{
			m_returned++;
			try { conn.close(); } catch (SQLException ex) { }
		}
	}

	/** Fills the table people of the named in-memory database and gives its URL. */
	static String people(String db) throws SQLException
	{
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
		// so closing the setup connection below leaves the data in place.
		String url = "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1";
		Connection conn = DriverManager.getConnection(url, "sa", "");
		// merge rather than insert lets the helper run again on the same database without a
		// duplicate key on name; dirk's null city serves the SQL NULL checks.
		conn.createStatement().execute("create table if not exists people (name varchar(20) primary key, city varchar(20), age int);"
			+ "merge into people values ('ann', 'leiden', 30), ('bob', 'delft', 20), ('cas', 'leiden', 40), ('dirk', null, 25)");
		conn.close();
		return url;
	}

	static FDBDataManager manager(String db) throws SQLException
	{
		// The sixth argument true turns pooling on; ConnectionPoolTest passes false there for an
		// unpooled manager.
		return new FDBDataManager("org.h2.Driver", people(db), "sa", "", false, true, null);
	}

	static FDBSQLQuery named(String name)
	{
		FDBSQLQuery query = new FDBSQLQuery("name, city", "people", "", "");
		// The name is bound, so the query text carries a ? marker instead of the value.
		query.whereBind("name", "=", name);
		return query;
	}

	@Test
	public void runsAQueryAndWalksItsRows() throws Exception
	{
		FDBDataManager manager = manager("rows");
		// Ordered by age, the leiden rows come as ann (30) then cas (40).
		FDBSQLQuery query = new FDBSQLQuery("name, age", "people", "", "age");
		query.whereBind("city", "=", "leiden");
		FDBRowSet rows = manager.executeQuery(query);
		assertTrue(rows.next());
		assertTrue(rows.isFirst());
		// Kept and read again after the row set has moved on, showing the fields were copied out
		// of the row.
		FDBFields first = rows.getFields();
		assertTrue(rows.next());
		assertFalse(rows.isFirst());
		// Column names match whatever their case.
		assertEquals("cas", rows.getFields().getString("NAME"));
		assertEquals("40", rows.getFields().getString("age"));
		assertEquals("ann", first.getString("name"));
		assertFalse(rows.next());
		assertTrue(rows.isAfterLast());
		rows.close();
		// new int[8] is eight zeros: after close no pooled connection is expected to carry any
		// load.
		assertArrayEquals(new int[8], ConnectionPoolManager.getPool(manager.getDBURL(), "sa").getLoadStats());
	}

	@Test
	public void readsExactlyOneRow() throws Exception
	{
		FDBDataManager manager = manager("onerow");
		FDBFields row = manager.executeOneRowQuery(named("dirk"));
		assertEquals("dirk", row.getString("name"));
		// SQL NULL comes back as null.
		assertNull(row.getString("city"));
		// A query that finds no row gives null rather than throwing.
		assertNull(manager.executeOneRowQuery(named("nobody")));
	}

	@Test
	public void failedQueriesNameTheirDescription() throws Exception
	{
		FDBDataManager manager = manager("failed");
		try {
			// The two-argument constructor takes whole SQL text and a description; the unknown
			// column makes execution fail.
			manager.executeQuery(new FDBSQLQuery("select nosuch from people", "broken query"));
			fail();
		} catch (FDBSQLException ex) {
			assertTrue(ex.getMessage().contains("\"broken query\""));
			assertEquals(((SQLException) ex.getCause()).getSQLState(), ex.getSQLState());
		}
		// The manager is still usable after a failed query.
		assertEquals("ann", manager.executeOneRowQuery(named("ann")).getString("name"));

		// A driver class that cannot be loaded is expected to surface as FDBSQLException too, with
		// a cause that names the class.
		FDBDataManager noDriver = new FDBDataManager("no.such.Driver", "jdbc:h2:mem:nodriver", "sa", "", false, true, null);
		try {
			noDriver.executeQuery(new FDBSQLQuery("select 1", "no driver"));
			fail();
		} catch (FDBSQLException ex) {
			assertTrue(ex.getMessage().contains("\"no driver\""));
			assertTrue(ex.getCause().getMessage().contains("no.such.Driver"));
		}
	}

	@Test
	public void debuggingPrintsQueriesAndPoolLoads() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		// Turns on the pool's load printing; both it and System.out are restored in finally so
		// later tests are unaffected.
		System.setProperty("ConnectionPool.debug", "true");
		try {
			FDBDataManager manager = manager("debug");
			manager.setDebugging(true);
			FDBSQLQuery query = named("bob");
			query.setDescription("who is bob");
			manager.executeQuery(query).close();
		} finally {
			System.setOut(out);
			System.clearProperty("ConnectionPool.debug");
		}
		String text = printed.toString();
		assertTrue(text.contains("\"who is bob\":"));
		assertTrue(text.contains("SELECT name, city FROM people WHERE name = ?"));
		// Debug output shows the text with its markers and again with each argument put in place
		// of its marker.
		assertTrue(text.contains("Argument(s) Embedded:\nSELECT name, city FROM people WHERE name = 'bob'"));
		assertTrue(text.contains("Execution time (msec): "));
		// The pool is named by its URL followed directly by the user name.
		assertTrue(text.contains("ConnectionPool: jdbc:h2:mem:debug;DB_CLOSE_DELAY=-1sa"));
	}

	@Test
	public void wrapsAnOpenConnection() throws Exception
	{
		Connection conn = DriverManager.getConnection(people("wrapped"), "sa", "");
		FDBDataManager manager = FDBDataManager.getInstanceUsingConnection(conn);
		assertEquals(conn.getMetaData().getURL(), manager.getDBURL());
		// H2 reports the user name in upper case.
		assertEquals("SA", manager.getUsername());
		FDBRowSet rows = manager.executeQuery(named("bob"));
		assertTrue(rows.next());
		assertEquals("delft", rows.getFields().getString("city"));
		rows.close();
		// Returning a wrapped connection closes it.
		assertTrue(conn.isClosed());
	}

	@Test
	public void usesTheCallersFactory() throws Exception
	{
		CountingFactory factory = new CountingFactory();
		FDBDataManager manager = FDBDataManager.getInstanceUsingFactory(factory);
		assertEquals("jdbc:h2:mem:factory", manager.getDBURL());
		// Making the manager already borrows and returns one connection, from which it reads the
		// URL.
		assertEquals(1, factory.m_returned);
		assertEquals("cas", manager.executeOneRowQuery(named("cas")).getString("name"));
		assertEquals(2, factory.m_given);
		assertEquals(2, factory.m_returned);

		FDBRowSet open = manager.executeQuery(named("ann"));
		// Returns the connection held for the open row set, the third return; the next query then
		// borrows anew and its close is the fourth.
		manager.returnConnection();
		manager.executeQuery(named("bob")).close();
		assertEquals(4, factory.m_returned);
		open.close();
	}
}
