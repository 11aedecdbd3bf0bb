/*
 * Walks the example component through the middleware's life as a client sees it and prints each
 * result. It installs the middleware, packs EchoComponent into a jar and starts the middleware
 * through a proxy. It then registers listeners, loads the jar, fetches the Echo interface and
 * calls its binder, and lists the components. Finally it releases, unloads and stops in reverse
 * order. Listener event codes are turned into names through the three arrays, and a latch holds
 * the main thread until the Echo interface is registered.
 */
package nus.dtn.middleware.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nus.dtn.middleware.api.ComponentEvent;
import nus.dtn.middleware.api.ComponentListener;
import nus.dtn.middleware.api.DtnComponent;
import nus.dtn.middleware.api.DtnInterface;
import nus.dtn.middleware.api.DtnMiddlewareProxy;
import nus.dtn.middleware.api.InterfaceEvent;
import nus.dtn.middleware.api.InterfaceListener;
import nus.dtn.middleware.api.MiddlewareEvent;
import nus.dtn.middleware.api.MiddlewareListener;
import nus.dtn.middleware.example.echo.Echo;
import nus.dtn.middleware.example.echo.EchoComponent;
import nus.dtn.middleware.stub.MiddlewareService;
import nus.dtn.middleware.stub.RobolectricDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app that runs the example component on the middleware, printing what each step gives. Run it
 * with: mvn -q test -Dtest=MiddlewareExample
 */
@RunWith(RobolectricTestRunner.class)
public class MiddlewareExample {

	/**
	 * Each array is indexed by an event's type code, so a name's position must match its constant;
	 * for example COMPONENT_STARTED is 4 and COMPONENT_EVENTS[4] is "STARTED". Slot 0 fills the
	 * place below the first code.
	 */
	private static final String[] MIDDLEWARE_EVENTS = { "", "STARTED", "STOPPING", "FAILED" };
	private static final String[] COMPONENT_EVENTS = { "", "LOADED", "UNLOADED", "STARTING",
			"STARTED", "STOPPING", "STOPPED", "UPDATED" };
	private static final String[] INTERFACE_EVENTS = { "", "REGISTERED", "UNREGISTERING", "MODIFIED" };

	/**
	 * Counted down by the interface listener on a REGISTERED event; the main thread waits on it
	 * before getInterface, since the component may register its interface after loadComponent has
	 * returned.
	 */
	private final CountDownLatch echoRegistered = new CountDownLatch(1);

	@Test
	public void run() throws Exception {
		// The host's part: the middleware app installed on the device, and the component's jar
		MiddlewareService middleware = RobolectricDevice.installMiddleware();
		String jar = RobolectricDevice.packComponent(EchoComponent.class);

		DtnMiddlewareProxy proxy = new DtnMiddlewareProxy(RuntimeEnvironment.getApplication());
		proxy.addMiddlewareListener(new MiddlewareListener() {
			public void onMiddlewareEvent(MiddlewareEvent event) {
				System.out.println("  middleware event: " + MIDDLEWARE_EVENTS[event.getEventType()]);
			}
		});
		System.out.println("start()");
		proxy.start(new MiddlewareListener() {
			public void onMiddlewareEvent(MiddlewareEvent event) {
				System.out.println("  start listener: " + MIDDLEWARE_EVENTS[event.getEventType()]);
			}
		});
		// Runs the tasks queued on Robolectric's main looper, so that work start() posted there is
		// done before the next steps.
		shadowOf(Looper.getMainLooper()).idle();

		proxy.addComponentListener(new ComponentListener() {
			public void onComponentEvent(ComponentEvent event) {
				System.out.println("  component event: " + COMPONENT_EVENTS[event.getEventType()]
						+ " " + event.getComponentName());
			}
		});
		proxy.addInterfaceListener(new InterfaceListener() {
			public void onInterfaceEvent(InterfaceEvent event) {
				System.out.println("  interface event: " + INTERFACE_EVENTS[event.getEventType()]
						+ " " + event.getInterfaceName() + " of " + event.getComponentName());
				if (event.getEventType() == InterfaceEvent.INTERFACE_REGISTERED)
					echoRegistered.countDown();
			}
		});

		System.out.println("loadComponent(" + jar + ")");
		String cookie = proxy.loadComponent(jar, new Binder());
		System.out.println("  cookie: " + cookie);
		// Waits at most 20 seconds; on a timeout the run simply goes on to getInterface.
		echoRegistered.await(20, TimeUnit.SECONDS);

		// A null filter places no condition on which Echo provider is picked; a fresh Binder is
		// passed as the yourBinder argument.
		DtnInterface echo = proxy.getInterface(Echo.class.getName(), null, new Binder());
		System.out.println("getInterface(" + Echo.class.getName() + "): cookie "
				+ echo.getCookie() + " from " + echo.getComponentName());
		System.out.println("call(\"hello DTN\"): " + call(echo.getBinder(), "hello DTN"));
		for (DtnComponent component : proxy.getComponents())
			System.out.println("getComponents(): " + component.getJarLocation() + " provides "
					+ component.getInterfaceList());

		// Resources are given back in reverse order of acquisition: the interface's cookie, then
		// the component's cookie, then the middleware, and last the hosting service is destroyed.
		System.out.println("ungetInterface(" + echo.getCookie() + ")");
		proxy.ungetInterface(echo.getCookie());
		System.out.println("unloadComponent(" + cookie + ")");
		proxy.unloadComponent(cookie);
		System.out.println("stop()");
		proxy.stop();
		middleware.onDestroy();
	}

	// Sends the message to the binder, and returns its answer
	private static String call(IBinder binder, String message) throws Exception {
		// The message goes out as the only string in data and the answer is read as the first
		// string of reply, matching EchoBinder.onTransact, which does not look at the code. Both
		// parcels come from the pool and go back to it in finally, even when transact throws.
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeString(message);
			binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
			return reply.readString();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}
}
