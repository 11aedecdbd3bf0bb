package nus.dtn.middleware.api;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * A component instance's own DtnMiddlewareProxy inside the middleware hosting process. It talks
 * to the middleware interface that the hosting process registers in the OSGi service registry
 * under the class name of DtnMiddlewareAidlInterface.
 */
public class ComponentContext extends DtnMiddlewareProxy {

	/**
	 * Creates the context of a component instance.
	 * 
	 * @param bundleContext
	 *            The context of the component's bundle
	 * @throws NullPointerException
	 *             if the hosting process has not registered its middleware interface
	 */
	public ComponentContext(BundleContext bundleContext) {
		// When nothing is registered, null goes to the superclass constructor, which per the
		// javadoc above throws NullPointerException.
		super(middlewareInterface(bundleContext));
	}

	// Looks up the hosting process's middleware interface, or null when none is registered
	private static DtnMiddlewareAidlInterface middlewareInterface(BundleContext bundleContext) {
		// The lookup is by class-name string, so the cast below holds only if the host registered
		// an object of that type under that name.
		ServiceReference reference = bundleContext
				.getServiceReference(DtnMiddlewareAidlInterface.class.getName());
		if (reference == null)
			return null;
		return (DtnMiddlewareAidlInterface) bundleContext.getService(reference);
	}
}
