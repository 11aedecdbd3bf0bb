package nus.dtn.middleware.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class representing a interface specific event.
 * 
 */
public class InterfaceEvent implements Parcelable {
	/** The component has provided an interface for public consumption. */
	public static final int INTERFACE_REGISTERED = 1;
	/** The component will soon unregister its interface from public consumption. */
	public static final int INTERFACE_UNREGISTERING = 2;
	/**
	 * Values 1 to 3 are used; 0, the default type, matches none of them.
	 */
	public static final int INTERFACE_MODIFIED = 3;

	/** The type of event that occurred. */
	private int eventType;
	/** The interface associated with this event. */
	private String interfaceName;
	/** The component associated with this event. */
	private String componentName;
	/** The configuration associated with this event. */
	private String configName;
	
	/** 
	 * Default constructor for a interface event. 
	 */
	public InterfaceEvent() {
		// Type 0 matches none of the INTERFACE_ constants.
		this.eventType = 0;
		this.interfaceName = null;
		this.componentName = null;
		this.configName = null;
	}
	
	/** 
	 * Constructor for a interface event which takes as arguments the type of 
	 * event, the component that the event belongs to, its interface, and the
	 * possibly empty associated configuration.
	 * 
	 * @param eventType The type of event that occurred.
	 * @param interfaceName The interface that this event belongs to.
	 * @param componentName The component that this event belongs to.
	 * @param configName The configuration that this event belongs to.
	 */
	public InterfaceEvent(int eventType, String interfaceName, String componentName, 
			String configName) {
		this.eventType = eventType;
		this.interfaceName = interfaceName;
		this.componentName = componentName;
		this.configName = configName;
	}

	/** 
	 * Returns the type representing the type of event that occured. 
	 * 
	 * @return The type of event that occurred.
	 */
	public int getEventType() {
		return eventType;
	}

	/** 
	 * Returns a reference to the component that this interface event belongs to. 
	 * 
	 * @return The component that this interface event belongs to.
	 */
	public String getComponentName() {
		return componentName;
	}
	
	/** 
	 * Returns a reference to the interface that this interface event belongs to. 
	 * 
	 * @return The interface that this interface event belongs to.
	 */
	public String getInterfaceName() {
		return interfaceName;
	}
	
	/** 
	 * Returns a reference to the configuration that this interface event belongs to.
	 *  
	 * @return The configuration that this interface event belongs to.
	 */
	public String getConfigName() {
		return configName;
	}	
	
	/**
	 * Required by Parcelable; the InterfaceAidlListener stub uses it to rebuild events.
	 */
	public static final Parcelable.Creator<InterfaceEvent> CREATOR
        = new Parcelable.Creator<InterfaceEvent>() {
		public InterfaceEvent createFromParcel(Parcel in) {
			return new InterfaceEvent(in);
		}
		
		public InterfaceEvent[] newArray(int size) {
			return new InterfaceEvent[size];
		}
	};
	
	private InterfaceEvent(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * Order is type, interface, component, config, following the constructor's arguments;
	 * readFromParcel must read in the same order or the names swap.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(eventType);
		out.writeString(interfaceName);	
		out.writeString(componentName);	
		out.writeString(configName);	
	}
	
	/**
	 * Overwrites all four fields, so an instance can be refilled from another parcel.
	 */
	public void readFromParcel(Parcel in) {
		eventType = in.readInt();
		interfaceName = in.readString();
		componentName = in.readString();
		configName = in.readString();
	}

	public int describeContents() {
		return 0;
	}	
}
