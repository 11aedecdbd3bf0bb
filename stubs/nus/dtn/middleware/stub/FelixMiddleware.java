package nus.dtn.middleware.stub;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import nus.dtn.middleware.api.ComponentAidlListener;
import nus.dtn.middleware.api.ComponentEvent;
import nus.dtn.middleware.api.DtnComponent;
import nus.dtn.middleware.api.DtnInterface;
import nus.dtn.middleware.api.DtnMiddlewareAidlInterface;
import nus.dtn.middleware.api.ErrorCode;
import nus.dtn.middleware.api.InterfaceAidlListener;
import nus.dtn.middleware.api.InterfaceEvent;

import org.osgi.framework.AllServiceListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.SynchronousBundleListener;

/**
 * Stand-in for the middleware app's side of DtnMiddlewareAidlInterface, done over an OSGi
 * framework. Components are the bundles it installs, each named by its Bundle-SymbolicName, and
 * the interfaces a component provides are the services it registered whose object is an IBinder.
 * Every failure is answered with a nonzero status code and a message.
 */
public class FelixMiddleware extends DtnMiddlewareAidlInterface.Stub implements
		SynchronousBundleListener, AllServiceListener {

	private static final int FAILURE = 1;

	private final BundleContext context;

	// The services handed out, by interface cookie
	private final Map<String, ServiceReference<?>> obtained = new ConcurrentHashMap<String, ServiceReference<?>>();

	// Listeners by their binder, which stays the same across processes
	private final Map<IBinder, ComponentAidlListener> componentListeners = new ConcurrentHashMap<IBinder, ComponentAidlListener>();
	private final Map<IBinder, InterfaceAidlListener> interfaceListeners = new ConcurrentHashMap<IBinder, InterfaceAidlListener>();

	public FelixMiddleware(BundleContext context) {
		this.context = context;
		context.addBundleListener(this);
		context.addServiceListener(this);
	}

	public String loadComponent(String jarLocation, IBinder yourBinder, ErrorCode status) {
		try (InputStream jar = new FileInputStream(jarLocation)) {
			Bundle bundle = context.installBundle(jarLocation, jar);
			bundle.start();
			return bundle.getSymbolicName();
		} catch (Exception e) {
			return fail(status, "Unable to load component " + jarLocation, e);
		}
	}

	public void unloadComponent(String cookie, ErrorCode status) {
		try {
			component(cookie).uninstall();
		} catch (Exception e) {
			fail(status, "Unable to unload component " + cookie, e);
		}
	}

	public List<DtnInterface> getProvidedInterfaces(String cookie, IBinder yourBinder,
			ErrorCode status) {
		try {
			return handOut(component(cookie).getRegisteredServices(), null, Integer.MAX_VALUE);
		} catch (Exception e) {
			return fail(status, "Unable to get the interfaces of " + cookie, e);
		}
	}

	public DtnInterface getProvidedInterface(String cookie, String interfaceName,
			IBinder yourBinder, ErrorCode status) {
		try {
			return first(handOut(component(cookie).getRegisteredServices(), interfaceName, 1));
		} catch (Exception e) {
			return fail(status, "Unable to get interface " + interfaceName + " of " + cookie, e);
		}
	}

	public DtnInterface getInterface(String interfaceName, String filter, IBinder yourBinder,
			ErrorCode status) {
		try {
			return first(handOut(context.getAllServiceReferences(interfaceName, filter),
					interfaceName, 1));
		} catch (Exception e) {
			return fail(status, "Unable to get interface " + interfaceName + " " + filter, e);
		}
	}

	public List<DtnInterface> getInterfaces(String interfaceName, String filter,
			IBinder yourBinder, ErrorCode status) {
		try {
			return handOut(context.getAllServiceReferences(interfaceName, filter),
					interfaceName, Integer.MAX_VALUE);
		} catch (Exception e) {
			return fail(status, "Unable to get interfaces " + interfaceName + " " + filter, e);
		}
	}

	public void ungetInterface(String cookie, ErrorCode status) {
		ServiceReference<?> reference = obtained.remove(cookie);
		if (reference == null)
			fail(status, "Unable to unget interface " + cookie, new IllegalArgumentException(
					"No interface with this cookie"));
		else
			context.ungetService(reference);
	}

	public void addComponentListener(ComponentAidlListener listener, ErrorCode status) {
		if (listener == null)
			fail(status, "Listener cannot be null", new NullPointerException());
		else
			componentListeners.put(listener.asBinder(), listener);
	}

	public void removeComponentListener(ComponentAidlListener listener, ErrorCode status) {
		if (listener == null)
			fail(status, "Listener cannot be null", new NullPointerException());
		else
			componentListeners.remove(listener.asBinder());
	}

	public void addInterfaceListener(InterfaceAidlListener listener, ErrorCode status) {
		if (listener == null)
			fail(status, "Listener cannot be null", new NullPointerException());
		else
			interfaceListeners.put(listener.asBinder(), listener);
	}

	public void removeInterfaceListener(InterfaceAidlListener listener, ErrorCode status) {
		if (listener == null)
			fail(status, "Listener cannot be null", new NullPointerException());
		else
			interfaceListeners.remove(listener.asBinder());
	}

	public List<DtnComponent> getComponents(ErrorCode status) {
		List<DtnComponent> components = new ArrayList<DtnComponent>();
		for (Bundle bundle : context.getBundles()) {
			if (bundle.getBundleId() == 0)
				continue;
			List<String> interfaceNames = new ArrayList<String>();
			ServiceReference<?>[] references = bundle.getRegisteredServices();
			for (ServiceReference<?> reference : references == null ? new ServiceReference<?>[0]
					: references) {
				if (binder(reference) == null)
					continue;
				context.ungetService(reference);
				for (String name : (String[]) reference.getProperty(Constants.OBJECTCLASS))
					interfaceNames.add(name);
			}
			components.add(new DtnComponent(bundle.getLocation(), interfaceNames));
		}
		return components;
	}

	/**
	 * Bundle events of the components reach the component listeners.
	 */
	public void bundleChanged(BundleEvent event) {
		int type;
		switch (event.getType()) {
		case BundleEvent.INSTALLED: type = ComponentEvent.COMPONENT_LOADED; break;
		case BundleEvent.UNINSTALLED: type = ComponentEvent.COMPONENT_UNLOADED; break;
		case BundleEvent.STARTING: type = ComponentEvent.COMPONENT_STARTING; break;
		case BundleEvent.STARTED: type = ComponentEvent.COMPONENT_STARTED; break;
		case BundleEvent.STOPPING: type = ComponentEvent.COMPONENT_STOPPING; break;
		case BundleEvent.STOPPED: type = ComponentEvent.COMPONENT_STOPPED; break;
		case BundleEvent.UPDATED: type = ComponentEvent.COMPONENT_UPDATED; break;
		default: return;
		}
		if (event.getBundle().getBundleId() == 0)
			return;
		ComponentEvent componentEvent = new ComponentEvent(type, event.getBundle().getSymbolicName());
		for (ComponentAidlListener listener : componentListeners.values()) {
			try {
				listener.onComponentEvent(componentEvent);
			} catch (RemoteException e) {
				Log.e("DtnMiddleware", "bundleChanged(): Unable to tell a component listener", e);
			}
		}
	}

	/**
	 * Service events of the components' binder services reach the interface listeners, one for
	 * each interface name.
	 */
	public void serviceChanged(ServiceEvent event) {
		int type;
		switch (event.getType()) {
		case ServiceEvent.REGISTERED: type = InterfaceEvent.INTERFACE_REGISTERED; break;
		case ServiceEvent.UNREGISTERING: type = InterfaceEvent.INTERFACE_UNREGISTERING; break;
		case ServiceEvent.MODIFIED: type = InterfaceEvent.INTERFACE_MODIFIED; break;
		default: return;
		}
		ServiceReference<?> reference = event.getServiceReference();
		if (binder(reference) == null)
			return;
		context.ungetService(reference);
		for (String name : (String[]) reference.getProperty(Constants.OBJECTCLASS)) {
			InterfaceEvent interfaceEvent = new InterfaceEvent(type, name, reference.getBundle()
					.getSymbolicName(), configName(reference));
			for (InterfaceAidlListener listener : interfaceListeners.values()) {
				try {
					listener.onInterfaceEvent(interfaceEvent);
				} catch (RemoteException e) {
					Log.e("DtnMiddleware", "serviceChanged(): Unable to tell an interface listener", e);
				}
			}
		}
	}

	// The loaded component of that cookie
	private Bundle component(String cookie) {
		for (Bundle bundle : context.getBundles()) {
			if (bundle.getBundleId() != 0 && bundle.getSymbolicName().equals(cookie))
				return bundle;
		}
		throw new IllegalArgumentException("No component with this cookie");
	}

	// The service's binder, got for the caller to keep or unget, when a component registered it
	private IBinder binder(ServiceReference<?> reference) {
		Bundle bundle = reference.getBundle();
		if (bundle == null || bundle.getBundleId() == 0)
			return null;
		Object service = context.getService(reference);
		if (service instanceof IBinder)
			return (IBinder) service;
		if (service != null)
			context.ungetService(reference);
		return null;
	}

	// Hands out, up to max, the binder services among the references that are registered under
	// the interface name, or under any name when it is null
	private List<DtnInterface> handOut(ServiceReference<?>[] references, String interfaceName,
			int max) {
		List<DtnInterface> interfaces = new ArrayList<DtnInterface>();
		for (ServiceReference<?> reference : references == null ? new ServiceReference<?>[0]
				: references) {
			for (String name : (String[]) reference.getProperty(Constants.OBJECTCLASS)) {
				if (interfaces.size() == max || (interfaceName != null && !interfaceName.equals(name)))
					continue;
				IBinder binder = binder(reference);
				if (binder == null)
					continue;
				String cookie = UUID.randomUUID().toString();
				obtained.put(cookie, reference);
				interfaces.add(new DtnInterface(reference.getBundle().getSymbolicName(), name,
						configName(reference), cookie, binder));
			}
		}
		return interfaces;
	}

	private static DtnInterface first(List<DtnInterface> interfaces) {
		if (interfaces.isEmpty())
			throw new IllegalArgumentException("No such interface");
		return interfaces.get(0);
	}

	private static String configName(ServiceReference<?> reference) {
		Object pid = reference.getProperty(Constants.SERVICE_PID);
		return pid == null ? null : pid.toString();
	}

	private static <T> T fail(ErrorCode status, String message, Exception cause) {
		Log.e("DtnMiddleware", message, cause);
		status.setErrorCode(FAILURE);
		status.setErrorString(message + ": " + cause.getMessage());
		return null;
	}
}
