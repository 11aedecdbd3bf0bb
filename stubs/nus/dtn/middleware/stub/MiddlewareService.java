package nus.dtn.middleware.stub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nus.dtn.middleware.api.DtnMiddlewareAidlInterface;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Stand-in for the DTN middleware app, which no registry serves: an Android service that embeds
 * the Apache Felix OSGi framework with Config Admin and answers DtnMiddlewareProxy's binder calls
 * over it (see FelixMiddleware). It also registers those calls in the framework's service
 * registry, where each component's ComponentContext finds them.
 */
public class MiddlewareService extends Service {

	private Framework framework;
	private FelixMiddleware middleware;

	@Override
	public void onCreate() {
		super.onCreate();
		Map<String, Object> config = new HashMap<String, Object>();
		config.put(Constants.FRAMEWORK_STORAGE, getDir("felix", MODE_PRIVATE).getAbsolutePath());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// Components share the app's Android, API and OSGi classes
		config.put(Constants.FRAMEWORK_BOOTDELEGATION, "android.*,nus.dtn.middleware.api,org.osgi.*");
		config.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_FRAMEWORK);
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA,
				"org.osgi.service.cm;version=1.6,nus.dtn.middleware.api");
		config.put("felix.service.urlhandlers", "false");
		config.put("felix.systembundle.activators",
				Collections.singletonList(new org.apache.felix.cm.impl.Activator()));
		try {
			framework = new Felix(config);
			framework.start();
			middleware = new FelixMiddleware(framework.getBundleContext());
			framework.getBundleContext().registerService(
					DtnMiddlewareAidlInterface.class.getName(), middleware, null);
		} catch (Exception e) {
			Log.e("DtnMiddleware", "onCreate(): Unable to start the OSGi framework", e);
			throw new IllegalStateException("Unable to start the OSGi framework", e);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return middleware;
	}

	@Override
	public void onDestroy() {
		try {
			framework.stop();
			framework.waitForStop(10000);
		} catch (Exception e) {
			Log.e("DtnMiddleware", "onDestroy(): Unable to stop the OSGi framework", e);
		}
		super.onDestroy();
	}

	/**
	 * The framework's context, the administrator's way to its Config Admin service.
	 * 
	 * @return The system bundle's context
	 */
	public BundleContext getBundleContext() {
		return framework.getBundleContext();
	}
}
