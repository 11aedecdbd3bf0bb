package nus.dtn.middleware.components;

import android.os.Binder;

import org.osgi.framework.ServiceRegistration;

import nus.dtn.middleware.api.ComponentConfiguration;
import nus.dtn.middleware.api.ComponentContext;
import nus.dtn.middleware.api.DtnInterface;
import nus.dtn.middleware.api.SingleInstanceActivator;

/**
 * A component that gets a provider's Greeter through its context and greets with what it heard,
 * followed by the cookie of the interface it got.
 */
public class GreeterClient extends SingleInstanceActivator {

	private ServiceRegistration<?> registration;

	public void startComponent(ComponentContext context, ComponentConfiguration configuration)
			throws Exception {
		// A component providing role=provider must already be running, because the client calls
		// its Greeter at once.
		DtnInterface provider = context.getInterface(Greeter.class.getName(), "(role=provider)",
				new Binder());
		String heard = Greeter.call(provider.getBinder(), "client");
		// Appending the cookie makes the client's greeting show which interface it got.
		registration = GreeterBinder.register(getClass(),
				new GreeterBinder(heard + " " + provider.getCookie()), "client", configuration);
	}

	public void stopComponent(ComponentContext context) {
		registration.unregister();
	}
}
