/*
 * Runs one component per configuration held by the OSGi Configuration Admin service, using a
 * managed service factory that the bundle registers when it starts. Each call to the factory's
 * updated method with a new pid creates a fresh instance of the concrete subclass. It then pairs
 * that instance with a new ComponentContext and starts it. A later update for the same pid stops
 * that pair and restarts the same instance with a new context. Deleting the pid or stopping the
 * bundle stops the component and its context and drops both. All state lives in two maps keyed by
 * pid, and every entry point locks the outer activator object.
 */
package nus.dtn.middleware.api;

import android.util.Log;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;

public abstract class MultipleInstanceActivator implements BundleActivator, ComponentActivator
{
    /**
     * Non-null only between a successful start and the next stop; updated ignores configurations
     * while it is null.
     */
    private BundleContext bundleContext = null;
    private ServiceRegistration managedServiceFactory = null;
    /**
     * Maps each pid to its own activator instance; after each call returns, contextMap holds a
     * running context for the same set of pids.
     */
    private Map<String, ComponentActivator> componentMap = new HashMap<String, ComponentActivator>();
    private Map<String, ComponentContext> contextMap = new HashMap<String, ComponentContext>();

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
        // start, stop, updated and deleted all lock this same object, so the two plain HashMaps
        // are never touched by two callbacks at once.
        synchronized (this) {
            try {
                bundleContext = context;
                Dictionary<String, String> dict = new Hashtable<String, String>();
                // The factory PID is the runtime subclass name, so configurations must be created
                // under that name to reach this factory.
                dict.put(Constants.SERVICE_PID, getClass().getName());
                managedServiceFactory = bundleContext.registerService(
                        ManagedServiceFactory.class.getName(),
                        new ComponentManagedServiceFactory(),
                        dict);
            } catch (Exception e) {
                Log.e("DtnMiddleware", "Component start(): Unable to register Managed Service Factory " +
                        this.getClass().getName(), e);
                // Clearing the context makes any later updated call a no-op before the exception
                // goes back to the framework.
                bundleContext = null;
                if (managedServiceFactory != null) {
                    managedServiceFactory.unregister();
                    managedServiceFactory = null;
                }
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
                // Each pid is handled in its own try blocks, so one failing component is logged
                // and the loop still stops the rest.
                Set<Map.Entry<String, ComponentActivator>> entries = componentMap.entrySet();
                for (Map.Entry<String, ComponentActivator> entry : entries) {
                    ComponentContext componentContext = null;
                    try {
                        ComponentActivator componentActivator = entry.getValue();
                        String pid = entry.getKey();
                        componentContext = contextMap.get(pid);
                        componentActivator.stopComponent(componentContext);
                    } catch (Exception e) {
                        Log.e("DtnMiddleware", "Component stop(): Unable to stop a component " +
                                this.getClass().getName(), e);
                    }
                    // The context is stopped even when stopComponent threw, so its resources are
                    // released either way.
                    try {
                        componentContext.stop();
                    } catch (Exception e) {
                        Log.e("DtnMiddleware", "Component stop(): Unable to stop component context", e);
                    }
                }

                if (managedServiceFactory != null) {
                    managedServiceFactory.unregister();
                }
            } catch (Exception e) {
                Log.e("DtnMiddleware", "Component stop(): Unable to stop components due to unexpected problem", e);
                throw e;
            } finally {
                // Runs even when stopping fails, so a restart of the bundle begins with empty maps
                // and no registration.
                managedServiceFactory = null;
                bundleContext = null;
                componentMap.clear();
                contextMap.clear();
            }
        }
    }

    private class ComponentManagedServiceFactory implements ManagedServiceFactory
    {
        @SuppressWarnings("unchecked")
        @Override
        public void updated(String pid, Dictionary cfg) throws ConfigurationException
        {
            // Locks the outer activator rather than the factory, so these callbacks wait for start
            // or stop to finish.
            synchronized (MultipleInstanceActivator.this) {
                try {
                    if (bundleContext == null) {
                        return;
                    }

                    ComponentActivator ca = null;
                    // A new pid gets a new object of the concrete subclass, created reflectively,
                    // so the subclass needs an accessible no-argument constructor.
                    if (componentMap.containsKey(pid) == false) {
                        try {
                            ca = MultipleInstanceActivator.this.getClass().newInstance();
                            componentMap.put(pid, ca);
                        } catch (Exception e) {
                            Log.e("DtnMiddleware", "Component updated(): Problem creating new component instance " +
                                    MultipleInstanceActivator.this.getClass().getName());
                            throw e;
                        }
                    } else {
                        // For a known pid the same activator object is reused. For example, a
                        // second update for pid "x" stops instance A with context C1, stops C1,
                        // then starts A again with a new C2 and the new settings.
                        ca = componentMap.get(pid);
                        ComponentContext context = contextMap.get(pid);
                        try {
                            ca.stopComponent(context);
                        } catch (Exception e) {
                            Log.e("DtnMiddleware", "Component updated(): Problem stopping component " +
                                    MultipleInstanceActivator.this.getClass().getName(), e);
                        }
                        try {
                            context.stop();
                        } catch (Exception e) {
                            Log.e("DtnMiddleware", "Component updated(): Unable to stop component context", e);
                        }
                        // The stale context is dropped before the new one is made, so a failure
                        // below cannot leave it in the map.
                        contextMap.remove(pid);
                    }

                    ComponentContext componentContext = null;
                    try {
                        componentContext = new ComponentContext(MultipleInstanceActivator.this.bundleContext);
                        // The listener ignores every middleware event, so the component only sees
                        // what it asks its context for itself.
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
                    // Stored before startComponent runs, so the failure handler below can find and
                    // stop this context if startup throws.
                    contextMap.put(pid, componentContext);

                    // A null configuration is passed on as a null ComponentConfiguration rather
                    // than an empty one.
                    ComponentConfiguration cc = null;
                    if (cfg != null)
                        cc = new ComponentConfiguration(cfg);

                    try {
                        ca.startComponent(componentContext, cc);
                    } catch (Exception e) {
                        Log.e("DtnMiddleware", "Component updated(): Problem while starting component " +
                                MultipleInstanceActivator.this.getClass().getName());
                        throw e;
                    }
                } catch (Exception e) {
                    // Any failure stops the pid's context and forgets both entries. The next
                    // update for that pid then builds a fresh activator instance instead of
                    // reusing the failed one.
                    Log.e("DtnMiddleware", "Component updated(): Problem while updating with new configuration", e);
                    ComponentContext context = contextMap.get(pid);
                    try {
                        if (context != null)
                            context.stop();
                    } catch (Exception e2) {
                        // Do nothing
                    }

                    componentMap.remove(pid);
                    contextMap.remove(pid);

                    // The null property name means the error is not tied to one configuration key.
                    throw new ConfigurationException(null, "Exception while updating with new configuration", e);
                }
            }
        }

        @Override
        public String getName()
        {
            // Reports the concrete subclass name, which is also the factory PID registered in
            // start.
            return MultipleInstanceActivator.this.getClass().getName();
        }

        @Override
        public void deleted(String pid)
        {
            // For an unknown pid both lookups give null, so each stop call throws inside its own
            // try, is logged, and the removals change nothing.
            synchronized (MultipleInstanceActivator.this) {
                try {
                    ComponentActivator ca = componentMap.get(pid);
                    ComponentContext context = contextMap.get(pid);
                    try {
                        ca.stopComponent(context);
                    } catch (Exception e) {
                        Log.e("DtnMiddleware", "Component deleted(): Unable to stop component " +
                                MultipleInstanceActivator.this.getClass().getName(), e);
                    }
                    try {
                        context.stop();
                    } catch (Exception e) {
                        Log.e("DtnMiddleware", "Component deleted(): Unable to stop component's context", e);
                    }
                } catch (Exception e) {
                    Log.e("DtnMiddleware", "Component deleted(): Unable to stop component and its context", e);
                } finally {
                    // Removal sits in finally so the pid is forgotten even if stopping it failed.
                    componentMap.remove(pid);
                    contextMap.remove(pid);
                }
            }
        }
    }
}
