package nus.dtn.middleware.api;

/**
 * Interface used for defining Bundle Activators.
 * 
 */
public interface ComponentActivator {
	/**
	 * Starts the bundle.
	 * 
	 * @param context The bundle's context.
	 * @param configuration The bundle's configuration data.
	 */
	public void startComponent(ComponentContext context, ComponentConfiguration configuration) throws Exception;
	
	/**
	 * Stops the bundle.
	 * 
	 * @param context The bundle's context.
	 */
	public void stopComponent(ComponentContext context) throws Exception;
}
