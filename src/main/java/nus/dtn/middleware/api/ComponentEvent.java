package nus.dtn.middleware.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class representing a bundle specific event.
 * 
 */
public class ComponentEvent implements Parcelable {
	/** 
	 * The bundle has been loaded, its class is defined, and the instance of the
	 * component is created.
	 */
	public static final int COMPONENT_LOADED = 1;
	/** 
	 * The bundle has been unloaded and associated resources released. 
	 */
	public static final int COMPONENT_UNLOADED = 2;
	/**
	 *  The bundle is about to be activated. This bundle state is entered after a 
	 *  start() has been called but prior to activating the bundle.
	 */
	public static final int COMPONENT_STARTING = 3;
	/** 
	 * The bundle has been started and is now running. 
	 */
	public static final int COMPONENT_STARTED = 4;
	/** 
	 * The bundle is about to be de-activated. This bundle state is entered after 
	 * a stop() has been called but prior to de-activating the component.
	 */
	public static final int COMPONENT_STOPPING = 5;
	/** 
	 * The bundle has been stopped and is in the process of being unloaded. 
	 */
	public static final int COMPONENT_STOPPED = 6;
	/** 
	 * The bundle has been updated.
     */
	public static final int COMPONENT_UPDATED = 7;

	/** The type of event that occurred. */
	private int eventType;
	/** The component associated with this event. */
	private String componentName;
	
	/** 
	 * Default constructor for a component event. 
	 */
	public ComponentEvent() {
		// 0 matches none of the COMPONENT_ constants, which start at 1.
		this.eventType = 0;
		this.componentName = null;
	}
	
	/** 
	 * Constructor for a component event which takes as arguments the type of 
	 * event and the component that the event belongs to.
	 * 
	 * @param eventType The type of event that occurred.
	 * @param componentName The component that this event belongs to.
	 */
	public ComponentEvent(int eventType, String componentName) {
		this.eventType = eventType;
		this.componentName = componentName;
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
	 * Returns a reference to the component that this bundle event belongs to. 
	 * 
	 * @return The component that this bundle event belongs to.
	 */
	public String getComponentName() {
		return componentName;
	}
	
	
	/**
	 * Required by Parcelable; the ComponentAidlListener stub uses it to rebuild events from a
	 * parcel.
	 */
	public static final Parcelable.Creator<ComponentEvent> CREATOR
        = new Parcelable.Creator<ComponentEvent>() {
		public ComponentEvent createFromParcel(Parcel in) {
			return new ComponentEvent(in);
		}
		
		public ComponentEvent[] newArray(int size) {
			return new ComponentEvent[size];
		}
	};
	
	/**
	 * Private so parcel-based construction goes only through CREATOR.
	 */
	private ComponentEvent(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * Field order here must match readFromParcel: the int type first, then the name, which may be
	 * null.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(eventType);
		out.writeString(componentName);	
	}
	
	/**
	 * Overwrites both fields, so an instance can be refilled from another parcel.
	 */
	public void readFromParcel(Parcel in) {
		eventType = in.readInt();
		componentName = in.readString();
	}

	public int describeContents() {
		return 0;
	}	
}
