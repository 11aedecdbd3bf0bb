/*
 * Each start registers a Greeter with role provider, the greeting from its configuration and that
 * configuration's PID, and each stop unregisters it.
 */
package nus.dtn.middleware.components;

import org.osgi.framework.ServiceRegistration;

import nus.dtn.middleware.api.ComponentConfiguration;
import nus.dtn.middleware.api.ComponentContext;
import nus.dtn.middleware.api.MultipleInstanceActivator;

/** A component with one instance per factory configuration, each providing a Greeter. */
public class MultipleGreeter extends MultipleInstanceActivator {

	/**
	 * This is set in startComponent, and stopComponent needs a start to have come first.
	 */
	private ServiceRegistration<?> registration;

	public void startComponent(ComponentContext context, ComponentConfiguration configuration) {
		registration = GreeterBinder.register(getClass(),
				new GreeterBinder(GreeterBinder.greeting(configuration)), "provider", configuration);
	}

	public void stopComponent(ComponentContext context) {
		registration.unregister();
	}
}
