package nus.dtn.middleware.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class provides access to the DtnMiddleware.
 * <p>
 * The <code>DtnMiddlewareProxy</code> must be instantiated with your
 * applications <code>context</code>. For example:
 * 
 * <pre>
 * {
 * 	&#064;code
 * 	public class MyDtnMiddlewareActivity extends Activity {
 * 
 * 		private DtnMiddlewareProxy dtnMiddlewareProxy;
 * 
 * 		public void onCreate(Bundle savedInstanceState) {
 * 			super.onCreate(savedInstanceState);
 * 			setContentView(R.layout.main);
 * 
 * 			// Create the proxy instance
 * 			dtnMiddlewareProxy = new DtnMiddlewareProxy(this);
 * 		}
 * 	}
 * </pre>
 * 
 * </p>
 * 
 * <p>
 * The following code block illustrates an example of a typical sequence of
 * API calls using this <code>DtnMiddlewareProxy</code> class:
 * 
 * <pre>
 * {
 * 	&#064;code
 * 	// Create a MiddlewareListener and register it
 * 	private MiddlewareListener md;
 * 	md = new MiddlewareListener() {
 * 		public void onMiddlewareEvent(MiddlewareEvent event) {
 * 			// Test for the right event and cookie
 * 		}
 * 	}
 * 
 * 	// Load component/s using loadComponent()
 * 
 * 	// Register any ComponentListener s and InterfaceListener s
 * 
 * 	// Get the interfaces using one of the getInterface() methods
 * 	// Unget any interfaces that have been obtained before finally
 * 
 * 	// Unload the loaded components before finally:
 * 	dtnMiddlewareProxy.unloadComponent(cookie);
 * 
 * 	// Finally stop
 * 	dtnMiddlewareProxy.stop();
 * </pre>
 * 
 * </p>
 * 
 * <p>
 * Lastly, when you do call <code>stop()</code>, a lot of cleaning up and
 * ungetting/deregistering needs to be done. It might be more convenient to do
 * this in the <code>onDestroy()</code> method of your <code>Activity</code>.
 * However be aware that this is not guaranteed to be called in all situations.
 * 
 * <pre>
 * {
 * 	&#064;code
 * 	protected void onDestroy() {
 *                    // Unget interfaces
 *                    for(DtnInterface ifx : ProvidedInterfaceList)
 *                              dtnMiddlewareProxy.ungetInterface(ifx.getCookie());
 *                    // Unload component/s
 *                    dtnMiddlewareProxy.unloadComponent(alienCookie);
 *                    // Deregister listeners
 *                    dtnMiddlewareProxy.removeComponentListener(cl);
 *                    dtnMiddlewareProxy.removeInterfaceListener(il);
 * 
 *                    // Finally stop
 * 		dtnMiddlewareProxy.stop();
 * 	}
 * 
 * </pre>
 * 
 * </p>
 * 
 */
public class DtnMiddlewareProxy implements DtnMiddlewareInterface {

	private Context applicationContext;

	private DtnMiddlewareAidlInterface middlewareInterface;

	// True when the client is the middleware hosting process itself
	private boolean isMiddlewareProcess;
	
	// Lists for the start/middleware listeners
	private List<MiddlewareListener> startListenerList;
	private List<MiddlewareListener> middlewareListenerList;

	// Maps for deregistration purpose
	private Map<ComponentListener, ComponentAidlListener> componentListenerMap;
	private Map<InterfaceListener, InterfaceAidlListener> interfaceListenerMap;

	// Lists of obtained interface and loaded component cookies, for cleanup
	private List<String> interfaceList;
	private List<String> componentList;

	// Record of middleware state
	private int state;

	private static final int STARTING = 1;
	private static final int STARTED = 2;
	private static final int CRASHED = 3;
	private static final int STOPPED = 4;

	private MiddlewareConnection connection;

	/**
	 * This creates a new instance of <code>DtnMiddlewareProxy</code> The context
	 * reference must not be <code>null</code>
	 * 
	 * @param context
	 *            The context of the calling application
	 * 
	 * @throws NullPointerException
	 *             if the context reference is <code>null</code>
	 */
	public DtnMiddlewareProxy(Context context) {
		// The context is needed later for bindService and unbindService, so it is rejected here
		// instead of failing inside start().
		if (context == null)
			throw new NullPointerException("Context cannot be null");
		initDataStructures();
		state = STOPPED;
		middlewareInterface = null;
		applicationContext = context;
		isMiddlewareProcess = false;
	}

	/**
	 * This creates a new instance of <code>DtnMiddlewareProxy</code> The
	 * middlewareInterface reference must not be <code>null</code>
	 * 
	 * @param middlewareInterface
	 *            The middleware interface implementation of the middleware hosting process
	 * 
	 * @throws NullPointerException
	 *             if the middlewareInterface reference is <code>null</code>
	 */
	public DtnMiddlewareProxy(DtnMiddlewareAidlInterface middlewareInterface) {
		if (middlewareInterface == null) 
			throw new NullPointerException("Middleware interface implementation cannot be null");
		initDataStructures();
		// The hosting process is usable at once: start() is not needed, and calls work right after
		// construction.
		state = STARTED;
		this.middlewareInterface = middlewareInterface;
		applicationContext = null;
		isMiddlewareProcess = true; // Client is the middleware hosting process
	}
	
	// Initialise data structures
	private void initDataStructures() {
		startListenerList = new LinkedList<MiddlewareListener>();
		middlewareListenerList = new LinkedList<MiddlewareListener>();
		componentListenerMap = new HashMap<ComponentListener, ComponentAidlListener>();
		interfaceListenerMap = new HashMap<InterfaceListener, InterfaceAidlListener>();
		interfaceList = new LinkedList<String>();
		componentList = new LinkedList<String>();
	}

	/**
	 * Starts the DtnMiddleware. If this proxy is not running inside the
	 * middleware hosting process, it binds to the middleware service and the
	 * <code>MiddlewareListener</code> is notified once the service has
	 * connected (with a started event) or failed to connect (with a crashed
	 * event). If the middleware is already started, the listener is notified
	 * immediately with a started event.
	 * 
	 * <p>
	 * If the middleware is still starting or has crashed, the listener is
	 * queued and notified once the service connects.
	 * </p>
	 * 
	 * @param middlewareListener
	 *            The MiddlewareListener which is to be registered
	 * @throws MiddlewareException
	 *             if a problem occurs starting the middleware
	 * @throws NullPointerException
	 *             if the middlewareListener is <code>null</code>
	 */
	public synchronized void start(MiddlewareListener middlewareListener)
			throws MiddlewareException {
		if (middlewareListener == null)
			throw new NullPointerException("Listener cannot be null");
		// If the middleware is still in the 'starting' state, then
		// don't do anything except wait for the connection
		if (state == STARTING || state == CRASHED) {
			startListenerList.add(middlewareListener);
			return;
		} 
		// Already started, notify the listener right away
		if (state == STARTED) {
			MiddlewareEvent event = new MiddlewareEvent(MiddlewareEvent.MIDDLEWARE_STARTED);
			middlewareListener.onMiddlewareEvent(event);
			return;
		}
		try {
			if (!isMiddlewareProcess) {
				// Bind to the middleware service, and set up relevant entities
				// i.e. state, startListenerList, the ServiceConnection etc
				Intent intent = new Intent();
				intent
						.setAction("nus.dtn.middleware.api.DTN_MIDDLEWARE_INTERFACE");
				// Android refuses to bind an intent with only an action, so the service that
				// answers it is named on the intent.
				ResolveInfo service = applicationContext.getPackageManager()
						.resolveService(intent, 0);
				if (service != null)
					intent.setClassName(service.serviceInfo.packageName,
							service.serviceInfo.name);
				connection = new MiddlewareConnection();
				// No service answers the action, or bindService returns false. The listener is
				// then not queued and the state stays STOPPED, so start() can be retried.
				if (service == null
						|| !applicationContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
					throw new MiddlewareException(
							"Unable to bind to middleware service");
				} else {
					startListenerList.add(middlewareListener);
					// The state changes only after a successful bind, so start() calls made before
					// the connection arrives join the queue instead of binding again.
					state = STARTING; // This signals that the middleware should
										// start soon
				}
			} else {
				// Set state to started since already running
				state = STARTED;
				// Create an event, and execute the listener
				MiddlewareEvent event = new MiddlewareEvent(MiddlewareEvent.MIDDLEWARE_STARTED);
				middlewareListener.onMiddlewareEvent(event);
			}
			return;
		} catch (MiddlewareException e) {
			throw e;
		} catch (SecurityException e) {
			// Case where the middleware is not installed or some related
			// problem
			throw new MiddlewareException(
					"Middleware Service not available, have you installed it?",
					e);
		} catch (Exception e) {
			// Also wraps exceptions thrown by the listener callback itself, for example from the
			// in-process branch.
			throw new MiddlewareException(
					"Unknown problem while starting middleware", e);
		}
	}

	/**
	 * Stops the DtnMiddleware. All registered <code>MiddlewareListener</code>s
	 * are notified with a stopped event. If the middleware is started, this
	 * method also un-registers all listeners from the DtnMiddleware, ungets
	 * any DtnInterfaces that have been retrieved and unloads any components
	 * that have been loaded through this proxy.
	 * <p>
	 * Subsequent calls to stop() from the same object have no effect. It is
	 * possible to re-start the DtnMiddleware by calling <code>start()</code>
	 * again.
	 * </p>
	 * 
	 * @throws MiddlewareException
	 *             if a problem occurs stopping the middleware
	 */
	public synchronized void stop() throws MiddlewareException {
		// A second stop() returns without notifying listeners again.
		if (state == STOPPED) 
			return;
		try {
			// Create an event, and execute all the MiddlewareListeners
			// registered
			MiddlewareEvent event = new MiddlewareEvent(MiddlewareEvent.MIDDLEWARE_STOPPING);
			// Stop events go only to persistent listeners. Listeners still waiting in
			// startListenerList are cleared below without ever being notified.
			for (MiddlewareListener listener : middlewareListenerList) {
				listener.onMiddlewareEvent(event);
			}
			// Remote cleanup is tried only with a live interface. In STARTING or CRASHED there is
			// nothing to call, and the service drops its own state.
			if (state == STARTED) {
				// The same ErrorCode is reused for every cleanup call, so each check reads the
				// result of the last call that completed.
				ErrorCode status = new ErrorCode();
				// Remove all the listeners registered
				Set<ComponentListener> componentListenerSet = componentListenerMap
						.keySet();
				for (ComponentListener componentListener : componentListenerSet) {
					ComponentAidlListener componentAidlListener = componentListenerMap
							.get(componentListener);
					// Each failure is logged and skipped so that one bad entry does not stop the
					// cleanup of the others.
					try {
						middlewareInterface.removeComponentListener(
								componentAidlListener, status);
					} catch (Exception e) {
						Log
								.e(
										"DtnMiddleware",
										"stop(): Unable to deregister a component listener",
										e);
						continue;
					}
					if (status.errorCode() != 0)
						;
				}
				Set<InterfaceListener> interfaceListenerSet = interfaceListenerMap
						.keySet();
				for (InterfaceListener interfaceListener : interfaceListenerSet) {
					InterfaceAidlListener interfaceAidlListener = interfaceListenerMap
							.get(interfaceListener);
					try {
						middlewareInterface.removeInterfaceListener(
								interfaceAidlListener, status);
					} catch (Exception e) {
						Log
								.e(
										"DtnMiddleware",
										"stop(): Unable to deregister an interface listener",
										e);
						continue;
					}
					if (status.errorCode() != 0)
						;
				}
				// Unget all the previously obtained interfaces
				for (String cookie : interfaceList) {
					try {
						middlewareInterface.ungetInterface(cookie, status);
					} catch (Exception e) {
						Log.e("DtnMiddleware",
								"stop(): Unable to unget an interface", e);
						continue;
					}
					if (status.errorCode() != 0)
						;
				}
				// Unload all the previously loaded components
				for (String cookie : componentList) {
					try {
						middlewareInterface.unloadComponent(cookie, status);
					} catch (Exception e) {
						Log.e("DtnMiddleware",
								"stop(): Unable to unload a component", e);
						continue;
					}
					if (status.errorCode() != 0)
						;
				}
			}
			// Unbind from the service
			if( !isMiddlewareProcess ) {
				applicationContext.unbindService(connection);
				connection = null;
				middlewareInterface = null;
			}
			// Clean up those data structures
			startListenerList.clear();
			componentList.clear();
			interfaceList.clear();
			interfaceListenerMap.clear();
			componentListenerMap.clear();
			// The state is set only after all cleanup succeeds. If unbindService throws, the state
			// stays unchanged and stop() can be called again.
			state = STOPPED;
			return;
		} catch (SecurityException e) {
			// Case where the middleware is not installed or some related
			// problem
			throw new MiddlewareException(
					"Middleware Service unavailable or uninstalled", e);
		} catch (Exception e) {
			throw new MiddlewareException(
					"Unknown problem while stopping middleware", e);
		}
	}

	/**
	 * Load a Component into the Dtn platform and return a cookie to refer to
	 * the loaded component. The cookie is needed to refer to this Component
	 * in any further method calls.
	 * <p>
	 * Note that calling <code>loadComponent()</code> fails if the middleware
	 * is in the starting, stopped or crashed state.
	 * </p>
	 * 
	 * @param jarLocation
	 *            The location of the Jar file
	 * @param yourBinder
	 *            A <code>android.os.Binder</code> object
	 * @return The cookie assigned to the loaded Component
	 * @throws MiddlewareException
	 *             if the middleware reports an error or if the middleware has
	 *             crashed
	 * @throws NullPointerException
	 *             if either jarLocation or yourBinder is <code>null</code>
	 */
	public synchronized String loadComponent(String jarLocation,
			IBinder yourBinder) throws MiddlewareException {
		if (jarLocation == null)
			throw new NullPointerException("Jar location cannot be null");
		if (yourBinder == null)
			throw new NullPointerException("Binder object cannot be null");
		// Every remote operation needs STARTED. These guards come before middlewareInterface is
		// used, since it is null in STOPPED and CRASHED.
		if (state == STARTING || state == STOPPED) 
			throw new MiddlewareException(
					"Middleware has not started yet, did you call start()?");
		if (state == CRASHED) 
			throw new MiddlewareException(
					"Middleware has crashed unexpectedly");
		ErrorCode status = new ErrorCode();
		String cookie;
		try {
			cookie = middlewareInterface.loadComponent(jarLocation,
					yourBinder, status);
		} catch (DeadObjectException e) {
			throw new MiddlewareException(
					"Middleware has crashed unexpectedly", e);
		} catch (RemoteException e) {
			// The message gives a likely cause of a binder transaction failure. The exception is
			// still passed as the cause.
			throw new MiddlewareException(
					"Perhaps size of args/return value > 1 MB max", e);
		} catch (Exception e) {
			throw new MiddlewareException(
					"Unknown problem while loading component", e);
		}
		// The service reports errors in two ways: through a thrown exception or through a nonzero
		// status code. Zero means success.
		if (status.errorCode() != 0) {
			throw new MiddlewareException(status.errorCode() + ": "
					+ status.errorString());
		}
		// The cookie is recorded only after success, so stop() unloads only components the service
		// acknowledged. A duplicate cookie returned twice is stored twice.
		componentList.add(cookie);
		return cookie;
	}

	/**
	 * Unload a Component present in the Dtn platform based on the cookie.
	 * <p>
	 * Note that calling <code>unloadComponent()</code> fails if the
	 * middleware is in the starting, stopped or crashed state.
	 * </p>
	 * 
	 * @param cookie
	 *            The cookie of the Component
	 * @throws MiddlewareException
	 *             if the middleware reports an error or if the middleware has
	 *             crashed
	 * @throws NullPointerException
	 *             if the cookie is <code>null</code>
	 */

	public synchronized void unloadComponent(String cookie)
			throws MiddlewareException {
		if (cookie == null)
			throw new NullPointerException("Cookie cannot be null");
		if (state == STARTING || state == STOPPED) 
			throw new MiddlewareException(
					"Middleware has not started yet, did you call start()?");
		if (state == CRASHED) 
			throw new MiddlewareException(
					"Middleware has crashed unexpectedly");
		ErrorCode status = new ErrorCode();
		try {
			middlewareInterface.unloadComponent(cookie, status);
		} catch (DeadObjectException e) {
			throw new MiddlewareException(
					"Middleware has crashed unexpectedly", e);
		} catch (RemoteException e) {
			throw new MiddlewareException(
					"Perhaps size of args/return value > 1 MB max", e);
		} catch (Exception e) {
			throw new MiddlewareException(
					"Unknown problem while unloading component", e);
		}

		if (status.errorCode() != 0)
			throw new MiddlewareException(status.errorCode() + ": "
					+ status.errorString());
		// If everything went fine, update componentList
		componentList.remove(cookie);
	}

	/**
	 * Updates a Component present in the Dtn platform based on the input
	 * stream. This method is currently not implemented.
	 * 
	 * @param inputStream
	 *            A input stream pointing to a component jar file
	 * @throws MiddlewareException
	 *             as this method has not been implemented
	 */
	public synchronized void updateComponent(InputStream inputStream)
			throws MiddlewareException {
		// Always throws, whatever the state or input.
		throw new MiddlewareException(
				"Sorry, updateComponent() has not been implemented yet");
	}

	/**
	 * Get the provided dtn-interfaces of a Component. The provided Dtn
	 * interfaces are returned as a list of <code>DtnInterface</code> objects.
	 * <p>
	 * Note that calling <code>getProvidedInterfaces()</code> fails if the
	 * middleware is in the starting, stopped or crashed state.
	 * </p>
	 * 
	 * @param cookie
	 *            The Component cookie
	 * @param yourBinder
	 *            A <code>android.os.Binder</code> object
	 * @return The list of <code>DtnInterface</code> objects provided by the component
	 * @throws MiddlewareException
	 *             if the middleware reports an error or if the middleware has
	 *             crashed
	 * @throws NullPointerException
	 *             if either cookie or yourBinder is <code>null</code>
	 */
	public synchronized List<DtnInterface> getProvidedInterfaces(String cookie,
			IBinder yourBinder) throws MiddlewareException {
		if (cookie == null)
			throw new NullPointerException("Cookie cannot be null");
		if (yourBinder == null)
			throw new NullPointerException("Binder cannot be null");
		if (state == STARTING || state == STOPPED) 
			throw new MiddlewareException(
					"Middleware has not started yet, did you call start()?");
		if (state == CRASHED) 
			throw new MiddlewareException(
					"Middleware has crashed unexpectedly");
		ErrorCode status = new ErrorCode();
		List<DtnInterface> dtnInterfaceList;
		try {
			dtnInterfaceList = middlewareInterface.getProvidedInterfaces(
					cookie, yourBinder, status);
		} catch (DeadObjectException e) {
			throw new MiddlewareException(
					"Middleware has crashed unexpectedly", e);
		} catch (RemoteException e) {
			throw new MiddlewareException(
					"Perhaps size of args/return value > 1 MB max", e);
		} catch (Exception e) {
			throw new MiddlewareException(
					"Unknown problem while getting interfaces", e);
		}
		if (status.errorCode() != 0) {
			throw new MiddlewareException(status.errorCode() + ": "
					+ status.errorString());
		}
		// If we got here, everything has been alright, update interfaceList
		for (DtnInterface dtnInterface : dtnInterfaceList)
			interfaceList.add(dtnInterface.getCookie());
		return dtnInterfaceList;
	}

	/**
	 * Get a specific dtn-interface of a Component. The provided Dtn interface is
	 * returned as a <code>DtnInterface</code> object.
	 * <p>
	 * Note that calling <code>getProvidedInterface()</code> fails if the
	 * middleware is in the starting, stopped or crashed state.
	 * </p>
	 * 
	 * @param cookie
	 *            The Component cookie
	 * @param interfaceName
	 *            The name of the interface to be returned
	 * @param yourBinder
	 *            A <code>android.os.Binder</code> object
	 * @return The <code>DtnInterface</code> object representing the provided
	 *         Dtn interface
	 * @throws MiddlewareException
	 *             if the middleware reports an error or if the middleware has
	 *             crashed
	 * @throws NullPointerException
	 *             if either cookie, interfaceName or yourBinder is <code>null</code>
	 *             
	 */
	public synchronized DtnInterface getProvidedInterface(String cookie,
			String interfaceName, IBinder yourBinder)
			throws MiddlewareException {
		if (cookie == null)
			throw new NullPointerException("Cookie cannot be null");
		if (interfaceName == null)
			throw new NullPointerException("Interface name cannot be null");
		if (yourBinder == null)
			throw new NullPointerException("Binder cannot be null");
		if (state == STARTING || state == STOPPED) 
			throw new MiddlewareException(
					"Middleware has not started yet, did you call start()?");
		if (state == CRASHED) 
			throw new MiddlewareException(
					"Middleware has crashed unexpectedly");
		ErrorCode status = new ErrorCode();
		DtnInterface dtnInterface;
		try {
			dtnInterface = middlewareInterface.getProvidedInterface(cookie,
					interfaceName, yourBinder, status);
		} catch (DeadObjectException e) {
			throw new MiddlewareException(
					"Middleware has crashed unexpectedly", e);
		} catch (RemoteException e) {
			throw new MiddlewareException(
					"Perhaps size of args/return value > 1 MB max", e);
		} catch (Exception e) {
			throw new MiddlewareException(
					"Unknown problem while getting interface", e);
		}
		if (status.errorCode() != 0) {
			throw new MiddlewareException(status.errorCode() + ": "
					+ status.errorString());
		}
		// If we got here, everything has been alright, update interfaceList
		interfaceList.add(dtnInterface.getCookie());
		return dtnInterface;
	}

	
	/**
	 * Get an arbitrary dtn-interface from the Dtn platform which meets the
	 * given criteria. The interface that is obtained is returned as a
	 * <code>DtnInterface</code> object.
	 * <p>
	 * Note that calling <code>getInterface()</code> fails if the middleware
	 * is in the starting, stopped or crashed state.
	 * </p>
	 * 
	 * @param interfaceName
	 *            The name of the interface to be returned
	 * @param filter
	 *            The <code>String</code> containing the criteria to be used
	 *            for filtering
	 * @param yourBinder
	 *            A <code>android.os.Binder</code> object
	 * @return The <code>DtnInterface</code> object representing the Dtn
	 *         interface
	 * @throws MiddlewareException
	 *             if the middleware reports an error or if the middleware has
	 *             crashed
	 * @throws NullPointerException
	 *             if either interfaceName or yourBinder is <code>null</code>
	 */
	public synchronized DtnInterface getInterface(String interfaceName,
			String filter, IBinder yourBinder) throws MiddlewareException {
		if (interfaceName == null)
			throw new NullPointerException("Interface name cannot be null");
		if (yourBinder == null)
			throw new NullPointerException("Binder cannot be null");
		if (state == STARTING || state == STOPPED) 
			throw new MiddlewareException(
					"Middleware has not started yet, did you call start()?");
		if (state == CRASHED) 
			throw new MiddlewareException(
					"Middleware has crashed unexpectedly");
		ErrorCode status = new ErrorCode();
		DtnInterface dtnInterface;
		try {
			// A null filter is passed through unchanged. Its meaning is up to the service.
			dtnInterface = middlewareInterface.getInterface(interfaceName,
					filter, yourBinder, status);
		} catch (DeadObjectException e) {
			throw new MiddlewareException(
					"Middleware has crashed unexpectedly", e);
		} catch (RemoteException e) {
			throw new MiddlewareException(
					"Perhaps size of args/return value > 1 MB max", e);
		} catch (Exception e) {
			throw new MiddlewareException(
					"Unknown problem while getting interface", e);
		}
		if (status.errorCode() != 0) {
			throw new MiddlewareException(status.errorCode() + ": "
					+ status.errorString());
		}
		// If we got here, everything has been alright, update interfaceList
		interfaceList.add(dtnInterface.getCookie());
		return dtnInterface;
	}

	/**
	 * Gets all the dtn-interfaces from the Dtn platform which match the given
	 * criteria. The interfaces obtained are returned as a list of
	 * <code>DtnInterface</code> objects.
	 * <p>
	 * Note that calling <code>getInterfaces()</code> fails if the middleware
	 * is in the starting, stopped or crashed state.
	 * </p>
	 * 
	 * @param interfaceName
	 *            The name of the interface to be returned
	 * @param filter
	 *            The <code>String</code> containing the criteria to be used
	 *            for filtering
	 * @param yourBinder
	 *            A <code>android.os.Binder</code> object
	 * @return List of <code>DtnInterface</code> objects which matched the
	 *         given criteria
	 * @throws MiddlewareException
	 *             if the middleware reports an error or if the middleware has
	 *             crashed
	 * @throws NullPointerException
	 *             if either interfaceName or yourBinder is <code>null</code>
	 */
	public synchronized List<DtnInterface> getInterfaces(String interfaceName,
			String filter, IBinder yourBinder) throws MiddlewareException {
		if (interfaceName == null)
			throw new NullPointerException("Interface name cannot be null");
		if (yourBinder == null)
			throw new NullPointerException("Binder cannot be null");
		if (state == STARTING || state == STOPPED) 
			throw new MiddlewareException(
					"Middleware has not started yet, did you call start()?");
		if (state == CRASHED)
			throw new MiddlewareException(
					"Middleware has crashed unexpectedly");
		ErrorCode status = new ErrorCode();
		List<DtnInterface> dtnInterfaceList;
		try {
			dtnInterfaceList = middlewareInterface.getInterfaces(interfaceName,
					filter, yourBinder, status);
		} catch (DeadObjectException e) {
			throw new MiddlewareException(
					"Middleware has crashed unexpectedly", e);
		} catch (RemoteException e) {
			throw new MiddlewareException(
					"Perhaps size of args/return value > 1 MB max", e);
		} catch (Exception e) {
			throw new MiddlewareException(
					"Unknown problem while getting interfaces", e);
		}
		if (status.errorCode() != 0) {
			throw new MiddlewareException(status.errorCode() + ": "
					+ status.errorString());
		}
		// If we got here, everything has been alright, update interfaceList
		for( DtnInterface dtnInterface: dtnInterfaceList)
			interfaceList.add(dtnInterface.getCookie());
		return dtnInterfaceList;
	}

	/**
	 * Unget an interface. This tells the DtnMiddleware that the interface user
	 * is no longer using the specified interface.
	 * <p>
	 * Note that calling <code>ungetInterface()</code> fails if the middleware
	 * is in the starting, stopped or crashed state.
	 * </p>
	 * 
	 * @param cookie
	 *            The cookie of the interface to be unget
	 * @throws MiddlewareException
	 *             if the middleware reports an error or if the middleware has
	 *             crashed
	 * @throws NullPointerException if the cookie is <code>null</code>
	 */
	public synchronized void ungetInterface(String cookie)
			throws MiddlewareException {
		if (cookie == null)
			throw new NullPointerException("Cookie cannot be null");
		if (state == STARTING || state == STOPPED) 
			throw new MiddlewareException(
					"Middleware has not started yet, did you call start()?");
		if (state == CRASHED) 
			throw new MiddlewareException(
					"Middleware has crashed unexpectedly");
		ErrorCode status = new ErrorCode();
		try {
			middlewareInterface.ungetInterface(cookie, status);
		} catch (DeadObjectException e) {
			throw new MiddlewareException(
					"Middleware has crashed unexpectedly", e);
		} catch (RemoteException e) {
			throw new MiddlewareException(
					"Perhaps size of args/return value > 1 MB max", e);
		} catch (Exception e) {
			throw new MiddlewareException(
					"Unknown problem while ungetting interfaces", e);
		}

		if (status.errorCode() != 0)
			throw new MiddlewareException(status.errorCode() + ": "
					+ status.errorString());
		// If everything went fine, update interfaceList
		interfaceList.remove(cookie);
	}

	/**
	 * Registers the specified <code>ComponentListener</code> so that the
	 * interface user can receive Component lifecycle events. If the specified
	 * listener is already registered, no changes are made.
	 * <p>
	 * Registered listeners are re-registered when the middleware service
	 * reconnects, and are removed when <code>stop()</code> is called.
	 * </p>
	 * 
	 * @param componentListener
	 *            The <code>ComponentListener</code> which is to be registered
	 * @throws MiddlewareException
	 *             if the middleware reports an error or if the middleware has
	 *             crashed
	 * @throws NullPointerException if the componentListener is <code>null</code>
	 */
	public synchronized void addComponentListener(
			ComponentListener componentListener) throws MiddlewareException {
		if (componentListener == null)
			throw new NullPointerException("Listener cannot be null");
		if (state == STARTING || state == STOPPED) 
			throw new MiddlewareException(
					"Middleware has not started yet, did you call start()?");
		if (state == CRASHED) 
			throw new MiddlewareException(
					"Middleware has crashed unexpectedly");
		ErrorCode status = new ErrorCode();
		ComponentAidlListener componentAidlListener;
		// The duplicate check runs before the wrapper is created, so the same listener is never
		// registered twice with the service.
		try {
			// Only if the component listener has not been registered yet
			// we go ahead and add another (and map it too!)
			if (componentListenerMap.containsKey(componentListener))
				return;

			// Each registration makes a new Binder stub. The map keeps it so that removal passes
			// the exact same object the service holds.
			componentAidlListener = new ComponentAidlListenerImpl(
					componentListener);
			middlewareInterface.addComponentListener(componentAidlListener,
					status);
		} catch (DeadObjectException e) {
			throw new MiddlewareException(
					"Middleware has crashed unexpectedly", e);
		} catch (RemoteException e) {
			throw new MiddlewareException(
					"Perhaps size of args/return value > 1 MB max", e);
		} catch (Exception e) {
			throw new MiddlewareException(
					"Unknown problem while registering listener", e);
		}
		if (status.errorCode() != 0) {
			throw new MiddlewareException(status.errorCode() + ": "
					+ status.errorString());
		}
		// Store this in componentListenerMap
		componentListenerMap.put(componentListener, componentAidlListener);
	}

	/**
	 * Registers the specified <code>InterfaceListener</code> so that the
	 * interface user can receive <code>DtnInterface</code> events. If the
	 * specified listener is already registered, no changes are made.
	 * <p>
	 * Registered listeners are re-registered when the middleware service
	 * reconnects, and are removed when <code>stop()</code> is called.
	 * </p>
	 * @param interfaceListener
	 *            The <code>InterfaceListener</code> which is to be registered
	 * @throws MiddlewareException
	 *             if the middleware reports an error or if the middleware has
	 *             crashed
	 * @throws NullPointerException if the interfaceListener is <code>null</code>
	 */
	public synchronized void addInterfaceListener(
			InterfaceListener interfaceListener) throws MiddlewareException {
		if (interfaceListener == null)
			throw new NullPointerException("Listener cannot be null");
		if (state == STARTING || state == STOPPED) 
			throw new MiddlewareException(
					"Middleware has not started yet, did you call start()?");
		if (state == CRASHED) 
			throw new MiddlewareException(
					"Middleware has crashed unexpectedly");
		ErrorCode status = new ErrorCode();
		InterfaceAidlListener interfaceAidlListener;
		try {
			// Only if the interface listener has not been registered yet,
			// we go ahead and add another (and map it as well!)
			if (interfaceListenerMap.containsKey(interfaceListener))
				return;

			interfaceAidlListener = new InterfaceAidlListenerImpl(
					interfaceListener);
			middlewareInterface.addInterfaceListener(interfaceAidlListener,
					status);
		} catch (DeadObjectException e) {
			throw new MiddlewareException(
					"Middleware has crashed unexpectedly", e);
		} catch (RemoteException e) {
			throw new MiddlewareException(
					"Perhaps size of args/return value > 1 MB max", e);
		} catch (Exception e) {
			throw new MiddlewareException(
					"Unknown problem while registering listener", e);
		}
		if (status.errorCode() != 0) {
			throw new MiddlewareException(status.errorCode() + ": "
					+ status.errorString());
		}
		// Store this in interfaceListenerMap
		interfaceListenerMap.put(interfaceListener, interfaceAidlListener);
	}

	/**
	 * Registers the specified <code>MiddlewareListener</code> so that the
	 * interface user can receive Middleware lifecycle events. If
	 * the specified listener is already registered, no changes are made.
	 * <p>
	 * <code>MiddlewareListeners</code> registered using this method will
	 * survive the starting and stopping of the DtnMiddleware.
	 * </p>
	 * 
	 * @param middlewareListener
	 *            The <code>MiddlewareListener</code> which is to be
	 *            registered
	 * @throws MiddlewareException
	 *             if a problem occurs while registering
	 * @throws NullPointerException if the middlewareListener is <code>null</code>
	 */
	public synchronized void addMiddlewareListener(
			MiddlewareListener middlewareListener) throws MiddlewareException {
		// Needs no started middleware, and works in any state.
		if (middlewareListener == null)
			throw new NullPointerException("Listener cannot be null");
		try {
			// List identity uses equals(), so listeners that compare equal count as one.
			if (middlewareListenerList.contains(middlewareListener))
				return;
			middlewareListenerList.add(middlewareListener);
		} catch (Exception e) {
			throw new MiddlewareException(
					"Unknown problem while registering listener", e);
		}
	}

	/**
	 * De-registers the specified <code>ComponentListener</code> so that the
	 * interface user will not be notified any more regarding the Component
	 * lifecycle events. If the specified listener is not registered, no changes
	 * are made.
	 * 
	 * @param componentListener
	 *            The <code>ComponentListener</code> which is to be
	 *            de-registered
	 * @throws MiddlewareException
	 *             if the middleware reports an error or if the middleware has
	 *             crashed
	 * @throws NullPointerException if the componentListener is <code>null</code>
	 */

	public synchronized void removeComponentListener(
			ComponentListener componentListener) throws MiddlewareException {
		if (componentListener == null)
			throw new NullPointerException("Listener cannot be null");
		if (state == STARTING || state == STOPPED) 
			throw new MiddlewareException(
					"Middleware has not started yet, did you call start()?");
		if (state == CRASHED) 
			throw new MiddlewareException(
					"Middleware has crashed unexpectedly");
		ErrorCode status = new ErrorCode();
		ComponentAidlListener componentAidlListener;
		try {
			// An unknown listener returns before the state matters remotely, but the state guards
			// above still throw first.
			componentAidlListener = componentListenerMap.get(componentListener);
			if (componentAidlListener == null)
				return;
			middlewareInterface.removeComponentListener(componentAidlListener,
					status);
		} catch (DeadObjectException e) {
			throw new MiddlewareException(
					"Middleware has crashed unexpectedly", e);
		} catch (RemoteException e) {
			throw new MiddlewareException(
					"Perhaps size of args/return value > 1 MB max", e);
		} catch (Exception e) {
			throw new MiddlewareException(
					"Unknown problem while unregistering listener", e);
		}
		if (status.errorCode() != 0) {
			throw new MiddlewareException(status.errorCode() + ": "
					+ status.errorString());
		}
		// Remove this from the componentListenerMap
		componentListenerMap.remove(componentListener);
	}

	/**
	 * De-registers the specified <code>InterfaceListener</code> so that the
	 * interface user will not be notified any more regarding the Interface
	 * events. If the specified listener is not registered, no changes are made.
	 * 
	 * @param interfaceListener
	 *            The <code>InterfaceListener</code> which is to be
	 *            de-registered
	 * @throws MiddlewareException
	 *             if the middleware reports an error or if the middleware has
	 *             crashed
	 * @throws NullPointerException if the interfaceListener is <code>null</code>
	 */
	public synchronized void removeInterfaceListener(
			InterfaceListener interfaceListener) throws MiddlewareException {
		if (interfaceListener == null)
			throw new NullPointerException("Listener cannot be null");
		if (state == STARTING || state == STOPPED) 
			throw new MiddlewareException(
					"Middleware has not started yet, did you call start()?");
		if (state == CRASHED) 
			throw new MiddlewareException(
					"Middleware has crashed unexpectedly");
		ErrorCode status = new ErrorCode();
		InterfaceAidlListener interfaceAidlListener;
		try {
			interfaceAidlListener = interfaceListenerMap.get(interfaceListener);
			if (interfaceAidlListener == null)
				return;
			middlewareInterface.removeInterfaceListener(interfaceAidlListener,
					status);
		} catch (DeadObjectException e) {
			throw new MiddlewareException(
					"Middleware has crashed unexpectedly", e);
		} catch (RemoteException e) {
			throw new MiddlewareException(
					"Perhaps size of args/return value > 1 MB max", e);
		} catch (Exception e) {
			throw new MiddlewareException(
					"Unknown problem while unregistering listener", e);
		}
		if (status.errorCode() != 0) {
			throw new MiddlewareException(status.errorCode() + ": "
					+ status.errorString());
		}
		// Remove this from the interfaceListenerMap
		interfaceListenerMap.remove(interfaceListener);
	}

	/**
	 * De-registers the specified <code>MiddlewareListener</code> so that the
	 * interface user will not be notified any more regarding the Middleware
	 * events. If the specified listener is not registered, no changes are made.
	 * 
	 * @param middlewareListener
	 *            The <code>MiddlewareListener</code> which is to be
	 *            de-registered
	 * @throws MiddlewareException
	 *             if a problem occurs while de-registering
	 * @throws NullPointerException if the middlewareListener is <code>null</code>
	 */
	public synchronized void removeMiddlewareListener(
			MiddlewareListener middlewareListener) throws MiddlewareException {
		if (middlewareListener == null)
			throw new NullPointerException("Listener cannot be null");
		try {
			if (!middlewareListenerList.contains(middlewareListener))
				return;
			// contains() makes this a no-op for unknown listeners. Only the first equal entry is
			// removed.
			middlewareListenerList.remove(middlewareListener);
		} catch (Exception e) {
			throw new MiddlewareException(
					"Unknown problem while unregistering listener", e);
		}
	}

	/**
	 * Returns the list of Components currently present in the Dtn platform.
	 * <p>
	 * Note that calling <code>getComponents()</code> fails if the middleware
	 * is in the starting, stopped or crashed state.
	 * </p>
	 * 
	 * @return The List of <code>DtnComponent</code> objects present in the
	 *         Dtn platform
	 * @throws MiddlewareException
	 *             if the middleware reports an error or if the middleware has
	 *             crashed
	 */
	public synchronized List<DtnComponent> getComponents()
			throws MiddlewareException {
		if (state == STARTING || state == STOPPED) 
			throw new MiddlewareException(
					"Middleware has not started yet, did you call start()?");
		if (state == CRASHED) 
			throw new MiddlewareException(
					"Middleware has crashed unexpectedly");
		ErrorCode status = new ErrorCode();
		List<DtnComponent> dtnComponentList;
		try {
			dtnComponentList = middlewareInterface.getComponents(status);
		} catch (DeadObjectException e) {
			throw new MiddlewareException(
					"Middleware has crashed unexpectedly", e);
		} catch (RemoteException e) {
			throw new MiddlewareException(
					"Perhaps size of args/return value > 1 MB max", e);
		} catch (Exception e) {
			throw new MiddlewareException(
					"Unknown problem while getting components", e);
		}
		if (status.errorCode() != 0) {
			throw new MiddlewareException(status.errorCode() + ": "
					+ status.errorString());
		}
		// Returned as the service gave it. The proxy does not track components it did not load
		// itself.
		return dtnComponentList;
	}

	// Inner Connection class
	private class MiddlewareConnection implements ServiceConnection {

		/**
		 * Runs on the main thread under the proxy's lock, so listener callbacks made here must not
		 * call back into a blocking path of this proxy from another thread. Returns early when
		 * STARTED or STOPPED, so a late connection after stop() or a duplicate callback changes
		 * nothing.
		 */
		public void onServiceConnected(ComponentName className, IBinder binder) {
			synchronized (DtnMiddlewareProxy.this) {
				// Already started or stopped, nothing to do
				if (state == STARTED || state == STOPPED) 
					return;
				// A null binder signifies a crash
				if (binder == null) {
					// Without a binder nothing can be reached. Cookies are dropped because they
					// belong to the lost service instance, while component and interface listeners
					// stay mapped for re-registration on reconnect.
					middlewareInterface = null;
					componentList.clear();
					interfaceList.clear();
					state = CRASHED;

					// Create an event, execute the startListeners and
					// the middlewareListeners
					MiddlewareEvent event = new MiddlewareEvent(MiddlewareEvent.MIDDLEWARE_FAILED);
					// Both lists get the crashed event, so a listener registered in both is
					// notified twice.
					for (MiddlewareListener listener : startListenerList) {
						listener.onMiddlewareEvent(event);
					}
					// Start listeners are one-shot: each one hears exactly one started or crashed
					// outcome and is then dropped. middlewareListenerList is kept and hears every
					// event.
					startListenerList.clear();
					for (MiddlewareListener listener : middlewareListenerList) {
						listener.onMiddlewareEvent(event);
					}
					return;
				}
				// From here the proxy is STARTED again, and every cookie-based call goes through
				// this new binder. Cookies cleared on a crash are not restored, so components
				// loaded before the crash are no longer unloaded by stop().
				middlewareInterface = DtnMiddlewareAidlInterface.Stub
						.asInterface(binder);
				state = STARTED;

				// Attempt to re-register all the component and interface
				// listeners
				Set<ComponentListener> componentListenerSet = componentListenerMap
						.keySet();
				// This loop runs while iterating the key set. put() on a key that already exists
				// only replaces its value, so the map is not structurally modified and the
				// iteration stays valid. Adding or removing keys here would throw
				// ConcurrentModificationException.
				for (ComponentListener componentListener : componentListenerSet) {
					ErrorCode status = new ErrorCode();
					ComponentAidlListener componentAidlListener;
					try {
						componentAidlListener = new ComponentAidlListenerImpl(
								componentListener);
						middlewareInterface.addComponentListener(
								componentAidlListener, status);
					} catch (Exception e) {
						Log
								.e(
										"DtnMiddleware",
										"onServiceConnected(): Unable to re-register a component listener",
										e);
						continue;
					}
					// A listener the service refused keeps its old AIDL wrapper in the map. Later
					// removal then sends a wrapper the new service never saw.
					if (status.errorCode() != 0)
						continue;
					// Put it back in the map
					componentListenerMap.put(componentListener,
							componentAidlListener);
				}
				Set<InterfaceListener> interfaceListenerSet = interfaceListenerMap
						.keySet();
				for (InterfaceListener interfaceListener : interfaceListenerSet) {
					ErrorCode status = new ErrorCode();
					InterfaceAidlListener interfaceAidlListener;
					try {
						interfaceAidlListener = new InterfaceAidlListenerImpl(
								interfaceListener);
						middlewareInterface.addInterfaceListener(
								interfaceAidlListener, status);
					} catch (Exception e) {
						Log
								.e(
										"DtnMiddleware",
										"onServiceConnected(): Unable to re-register an interface listener",
										e);
						continue;
					}
					if (status.errorCode() != 0)
						continue;
					// Put it back in the map
					interfaceListenerMap.put(interfaceListener,
							interfaceAidlListener);
				}

				// Create an event, execute the startListeners and
				// the middlewareListeners
				MiddlewareEvent event = new MiddlewareEvent(MiddlewareEvent.MIDDLEWARE_STARTED);
				// Start listeners are notified before persistent ones, and only after listeners
				// are re-registered, so a callback that calls getInterface() sees a fully restored
				// proxy.
				for (MiddlewareListener listener : startListenerList) {
					listener.onMiddlewareEvent(event);
				}
				startListenerList.clear();
				for (MiddlewareListener listener : middlewareListenerList) {
					listener.onMiddlewareEvent(event);
				}
				return;
			}
		}

		/**
		 * Only a STARTING or STARTED proxy moves to CRASHED here. Start listeners are kept, so
		 * callers still queued from start() are notified when onServiceConnected later runs.
		 */
		public void onServiceDisconnected(ComponentName className) {
			synchronized (DtnMiddlewareProxy.this) {
				// If we are anyway stopping, then ignore.
				// Or, if the middleware has crashed and we are waiting for it
				// to start again - ignore.
				if (state == STOPPED || state == CRASHED) 
					return;
				middlewareInterface = null;
				componentList.clear();
				interfaceList.clear();
				state = CRASHED;

				// Create an event, and execute the MiddlewareListeners
				// registered
				MiddlewareEvent event = new MiddlewareEvent(MiddlewareEvent.MIDDLEWARE_FAILED);
				for (MiddlewareListener listener : middlewareListenerList) {
					listener.onMiddlewareEvent(event);
				}
			}
		}
	}

	// Inner class implements AIDL InterfaceAidlListener to help wrap the
	// InterfaceListener
	private class InterfaceAidlListenerImpl extends InterfaceAidlListener.Stub {

		private InterfaceListener listener;

		public InterfaceAidlListenerImpl(InterfaceListener listener) {
			this.listener = listener;
		}

		/**
		 * Exceptions from user code are logged and swallowed, so they never travel back through
		 * the binder to the middleware.
		 */
		public void onInterfaceEvent(InterfaceEvent event) {
			try {
				listener.onInterfaceEvent(event);
			} catch (Exception e) {
				Log.e("DtnMiddleware",
						"DtnMiddlewareProxy: Exception while calling "
								+ "interface listener", e);
			}
		}
	}

	// Inner class implements AIDL ComponentAidlListener to help wrap the
	// ComponentListener
	private class ComponentAidlListenerImpl extends ComponentAidlListener.Stub {

		private ComponentListener listener;

		public ComponentAidlListenerImpl(ComponentListener listener) {
			this.listener = listener;
		}

		/**
		 * Exceptions are contained here for the same reason as in the interface wrapper.
		 */
		public void onComponentEvent(ComponentEvent event) {
			try {
				listener.onComponentEvent(event);
			} catch (Exception e) {
				Log
						.e(
								"DtnMiddleware",
								"DtnMiddlewareProxy: Exception while calling component listener",
								e);
			}
		}
	}

	/**
	 * Runs on the finalizer thread without taking the proxy's lock. It does the same cleanup as
	 * stop() but sends no events and does not clear any state.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			// Only clean up when the middleware is running
			if( state != STARTED ) 
				return;
	
			// Remove all the listeners registered
			Set<ComponentListener> componentListenerSet = componentListenerMap
					.keySet();
			for (ComponentListener componentListener : componentListenerSet) {
				ComponentAidlListener componentAidlListener = componentListenerMap
						.get(componentListener);
				ErrorCode status = new ErrorCode();
				try {
					middlewareInterface.removeComponentListener(
							componentAidlListener, status);
				} catch (Exception e) {
					Log
							.e(
									"DtnMiddleware",
									"finalize(): Unable to unregister a component listener",
									e);
					continue;
				}
				if (status.errorCode() != 0)
					;
			}
			Set<InterfaceListener> interfaceListenerSet = interfaceListenerMap
					.keySet();
			for (InterfaceListener interfaceListener : interfaceListenerSet) {
				InterfaceAidlListener interfaceAidlListener = interfaceListenerMap
						.get(interfaceListener);
				ErrorCode status = new ErrorCode();
				try {
					middlewareInterface.removeInterfaceListener(
							interfaceAidlListener, status);
				} catch (Exception e) {
					Log
							.e(
									"DtnMiddleware",
									"finalize(): Unable to unregister an interface listener",
									e);
					continue;
				}
				if (status.errorCode() != 0)
					;
			}
	
			// Unget all the previously obtained interfaces
			ErrorCode status = new ErrorCode();
			for (String cookie : interfaceList) {
				try {
					middlewareInterface.ungetInterface(cookie, status);
				} catch (Exception e) {
					Log.e("DtnMiddleware",
							"finalize(): Unable to unget an interface", e);
					continue;
				}
				if (status.errorCode() != 0)
					;
			}
			// Unload all the previously loaded components
			for (String cookie : componentList) {
				try {
					middlewareInterface.unloadComponent(cookie, status);
				} catch (Exception e) {
					Log.e("DtnMiddleware",
							"finalize(): Unable to unload a component", e);
					continue;
				}
				if (status.errorCode() != 0)
					;
			}
			// Unbind from the service
			if( !isMiddlewareProcess )
				applicationContext.unbindService(connection);
		} finally {
			// Runs even if cleanup throws, so the superclass finalizer always gets its turn.
			super.finalize();
		}
	}

}
