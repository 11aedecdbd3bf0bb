/*
 * While started, provides one Greeter with role provider. startComponent registers it with the
 * configured greeting, or "unconfigured" when there is no configuration, and stopComponent
 * unregisters it.
 */
package nus.dtn.middleware.components;

import org.osgi.framework.ServiceRegistration;

import nus.dtn.middleware.api.ComponentConfiguration;
import nus.dtn.middleware.api.ComponentContext;
import nus.dtn.middleware.api.SingleInstanceActivator;

/** A single-instance component that provides a Greeter while it runs. */
public class SingleGreeter extends SingleInstanceActivator {

	private ServiceRegistration<?> registration;

	/**
	 * The tests load it with no configuration, so its greetings begin with "unconfigured".
	 */
	public void startComponent(ComponentContext context, ComponentConfiguration configuration) {
		registration = GreeterBinder.register(getClass(),
				new GreeterBinder(GreeterBinder.greeting(configuration)), "provider", configuration);
	}

	public void stopComponent(ComponentContext context) {
		registration.unregister();
	}
}
