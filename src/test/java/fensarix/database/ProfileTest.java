/*
 * Tests FDBDataManager.getInstanceUsingProfile against a settings file written to a temporary path
 * before each test and named through the XMLUtilities.settings property, which is cleared and the
 * file deleted afterwards. Three profiles cover a full pooled H2 setup, a factory named by class,
 * and flags written in words the boolean reading does not take as true, plus an unknown profile.
 */
package fensarix.database;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ProfileTest
{
	private File m_settings;

	@Before
	public void writeSettings() throws Exception
	{
		String h2 = "<driver>org.h2.Driver</driver><url>" + FDBDataManagerTest.people("profile")
			+ "</url><username>sa</username><password></password>";
		m_settings = File.createTempFile("settings", ".xml");
		FileWriter writer = new FileWriter(m_settings);
		// TRUE and " true " both count as true because the text is trimmed and compared ignoring
		// case; yes counts as false.
		writer.write("<settings>"
			+ "<main>" + h2 + "<showDebugInfo>TRUE</showDebugInfo><poolSize>2</poolSize><usePooling> true </usePooling></main>"
			+ "<custom><connectionFactory>fensarix.database.FDBDataManagerTest$CountingFactory</connectionFactory><usePooling>true</usePooling></custom>"
			+ "<unpooled>" + h2 + "<showDebugInfo>yes</showDebugInfo><usePooling>yes</usePooling></unpooled>"
			+ "</settings>");
		writer.close();
		System.setProperty("XMLUtilities.settings", m_settings.getPath());
	}

	@After
	public void removeSettings()
	{
		System.clearProperty("XMLUtilities.settings");
		m_settings.delete();
	}

	@Test
	public void runsQueriesWithTheProfilesSettings() throws Exception
	{
		FDBDataManager manager = FDBDataManager.getInstanceUsingProfile("main");
		assertTrue(manager.isDebugging());
		assertEquals("bob", manager.executeOneRowQuery(FDBDataManagerTest.named("bob")).getString("name"));
		// poolSize 2 gives a pool of two connections.
		assertEquals(2, ConnectionPoolManager.getPool(manager.getDBURL(), "sa").getConnectionsInPool());
	}

	@Test
	public void profileRules() throws Exception
	{
		FDBDataManager custom = FDBDataManager.getInstanceUsingProfile("custom");
		// The factory is built from the class named in the profile, written with $ for the nested
		// class.
		FDBDataManagerTest.CountingFactory factory = (FDBDataManagerTest.CountingFactory) custom.getConnectionFactory();
		assertEquals("bob", custom.executeOneRowQuery(FDBDataManagerTest.named("bob")).getString("name"));
		assertEquals(1, factory.m_given);
		FDBDataManager given = new FDBDataManager("org.h2.Driver", "jdbc:h2:mem:given", "sa", "", false, true, factory);
		// A manager given a factory records that factory's class name in its settings.
		assertSame(factory.getClass(), Class.forName(given.m_settings.getFactoryClass()));

		FDBDataManager unpooled = FDBDataManager.getInstanceUsingProfile("unpooled");
		assertFalse(unpooled.isPooling());
		assertFalse(unpooled.isDebugging());

		try {
			FDBDataManager.getInstanceUsingProfile("nothere");
			fail();
		} catch (IllegalArgumentException ex) {
			// An unknown profile fails with this exact message.
			assertEquals("Profile : nothere not found.", ex.getMessage());
		}
	}
}
