/*
 * Checks ComponentConfiguration as a typed view over a Hashtable the test also holds, so a value
 * put straight into the table is read back through the getters. One test covers parsing, defaults
 * and removal. The other covers a number that fails to parse, an unknown boolean and null input.
 */
package nus.dtn.middleware.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

public class ComponentConfigurationTest {

	private final Hashtable<String, Object> dictionary = new Hashtable<String, Object>();
	/**
	 * Both fields are new for each test, because JUnit makes a new instance for every test method.
	 */
	private final ComponentConfiguration configuration = new ComponentConfiguration(dictionary);

	@Test
	public void typedValuesAndTheirDefaults() {
		configuration.addProperty("port", "4556");
		configuration.addProperty("ratio", "1e3");
		configuration.addProperty("enabled", "TRUE");
		// This value goes into the table as an Integer, without addProperty. getStringValue still
		// gives "7", which shows the configuration reads the shared table.
		dictionary.put("name", Integer.valueOf(7));

		assertEquals(Integer.valueOf(4556), configuration.getIntegerValue("port"));
		assertEquals(Double.valueOf(1000.0), configuration.getDoubleValue("ratio"));
		assertTrue(configuration.getBooleanValue("enabled"));
		assertEquals("7", configuration.getStringValue("name"));
		// There are four keys: port, ratio, enabled and name.
		assertEquals(4, configuration.numOfProperties());

		assertEquals(Integer.valueOf(9), configuration.getIntegerValue("absent", 9));
		assertEquals(Double.valueOf(0.5), configuration.getDoubleValue("absent", 0.5));
		assertFalse(configuration.getBooleanValue("absent", false));
		assertEquals("none", configuration.getStringValue("absent", "none"));
		// With no default given, an absent key gives null and does not throw.
		assertNull(configuration.getIntegerValue("absent"));

		configuration.removeProperty("port");
		assertFalse(configuration.propertyExists("port"));
	}

	@Test
	public void errorPathsStatedByTheComments() {
		configuration.addProperty("count", "12.5");
		configuration.addProperty("answer", "yes");

		// "12.5" parses as a double but not as an integer, so the integer getter throws even
		// though a default is given.
		assertThrows(NumberFormatException.class, () -> configuration.getIntegerValue("count", 3));
		assertThrows(NumberFormatException.class, () -> configuration.getDoubleValue("answer", 3.0));
		// "yes" reads as false, not as the default true, while "TRUE" above reads as true.
		assertFalse(configuration.getBooleanValue("answer", true));
		assertThrows(NullPointerException.class, () -> configuration.getStringValue(null));
		assertThrows(NullPointerException.class, () -> configuration.addProperty("key", null));
		assertThrows(NullPointerException.class, () -> new ComponentConfiguration(null));
	}
}
