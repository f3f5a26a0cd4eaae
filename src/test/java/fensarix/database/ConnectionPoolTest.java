/*
 * Tests that managers with the same URL and user share one ConnectionPool that grows past its size
 * while connections are out and shrinks back once they return, and that without pooling a returned
 * connection is closed and replaced on the next query.
 */
package fensarix.database;

import static org.junit.Assert.*;

import java.sql.Connection;

import org.junit.Test;

public class ConnectionPoolTest
{
	@Test
	public void managersShareAPoolThatGrowsAndShrinks() throws Exception
	{
		String url = FDBDataManagerTest.people("shared");
		FDBRowSet[] rows = new FDBRowSet[3];
		FDBDataManager manager = null;
		for (int i = 0; i < rows.length; i++) {
			manager = new FDBDataManager("org.h2.Driver", url, "sa", "", false, true, 2, 1, null);
			rows[i] = manager.executeQuery(FDBDataManagerTest.named("ann"));
		}
		ConnectionPool pool = ConnectionPoolManager.getPool(url, "sa");
		// Each manager keeps its row set open, so three connections are out at once and each shows
		// a load of one.
		assertEquals(3, pool.getConnectionsInPool());
		assertArrayEquals(new int[] {1, 1, 1}, pool.getLoadStats());
		for (int i = 0; i < rows.length; i++) {
			rows[i].close();
		}
		// With every row set closed the pool is expected back at two connections, both idle.
		assertEquals(2, pool.getConnectionsInPool());
		assertArrayEquals(new int[] {0, 0}, pool.getLoadStats());

		ConnectionPoolManager.closePool(url, "sa");
		assertNull(ConnectionPoolManager.getPool(url, "sa"));
		// After closePool the manager's next query still works and builds a fresh pool for the
		// same URL and user.
		assertNotNull(manager.executeOneRowQuery(FDBDataManagerTest.named("ann")));
		assertNotSame(pool, ConnectionPoolManager.getPool(url, "sa"));
		try {
			// With no arguments getPool is expected to refuse the call.
			ConnectionPoolManager.getPool();
			fail();
		} catch (IllegalArgumentException expected) { }
	}

	@Test
	public void withoutPoolingReturningClosesTheConnection() throws Exception
	{
		FDBDataManager manager = new FDBDataManager("org.h2.Driver", FDBDataManagerTest.people("unshared"), "sa", "", false, false, null);
		FDBRowSet rows = manager.executeQuery(FDBDataManagerTest.named("ann"));
		// Read through package access to catch the connection the open row set holds.
		Connection conn = manager.m_connection;
		rows.close();
		assertTrue(conn.isClosed());
		rows = manager.executeQuery(FDBDataManagerTest.named("ann"));
		assertNotSame(conn, manager.m_connection);
		rows.close();
	}
}
