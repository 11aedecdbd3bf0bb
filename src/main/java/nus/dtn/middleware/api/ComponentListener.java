package nus.dtn.middleware.api;

/**
 * Local counterpart of ComponentAidlListener, without binder or RemoteException.
 */
public interface ComponentListener {
    /**
     * Called when a bundle event occurs.
     * 
     * @param event
     *            The event that occurred.
     */
    public void onComponentEvent(ComponentEvent event);
}
