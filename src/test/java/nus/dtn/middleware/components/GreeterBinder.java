package nus.dtn.middleware.components;

import android.os.Binder;
import android.os.Parcel;

import java.util.Hashtable;

import nus.dtn.middleware.api.ComponentConfiguration;

import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;

/**
 * A Greeter binder, registered by a test component under the Greeter interface.
 */
public class GreeterBinder extends Binder implements Greeter {

	private final String greeting;

	GreeterBinder(String greeting) {
		this.greeting = greeting;
	}

	public String greet(String name) {
		return greeting + " " + name;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
		// Every transaction code gets the same answer; returning true marks the call as handled.
		reply.writeString(greet(data.readString()));
		return true;
	}

	/** The configured greeting, "hello" by default and "unconfigured" with no configuration. */
	static String greeting(ComponentConfiguration configuration) {
		// A configuration without "greeting" gives "hello"; with no configuration at all the
		// greeting is "unconfigured", as the proxy tests expect.
		return configuration == null ? "unconfigured" : configuration.getStringValue("greeting", "hello");
	}

	/**
	 * Registers the greeter in the component's bundle with its role, and with the configuration's
	 * PID, which the middleware gives as the interface's config name.
	 */
	static ServiceRegistration<?> register(Class<?> component, Greeter greeter, String role,
			ComponentConfiguration configuration) {
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put("role", role);
		// With no configuration the service has no PID, so its interface's config name is null.
		if (configuration != null)
			properties.put(Constants.SERVICE_PID, configuration.getStringValue(Constants.SERVICE_PID));
		// Registered through the component's own bundle, so the middleware names that bundle's
		// symbolic name as the providing component.
		return FrameworkUtil.getBundle(component).getBundleContext()
				.registerService(Greeter.class.getName(), greeter, properties);
	}
}
