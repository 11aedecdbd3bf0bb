package nus.dtn.middleware.api;

import static org.robolectric.Shadows.shadowOf;

import android.os.Binder;
import android.os.Looper;

import nus.dtn.middleware.components.Greeter;
import nus.dtn.middleware.stub.MiddlewareService;
import nus.dtn.middleware.stub.RobolectricDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's DtnMiddlewareProxy on the Robolectric application, and the stand-in middleware that it
 * binds to once a test starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MiddlewareTestBase {

	protected static final String GREETER = Greeter.class.getName();
	protected static final String REGISTERED = "interface " + InterfaceEvent.INTERFACE_REGISTERED + " " + GREETER;

	protected final EventRecorder events = new EventRecorder();
	protected DtnMiddlewareProxy proxy;
	protected MiddlewareService middleware;

	@Before
	public void makeProxy() {
		// Each test gets a new proxy, so no listeners or bindings carry over between tests.
		proxy = new DtnMiddlewareProxy(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopMiddleware() throws Exception {
		// This also runs for tests that never started the proxy, such as
		// updateComponentIsNotImplemented.
		proxy.stop();
		// middleware stays null when start() was never called.
		if (middleware != null)
			middleware.onDestroy();
	}

	/** Installs the middleware, starts the proxy on it, and listens to components and interfaces. */
	protected void start() throws Exception {
		middleware = RobolectricDevice.installMiddleware();
		proxy.start(events);
		// Delivers the posted service connection, so the listeners below are added to a bound
		// proxy.
		shadowOf(Looper.getMainLooper()).idle();
		proxy.addComponentListener(events);
		proxy.addInterfaceListener(events);
	}

	/** Loads the component and waits until its instance provides its Greeter. */
	protected String load(Class<?> activator) throws Exception {
		String cookie = proxy.loadComponent(RobolectricDevice.packComponent(activator), new Binder());
		// The cookie can come back before the component registers its Greeter; awaiting this event
		// makes its interface findable.
		events.await(REGISTERED + " " + activator.getName());
		return cookie;
	}

	protected static String greet(DtnInterface greeter, String name) throws Exception {
		return Greeter.call(greeter.getBinder(), name);
	}
}
