/*
 * Tests how FDBSQLQuery builds SQL from its clause parts, binds values behind ? markers, keeps
 * fixed text, sets keyword case, clears itself and logs mixed-case identifiers. The rows helper
 * runs a query on the people table so each test also checks that the bound values reach the
 * database in the right order.
 */
package fensarix.database;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

public class FDBSQLQueryTest
{
	/** Runs the query on the table people and gives each row's columns joined with ':'. */
	private static String rows(FDBSQLQuery query, String first, String second) throws Exception
	{
		// Each call refills the same database "query"; the merge keeps its rows unchanged.
		FDBRowSet rows = FDBDataManagerTest.manager("query").executeQuery(query);
		StringBuffer sb = new StringBuffer();
		while (rows.next()) {
			sb.append(rows.getFields().getString(first)).append(':').append(rows.getFields().getString(second)).append(' ');
		}
		rows.close();
		return sb.toString().trim();
	}

	@Test
	public void buildsAWholeStatement() throws Exception
	{
		FDBSQLQuery query = new FDBSQLQuery();
		query.selectAppend("distinct city, count(*) as n");
		query.fromAppend("people");
		query.whereBind("age", ">", 25);
		// Makes the next condition join with OR.
		query.insertOR();
		query.whereBind("name", "=", "bob");
		query.groupByAppend("city");
		query.havingAppend("count(*) > 0");
		query.orderByAppend("city");
		assertEquals("SELECT DISTINCT city, count(*) as n FROM people WHERE age > ? OR name = ?"
			+ " GROUP BY city HAVING count(*) > 0 ORDER BY city", query.toString());
		// age > 25 or name bob keeps ann and cas in leiden and bob in delft; dirk at 25 fails
		// both, giving delft:1 and leiden:2.
		assertEquals("delft:1 leiden:2", rows(query, "city", "n"));

		FDBSQLQuery literal = new FDBSQLQuery("name, city", "people", "", "");
		// With oldStyle set, a null value still matches dirk's NULL city, which a bound = ? with
		// null would not.
		literal.oldStyle = true;
		literal.whereBind("city", "=", null);
		assertEquals("dirk:null", rows(literal, "name", "city"));
	}

	@Test
	public void bindValuesFollowTheirMarkers() throws Exception
	{
		FDBSQLQuery query = new FDBSQLQuery("p.name, p.city", "people p", "", "p.name");
		// A collection binds as a list of its members; the TreeSet fixes their order.
		query.whereBind("p.city", new TreeSet(Arrays.asList(new String[] {"leiden", "delft"})));
		FDBSQLQuery sub = new FDBSQLQuery("name", "people", "", "");
		sub.whereBind("age", "<", 35);
		// The subquery's own bound value 35 must land between the outer query's values.
		query.whereBind("p.name In", sub);
		FDBSQLQuery merged = new FDBSQLQuery("p2.age", "people p2", "", "");
		merged.whereBind("p2.age", ">", 20);
		// Adds p2's table and its condition, tied to the outer row by p2.name = p.name.
		query.mergeQuery(merged, "p2.name = p.name");
		// leiden or delft keeps ann, bob, cas; under 35 keeps ann and bob; age over 20 drops bob
		// (20), leaving ann.
		assertEquals("ann:leiden", rows(query, "name", "city"));
	}

	@Test
	public void overrideTextAndKeywordCase()
	{
		FDBSQLQuery fixed = new FDBSQLQuery("select name from people", "fixed");
		try {
			// A query built from fixed text refuses added conditions and keeps its text.
			fixed.whereBind("age", ">", 1);
			fail();
		} catch (IllegalStateException expected) { }
		assertEquals("select name from people", fixed.toString());

		// Keyword case is shared by all queries, so the upper case is put back in finally.
		FDBSQLQuery.setKeywordCase(FDBSQLQuery.CASE_LOWER);
		try {
			assertEquals("select distinct name from people order by name",
				new FDBSQLQuery("distinct name", "people", "", "name").toString());
		} finally {
			FDBSQLQuery.setKeywordCase(FDBSQLQuery.CASE_UPPER);
		}
		try {
			// Only the class's case constants are accepted.
			FDBSQLQuery.setKeywordCase(2);
			fail();
		} catch (IllegalArgumentException expected) { }
	}

	@Test
	public void clearLeavesNothingBehind() throws Exception
	{
		FDBSQLQuery query = new FDBSQLQuery();
		query.selectAppend("distinct city");
		query.fromAppend("people");
		query.whereBind("age", ">", 1);
		query.groupByAppend("city");
		query.havingAppend("count(*) > 1");
		// Clearing drops distinct, group by and having too, as the rebuilt text shows.
		query.clear();
		query.selectAppend("name, age");
		query.fromAppend("people");
		query.whereBind("city", "=", "delft");
		assertEquals("SELECT name, age FROM people WHERE city = ?", query.toString());
		assertEquals("bob:20", rows(query, "name", "age"));
	}

	@Test
	public void logsMixedCaseIdentifiers() throws Exception
	{
		File log = new File("mixedCaseLog.txt");
		// With logMixed set, selectAppend is expected to write the mixed-case name and a stack
		// trace to mixedCaseLog.txt in the working directory.
		System.setProperty("logMixed", "true");
		try {
			new FDBSQLQuery().selectAppend("Name");
			String text = new String(Files.readAllBytes(log.toPath()));
			assertTrue(text.startsWith("mixed case : Name"));
			assertTrue(text.contains("at fensarix.database.FDBSQLQuery.selectAppend"));
		} finally {
			System.clearProperty("logMixed");
			log.delete();
		}
	}
}
