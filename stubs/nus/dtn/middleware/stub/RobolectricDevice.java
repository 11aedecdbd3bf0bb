package nus.dtn.middleware.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The host's part on the Robolectric device: installing the stand-in middleware app, and packing
 * component jars.
 */
public final class RobolectricDevice {

	private RobolectricDevice() {
	}

	/**
	 * Creates the middleware service and installs it for the action that DtnMiddlewareProxy
	 * binds to. Binding apps get its binder as another process sees it.
	 * 
	 * @return The created service
	 */
	public static MiddlewareService installMiddleware() {
		Application application = RuntimeEnvironment.getApplication();
		ComponentName name = new ComponentName(application, MiddlewareService.class);
		ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
		packageManager.addServiceIfNotPresent(name);
		packageManager.addIntentFilterForService(name,
				new IntentFilter("nus.dtn.middleware.api.DTN_MIDDLEWARE_INTERFACE"));
		MiddlewareService service = Robolectric.setupService(MiddlewareService.class);
		// onBind gets null here, whereas Android passes the intent the app bound with; every bind
		// gets this same binder.
		shadowOf(application).setComponentNameAndServiceForBindService(name,
				new RemoteBinder(service.onBind(null)));
		// As on Android, unbinding does not tell the connection that the service was lost
		shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
		return service;
	}

	/**
	 * Packs a component bundle jar from the classes in the package of its activator. The
	 * activator's class name is the bundle's symbolic name, and so the component's name.
	 * 
	 * @param activator The component's bundle activator
	 * @return The path of the jar
	 */
	public static String packComponent(Class<?> activator) throws IOException, URISyntaxException {
		File folder = new File(activator.getResource(activator.getSimpleName() + ".class").toURI())
				.getParentFile();
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.putValue("Bundle-ManifestVersion", "2");
		attributes.putValue("Bundle-SymbolicName", activator.getName());
		attributes.putValue("Bundle-Activator", activator.getName());
		File jar = File.createTempFile(activator.getSimpleName(), ".jar");
		jar.deleteOnExit();
		String path = activator.getPackage().getName().replace('.', '/') + "/";
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			for (File file : folder.listFiles((dir, fileName) -> fileName.endsWith(".class"))) {
				out.putNextEntry(new JarEntry(path + file.getName()));
				Files.copy(file.toPath(), out);
			}
		}
		return jar.getAbsolutePath();
	}
}
