package nus.dtn.middleware.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class representing a service specific event.
 * 
 */
public class MiddlewareEvent implements Parcelable {
	/**
	 * Event types start at 1, so the default 0 matches none of them.
	 */
	public static final int MIDDLEWARE_STARTED = 1;
	public static final int MIDDLEWARE_STOPPING = 2;
	public static final int MIDDLEWARE_FAILED = 3;

	/** The type of event that occurred. */
	private int eventType;
	
	/** 
	 * Default constructor for a service event. 
	 */
	public MiddlewareEvent() {
		this.eventType = 0;
	}
	
	/** 
	 * Constructor for a service event which takes as argument the type of event,
	 * 
	 * @param eventType The type of event of the event instance.
	 */
	public MiddlewareEvent(int eventType) {
		this.eventType = eventType;
	}

	/** 
	 * Returns the type representing the type of event that occured. 
	 * 
	 * @return The type of event of the event instance.
	 */
	public int getEventType() {
		return eventType;
	}
	
	public static final Parcelable.Creator<MiddlewareEvent> CREATOR
        = new Parcelable.Creator<MiddlewareEvent>() {
		public MiddlewareEvent createFromParcel(Parcel in) {
			return new MiddlewareEvent(in);
		}
		
		public MiddlewareEvent[] newArray(int size) {
			return new MiddlewareEvent[size];
		}
	};
	
	private MiddlewareEvent(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * Only the type is sent; readFromParcel reads that single int back.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(eventType);
	}
	
	public void readFromParcel(Parcel in) {
		eventType = in.readInt();
	}

	public int describeContents() {
		return 0;
	}	

}
