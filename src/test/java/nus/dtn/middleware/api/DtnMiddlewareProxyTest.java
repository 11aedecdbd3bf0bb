/*
 * Drives DtnMiddlewareProxy against the middleware service installed by
 * MiddlewareTestBase.start(), checking each proxy call and the events its listeners hear. Tests
 * load SingleGreeter packed as a jar, whose cookie is its class name. They wait on the
 * EventRecorder for its Greeter to be registered before asking for interfaces. Binder calls reach
 * the greeter through Greeter.call, and SingleGreeter has no configuration, so it greets with
 * "unconfigured". The crash test calls the service connection callbacks by hand to show that the
 * proxy reports the failure and listens again after rebinding.
 */
package nus.dtn.middleware.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import nus.dtn.middleware.components.SingleGreeter;
import nus.dtn.middleware.stub.MiddlewareService;
import nus.dtn.middleware.stub.RemoteBinder;
import nus.dtn.middleware.stub.RobolectricDevice;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DtnMiddlewareProxyTest extends MiddlewareTestBase {

	private static final String COMPONENT = SingleGreeter.class.getName();

	@Test
	public void startsAndStopsTheMiddleware() throws Exception {
		// Nothing is bound before start, so calls fail, and start fails too because no service has
		// been installed yet.
		assertThrows(MiddlewareException.class, () -> proxy.getComponents());
		assertEquals("Unable to bind to middleware service",
				assertThrows(MiddlewareException.class, () -> proxy.start(events)).getMessage());

		proxy.addMiddlewareListener(events);
		start();
		// The recorder is both added as a middleware listener and passed to start, and two
		// MIDDLEWARE_STARTED events are expected.
		assertEquals(Arrays.asList("middleware " + MiddlewareEvent.MIDDLEWARE_STARTED,
				"middleware " + MiddlewareEvent.MIDDLEWARE_STARTED), events.rest());
		load(SingleGreeter.class);
		// After stop, MIDDLEWARE_STOPPING is the only middleware event heard, and calls fail again
		// as they did before start.
		proxy.stop();
		assertEquals(Arrays.asList("middleware " + MiddlewareEvent.MIDDLEWARE_STOPPING), heard("middleware"));
		assertThrows(MiddlewareException.class, () -> proxy.getComponents());

		// The listener added earlier outlasts the stop, so two MIDDLEWARE_STARTED events are
		// expected again. The component loaded before the stop is no longer listed.
		proxy.start(events);
		// The service connection is delivered on the main looper, so the looper is idled before
		// any call that needs the binder.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(proxy.getComponents().isEmpty());
		assertEquals(Arrays.asList("middleware " + MiddlewareEvent.MIDDLEWARE_STARTED,
				"middleware " + MiddlewareEvent.MIDDLEWARE_STARTED), events.rest());
	}

	@Test
	public void loadsAndUnloadsAComponent() throws Exception {
		start();
		assertEquals(COMPONENT, load(SingleGreeter.class));
		proxy.unloadComponent(COMPONENT);
		assertTrue(proxy.getComponents().isEmpty());
		MiddlewareException refused = assertThrows(MiddlewareException.class,
				() -> proxy.unloadComponent(COMPONENT));
		// A refused call becomes a MiddlewareException whose message begins with the status code 1
		// and then the middleware's message.
		assertTrue(refused.getMessage(), refused.getMessage().startsWith("1: Unable to unload"));
	}

	@Test
	public void listsTheComponents() throws Exception {
		start();
		String jar = RobolectricDevice.packComponent(SingleGreeter.class);
		// The component is loaded directly, not through load(), so the jar path is kept for
		// comparison with getJarLocation.
		proxy.loadComponent(jar, new Binder());
		// The test waits for the Greeter's registration so the component's interface list already
		// holds it.
		events.await(REGISTERED);
		List<DtnComponent> components = proxy.getComponents();
		assertEquals(1, components.size());
		assertEquals(jar, components.get(0).getJarLocation());
		assertEquals(Arrays.asList(GREETER), components.get(0).getInterfaceList());
	}

	@Test
	public void givesAComponentsProvidedInterfaces() throws Exception {
		start();
		load(SingleGreeter.class);
		List<DtnInterface> provided = proxy.getProvidedInterfaces(COMPONENT, new Binder());
		assertEquals(1, provided.size());
		assertEquals(GREETER, provided.get(0).getInterfaceName());
		assertEquals(COMPONENT, provided.get(0).getComponentName());
		// With no configuration, GreeterBinder puts "unconfigured" before the name.
		assertEquals("unconfigured Ann", greet(proxy.getProvidedInterface(COMPONENT, GREETER, new Binder()), "Ann"));
		// A name the component does not provide is refused.
		assertThrows(MiddlewareException.class, () -> proxy.getProvidedInterface(COMPONENT, "Other", new Binder()));
	}

	@Test
	public void findsInterfacesByNameAndFilter() throws Exception {
		start();
		load(SingleGreeter.class);
		// SingleGreeter registers with role=provider, so this filter matches and role=client does
		// not.
		DtnInterface greeter = proxy.getInterface(GREETER, "(role=provider)", new Binder());
		assertEquals("unconfigured Bob", greet(greeter, "Bob"));
		// getInterface refuses a filter that matches nothing, while getInterfaces gives an empty
		// list for it. A filter that does not parse is refused.
		assertThrows(MiddlewareException.class, () -> proxy.getInterface(GREETER, "(role=client)", new Binder()));
		assertThrows(MiddlewareException.class, () -> proxy.getInterfaces(GREETER, "(role=", new Binder()));
		// A null filter matches every Greeter, which here is only the one.
		assertEquals(1, proxy.getInterfaces(GREETER, null, new Binder()).size());
		assertTrue(proxy.getInterfaces(GREETER, "(role=client)", new Binder()).isEmpty());

		// A cookie can be ungot only once, and the second try is refused.
		proxy.ungetInterface(greeter.getCookie());
		MiddlewareException refused = assertThrows(MiddlewareException.class,
				() -> proxy.ungetInterface(greeter.getCookie()));
		assertTrue(refused.getMessage(), refused.getMessage().startsWith("1: Unable to unget interface"));
	}

	@Test
	public void deliversComponentEventsUntilTheListenerIsRemoved() throws Exception {
		start();
		String jar = RobolectricDevice.packComponent(SingleGreeter.class);
		// heard() takes what has arrived without waiting, so all six component events, in
		// lifecycle order, must be in by the time unloadComponent returns.
		proxy.loadComponent(jar, new Binder());
		proxy.unloadComponent(COMPONENT);
		assertEquals(Arrays.asList(componentEvent(ComponentEvent.COMPONENT_LOADED),
				componentEvent(ComponentEvent.COMPONENT_STARTING),
				componentEvent(ComponentEvent.COMPONENT_STARTED),
				componentEvent(ComponentEvent.COMPONENT_STOPPING),
				componentEvent(ComponentEvent.COMPONENT_STOPPED),
				componentEvent(ComponentEvent.COMPONENT_UNLOADED)), heard("component"));

		// Once the listener is removed, loading again must add no component events.
		proxy.removeComponentListener(events);
		proxy.loadComponent(jar, new Binder());
		assertEquals(Arrays.asList(), heard("component"));
	}

	@Test
	public void deliversInterfaceEventsUntilTheListenerIsRemoved() throws Exception {
		start();
		proxy.loadComponent(RobolectricDevice.packComponent(SingleGreeter.class), new Binder());
		// The line ends with the config name, which is null because SingleGreeter registers
		// without a configuration.
		assertEquals(REGISTERED + " " + COMPONENT + " null", events.await("interface"));

		proxy.removeInterfaceListener(events);
		// Unloading unregisters the greeter, yet no interface event reaches the removed listener.
		proxy.unloadComponent(COMPONENT);
		assertEquals(Arrays.asList(), heard("interface"));
	}

	@Test
	public void tellsOfACrashAndRegistersTheListenersAgain() throws Exception {
		proxy.addMiddlewareListener(events);
		start();
		Application application = RuntimeEnvironment.getApplication();
		// The proxy's own connection is taken from Robolectric's record of bound services, so the
		// test can call its callbacks as Android would on a crash and on a rebind.
		ServiceConnection connection = shadowOf(application).getBoundServiceConnections().get(0);
		ComponentName name = new ComponentName(application, MiddlewareService.class);

		// The service is destroyed first, then the disconnect is reported, after which the proxy
		// sends MIDDLEWARE_FAILED and refuses calls.
		middleware.onDestroy();
		connection.onServiceDisconnected(name);
		events.await("middleware " + MiddlewareEvent.MIDDLEWARE_FAILED);
		assertThrows(MiddlewareException.class, () -> proxy.getComponents());

		// A new service is installed and its binder, wrapped in RemoteBinder, is given to the same
		// connection. The component and interface events that follow show that the proxy
		// registered its listeners with the new service.
		middleware = RobolectricDevice.installMiddleware();
		connection.onServiceConnected(name, new RemoteBinder(middleware.onBind(null)));
		events.await("middleware " + MiddlewareEvent.MIDDLEWARE_STARTED);
		proxy.loadComponent(RobolectricDevice.packComponent(SingleGreeter.class), new Binder());
		events.await(componentEvent(ComponentEvent.COMPONENT_LOADED));
		events.await(REGISTERED);
	}

	@Test
	public void updateComponentIsNotImplemented() {
		// The call is refused with a fixed message even when its argument is null.
		MiddlewareException refused = assertThrows(MiddlewareException.class,
				() -> proxy.updateComponent(null));
		assertEquals("Sorry, updateComponent() has not been implemented yet", refused.getMessage());
	}

	private static String componentEvent(int type) {
		// This matches EventRecorder's component lines: kind, type, then component name.
		return "component " + type + " " + COMPONENT;
	}

	// The events of that kind heard and not yet awaited
	private List<String> heard(String kind) {
		List<String> rest = events.rest();
		// Events of other kinds are dropped from the drained list, so a later await cannot find
		// them.
		rest.removeIf(event -> !event.startsWith(kind));
		return rest;
	}
}
