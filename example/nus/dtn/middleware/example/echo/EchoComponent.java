/*
 * Provides the Echo service while the component runs: startComponent registers an EchoBinder in
 * the bundle's OSGi service registry under Echo's class name, and stopComponent unregisters it
 * through the registration kept between the two calls, so a stop relies on an earlier start.
 */
package nus.dtn.middleware.example.echo;

import android.os.Binder;
import android.os.Parcel;

import nus.dtn.middleware.api.ComponentConfiguration;
import nus.dtn.middleware.api.ComponentContext;
import nus.dtn.middleware.api.SingleInstanceActivator;

import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;

/**
 * The example component: while it runs, it provides an Echo binder.
 */
public class EchoComponent extends SingleInstanceActivator {

	private ServiceRegistration<?> registration;

	public void startComponent(ComponentContext context, ComponentConfiguration configuration) {
		registration = FrameworkUtil.getBundle(getClass()).getBundleContext()
				.registerService(Echo.class.getName(), new EchoBinder(), null);
	}

	public void stopComponent(ComponentContext context) {
		registration.unregister();
	}

	private static class EchoBinder extends Binder implements Echo {

		public String echo(String message) {
			return message;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
			// Every transaction code is answered the same way: read one string, write it back, and
			// report the call as handled.
			reply.writeString(echo(data.readString()));
			return true;
		}
	}
}
