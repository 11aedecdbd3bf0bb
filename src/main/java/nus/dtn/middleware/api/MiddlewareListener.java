package nus.dtn.middleware.api;

/**
 * Local counterpart of MiddlewareAidlListener, without binder or RemoteException.
 */
public interface MiddlewareListener {
    /**
     * Called when a middleware event occurs.
     * 
     * @param event
     *            The event that occurred.
     */
    public void onMiddlewareEvent(MiddlewareEvent event);
}
