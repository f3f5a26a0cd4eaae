package fensarix.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Runs a query through a manager made from the "example" profile of settings.xml.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		// The in-memory database lives while this connection is open.
		Connection conn = DriverManager.getConnection("jdbc:h2:mem:example", "sa", "");
		Statement stmt = conn.createStatement();
		stmt.execute("create table people (name varchar(20), city varchar(20))");
		stmt.execute("insert into people values ('ann', 'leiden'), ('bob', 'delft'), ('cas', 'leiden')");

		// The example profile must name this in-memory database, or the table people will not be
		// found.
		FDBDataManager manager = FDBDataManager.getInstanceUsingProfile("example");
		FDBSQLQuery query = new FDBSQLQuery("name, city", "people", "", "name");
		// The value is bound to a marker, not written into the SQL text.
		query.whereBind("city", "=", "leiden");
		FDBRowSet rows = manager.executeQuery(query);
		while (rows.next()) {
			System.out.println(rows.getFields().getString("name") + " lives in " + rows.getFields().getString("city"));
		}
		rows.close();
		conn.close();
	}
}
