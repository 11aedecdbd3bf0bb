package nus.dtn.middleware.api;

import android.util.Log;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * Base activator that runs a single component instance, driven by a ManagedService registered
 * under the subclass name. Every configuration update restarts the instance with a new context.
 * The state fields are changed only while holding the lock on this activator.
 */
public abstract class SingleInstanceActivator implements BundleActivator, ComponentActivator
{
    private BundleContext bundleContext = null;
    private ServiceRegistration managedService = null;
    private ComponentContext componentContext = null; 

    /**
     * Implements BundleActivator.start(). Do not modify the body of this method.
     *
     * @param context The execution context of the bundle being started.
     * @throws Exception If this method throws an exception, this bundle is
     *                   marked as stopped and the framework will remove this bundle's
     *                   listeners, unregister all services registered by this bundle, and
     *                   release all services used by this bundle.
     */
    @Override
    public void start(BundleContext context) throws Exception
    {
        synchronized (this) {
            try {
                bundleContext = context;
                Dictionary<String, String> dict = new Hashtable<String, String>();
                // The service PID is the concrete subclass name, so configuration is looked up per
                // subclass.
                dict.put(Constants.SERVICE_PID, this.getClass().getName());
                managedService = bundleContext.registerService(
                        ManagedService.class.getName(),
                        new ComponentManagedService(),
                        dict);
            } catch (Exception e) {
                // Clearing bundleContext makes any late updated() call return without starting the
                // component.
                bundleContext = null;
                if (managedService != null) {
                    managedService.unregister();
                    managedService = null;                    
                }
                Log.e("DtnMiddleware", "Component start(): Unable to register Managed Service " +
							this.getClass().getName(), e);
                throw e;
            }
        }
    }

    /**
     * Implements BundleActivator.stop(). Do not modify the body of this method.
     *
     * @param context The execution context of the bundle being stopped 
     *                (not used).
     * @throws Exception If this method throws an exception, the
     *                   bundle is still marked as stopped, and the framework will remove
     *                   the bundle's listeners, unregister all services registered by the
     *                   bundle, and release all services used by the bundle.
     */
    @Override
    public void stop(BundleContext context) throws Exception
    {
        synchronized (this) {
            try {
	            // The service is unregistered first, so no new updated() call can start a
	            // component while this one is being stopped.
	            if (managedService != null) {
	                managedService.unregister();
	            }            
	            if (componentContext != null) {
	            	// stopComponent runs before the context is stopped, while the component can
	            	// still use the context.
	            	stopComponent(componentContext);
	                componentContext.stop();                
	            }
            } catch (Exception e) {
				Log.e("DtnMiddleware", "Component stop(): Unable to stop component " +
							this.getClass().getName(), e);
                // If stopComponent threw, the context is still stopped on a best-effort basis
                // before the original exception is rethrown.
                try {
                	componentContext.stop();
                }
                catch (Exception e2) {
                	// Do nothing
                }                
				throw e;
            } finally {
	            // References are cleared in finally, so a later start begins from a clean state
	            // even after a failed stop.
	            managedService = null;
	            bundleContext = null;
	            componentContext = null;
            }
        }
    }

    private class ComponentManagedService implements ManagedService
    {
        @SuppressWarnings("unchecked")
        @Override
        public void updated(Dictionary dict) throws ConfigurationException
        {
			synchronized (SingleInstanceActivator.this) {
				try {
		            // Returns when the bundle is not started, so updates before start or after
		            // stop have no effect.
		            if (bundleContext == null) {
		                return;
		            }
	
		            // Each update is a full restart. The component is stopped, its context is
		            // discarded, and a new context is created. Errors while stopping are logged
		            // but do not block the restart.
		            if (componentContext != null) {
		                try {
		                	stopComponent(componentContext);
		                } catch (Exception e) {
							Log.e("DtnMiddleware", "Component updated(): Unable to stop component " +
										SingleInstanceActivator.this.getClass().getName(), e);
		                }
		                try {
		                    componentContext.stop();
		                } catch (Exception e) {
							Log.e("DtnMiddleware", "Component updated(): Unable to stop component context", e);
		                }
		                componentContext = null;
		            }
		            try {
		                componentContext = new ComponentContext(bundleContext);
		                componentContext.start(new MiddlewareListener() {
		                    @Override
		                    public void onMiddlewareEvent(MiddlewareEvent event)
		                    {
		                        // do nothing
		                    }
		                });
					} catch (Exception e) {
						Log.e("DtnMiddleware", "Component updated(): Problem creating/starting new component context");
						throw e;
					}
                    ComponentConfiguration cc = null;
                    // A null dictionary, meaning no configuration exists yet, is passed to the
                    // component as null.
                    if (dict != null)
                        cc = new ComponentConfiguration(dict);

                    try {
                    	startComponent(componentContext, cc);
                    } catch (Exception e) {
						Log.e("DtnMiddleware", "Component updated(): Problem while starting component " +
									SingleInstanceActivator.this.getClass().getName());
						throw e;
	                }
				} catch (Exception e) {
					Log.e("DtnMiddleware", "Component updated(): Problem while updating with new configuration", e);
					// On failure the new context is stopped and dropped, which leaves the
					// component not running until the next update.
					try {
						if (componentContext != null)
							componentContext.stop();
					} catch (Exception e2) {
	                	// Do nothing
	                }

					componentContext = null;

					throw new ConfigurationException(null, "Exception while updating with new configuration", e);
				}
			}
		}
    }
}
