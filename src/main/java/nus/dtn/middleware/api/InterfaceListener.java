package nus.dtn.middleware.api;

/**
 * Local counterpart of InterfaceAidlListener, without binder or RemoteException.
 */
public interface InterfaceListener {
    /**
     * Called when a interface event occurs.
     * 
     * @param event
     *            The event that occurred.
     */
    public void onInterfaceEvent(InterfaceEvent event);
}
