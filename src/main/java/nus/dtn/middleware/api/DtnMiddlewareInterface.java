package nus.dtn.middleware.api;

import android.os.IBinder;

import java.io.InputStream;
import java.util.List;

/**
 * Operations a client uses to run the DTN middleware, manage components and look up their
 * interfaces.
 */
public interface DtnMiddlewareInterface {
	/**
	 * Starts the DTN service.
	 * 
	 * @throws MiddlewareException The specific exception is indicated in the message.
	 */
	void start(MiddlewareListener listener) throws MiddlewareException;

	/** Stops the DTN service.
	 *
	 * @throws MiddlewareException The specific exception is indicated in the message.
	 */
	void stop() throws MiddlewareException;

	/**
	 * Loads a jar file specified by its path on the local device.
	 *
	 * @param jarFilePath path to local jar file.
	 * @throws MiddlewareException
	 */
	String loadComponent(String jarFilePath, IBinder binder) throws MiddlewareException;

	/**
	 * Unloads a component.
	 *
	 * @param componentName Name of the component.
	 * @throws MiddlewareException
	 */
	void unloadComponent(String componentName) throws MiddlewareException;

	/**
	 * Updates specified component.
	 *
	 * @throws MiddlewareException
	 */
	public void updateComponent(InputStream jarInputStream) throws MiddlewareException;

	/**
	 * Returns the list of interfaces from specified component.
	 *
	 * @param componentName Name of the component.
	 * @return List of interfaces from specified component.
	 * @throws MiddlewareException
	 */
	List<DtnInterface> getProvidedInterfaces(String componentName, IBinder binder) throws MiddlewareException;
	/**
	 * Single-interface form of getProvidedInterfaces, also selected by interface name.
	 */
	DtnInterface getProvidedInterface(String componentName, String interfaceName, IBinder binder) throws MiddlewareException;

	/**
	 * Returns an interface matching the interface name and filter.
	 *
	 * @param interfaceName Name of the interface.
	 * @param filter Criteria to be used for filtering.
	 * @return Specified interface.
	 * @throws MiddlewareException
	 */
	DtnInterface getInterface(String interfaceName, String filter, IBinder binder) throws MiddlewareException;
	/**
	 * List form of getInterface, taking the same three arguments.
	 */
	List<DtnInterface> getInterfaces(String interfaceName, String filter, IBinder binder) throws MiddlewareException;
	/**
	 * The cookie is the one carried by a DtnInterface obtained earlier from this middleware.
	 */
	void ungetInterface(String cookie) throws MiddlewareException;

	/**
	 * Each add method has a matching remove method below.
	 */
	void addComponentListener(ComponentListener listener) throws MiddlewareException;
	void addInterfaceListener(InterfaceListener listener) throws MiddlewareException;
	void addMiddlewareListener(MiddlewareListener listener) throws MiddlewareException;

	void removeComponentListener(ComponentListener listener) throws MiddlewareException;
	void removeInterfaceListener(InterfaceListener listener) throws MiddlewareException;
	void removeMiddlewareListener(MiddlewareListener listener) throws MiddlewareException;

	List<DtnComponent> getComponents() throws MiddlewareException;
}
