/*
 * Tests the component activators through a started middleware. A single-instance component
 * restarts when its configuration changes, and a factory component runs one instance per factory
 * configuration made through Config Admin. A component's context can hold another component's
 * interface and gives it up when the component stops. The tests wait on interface-event strings
 * built like UNREGISTERING and followed by component and config name, before asking the proxy for
 * interfaces.
 */
package nus.dtn.middleware.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Binder;

import java.util.Arrays;
import java.util.Hashtable;

import nus.dtn.middleware.components.GreeterClient;
import nus.dtn.middleware.components.MultipleGreeter;
import nus.dtn.middleware.components.SingleGreeter;
import nus.dtn.middleware.stub.RobolectricDevice;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class ComponentActivatorTest extends MiddlewareTestBase {

	private static final String MULTIPLE = MultipleGreeter.class.getName();
	/**
	 * Prefix of an unregistering event for the Greeter interface; the tests append the component
	 * name and the config name.
	 */
	private static final String UNREGISTERING = "interface " + InterfaceEvent.INTERFACE_UNREGISTERING + " " + GREETER;

	@Test
	public void singleInstanceRestartsWithEachConfiguration() throws Exception {
		start();
		String single = SingleGreeter.class.getName();
		load(SingleGreeter.class);
		assertEquals("unconfigured Ann", greet(proxy.getInterface(GREETER, null, new Binder()), "Ann"));

		configurationAdmin().getConfiguration(single, null).update(greeting("hi"));
		// Config Admin starts the instance on its own thread, so the load's last component events
		// may still come before these
		events.await(UNREGISTERING + " " + single + " null");
		// Before the update the instance ran with a null config name; afterwards the config name
		// is the component's own name, which is the pid passed to getConfiguration.
		events.await(REGISTERED + " " + single + " " + single);
		assertEquals("hi Ann", greet(proxy.getInterface(GREETER, null, new Binder()), "Ann"));

		// The component's class name is passed as its cookie.
		proxy.unloadComponent(single);
		assertTrue(proxy.getInterfaces(GREETER, null, new Binder()).isEmpty());
	}

	@Test
	public void multipleInstancesRunOnePerFactoryConfiguration() throws Exception {
		start();
		proxy.loadComponent(RobolectricDevice.packComponent(MultipleGreeter.class), new Binder());
		Configuration first = configuration("hi");
		Configuration second = configuration("hey");
		assertEquals("hi Bob", greetInstance(first));
		assertEquals("hey Bob", greetInstance(second));

		first.update(greeting("yo"));
		// Unlike await, next takes events strictly in order, so an update must give one unregister
		// and then one register for that pid, with no event from the second instance in between.
		assertEquals(UNREGISTERING + " " + MULTIPLE + " " + first.getPid(), events.next());
		assertEquals(REGISTERED + " " + MULTIPLE + " " + first.getPid(), events.next());
		assertEquals("yo Bob", greetInstance(first));
		assertEquals("hey Bob", greetInstance(second));

		String secondPid = second.getPid();
		second.delete();
		assertEquals(UNREGISTERING + " " + MULTIPLE + " " + secondPid, events.next());
		// After the second configuration is deleted, only the first instance's Greeter is left.
		assertEquals(1, proxy.getInterfaces(GREETER, null, new Binder()).size());
		assertEquals("yo Bob", greetInstance(first));
		// No further event may be pending, so deleting a configuration must not re-register
		// anything.
		assertEquals(Arrays.asList(), events.rest());
	}

	@Test
	public void contextGetsAnotherComponentsInterfaceAndReleasesItOnStop() throws Exception {
		start();
		load(SingleGreeter.class);
		load(GreeterClient.class);
		// The client's Greeter answers with "unconfigured client" and the cookie of the interface
		// its context obtained; the role filter picks it over SingleGreeter's Greeter.
		String[] heard = greet(proxy.getInterface(GREETER, "(role=client)", new Binder()), "").split(" ");
		assertEquals("unconfigured client", heard[0] + " " + heard[1]);

		proxy.unloadComponent(GreeterClient.class.getName());
		// The client's context released that cookie when the component stopped, so ungetting it
		// again through the proxy fails with MiddlewareException.
		assertThrows(MiddlewareException.class, () -> proxy.ungetInterface(heard[2]));
	}

	private ConfigurationAdmin configurationAdmin() {
		BundleContext context = middleware.getBundleContext();
		return (ConfigurationAdmin) context.getService(context
				.getServiceReference(ConfigurationAdmin.class.getName()));
	}

	// A new factory configuration of MultipleGreeter, once its instance provides its Greeter
	private Configuration configuration(String greeting) throws Exception {
		// Config Admin gives each factory configuration a fresh pid; waiting for the REGISTERED
		// event with that pid makes sure its instance is up before the test uses it.
		Configuration configuration = configurationAdmin().createFactoryConfiguration(
				MULTIPLE, null);
		configuration.update(greeting(greeting));
		events.await(REGISTERED + " " + MULTIPLE + " " + configuration.getPid());
		return configuration;
	}

	private String greetInstance(Configuration configuration) throws Exception {
		return greet(proxy.getInterface(GREETER, "(service.pid=" + configuration.getPid() + ")",
				new Binder()), "Bob");
	}

	/**
	 * Properties for an update; the value under greeting replaces unconfigured at the start of the
	 * answer, as in "hi Ann".
	 */
	private static Hashtable<String, Object> greeting(String greeting) {
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put("greeting", greeting);
		return properties;
	}
}
