package nus.dtn.middleware.api;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class representing a DTN interface.
 * 
 */
public class DtnInterface implements Parcelable {
	/** Component that provides this interface. */
	private String componentName;
	
	/** The interface class. */
	private String interfaceName;
	
	/** The (possible empty) configuration that this interface refers to. */
	private String configName;
	
	/** 
	 * Cookie to allow component to differentiate between different clients. 
	 * It will be used by the client when it unregisters the interface from 
	 * the NLRB. 
	 */
	private String cookie;
	
	/** The interface implementation object as an AIDL object. */
	private IBinder binder;
	
	
	/**
	 * Default constructor for a interface. 
	 */
	public DtnInterface() {
		this.componentName = null;
		this.interfaceName = null;
		this.configName = null;
		this.cookie = null;
		this.binder = null;
	}

	/** 
	 * Constructor for a DtnInterface, giving access to component name, interface 
	 * name, config name, and the actual implementation of the interface.
	 * 
	 * @param componentName Name of the component exposing this interface.
	 * @param interfaceName Name of the interface.
	 * @param configName Name of the configuration this interface refers to.
	 * @param cookie Passed by the component to differentiate between different 
	 * 		clients. It will be used by that client when it unregisters from
	 * 		the NLRB.
	 * @param binder The interface implementation object as an AIDL object.
	 */
	public DtnInterface(String componentName, String interfaceName, 
			String configName, String cookie, IBinder binder) {
		this.componentName = componentName;
		this.interfaceName = interfaceName;
		this.configName = configName;
		this.cookie = cookie;
		this.binder = binder;
	}

	/** 
	 * Returns the component exposing this interface.
	 * 
	 * @return The component exposing this interface.
	 */
	public String getComponentName() {
		return componentName; 
	}
	
	/** 
	 * Returns the name of the interface.
	 * 
	 * @return The name of the interface. 
	 */
	public String getInterfaceName() {
		return interfaceName; 
	}
	
	/** 
	 * Returns the name of the configuration this interface refers to.
	 * 
	 * @return The name of the configuration this interface refers to. 
	 */
	public String getConfigName() {
		return configName; 
	}
	
	/** 
	 * Returns the cookie that was passed by the component to differentiate 
	 * between different clients. 
	 * 
	 * @return The cookie passed by the component.
	 */
	public String getCookie() {
		return cookie; 
	}
	
	/** 
	 * Returns the interface implementation object as an AIDL object.
	 * 
	 * @return The interface implementation object as an AIDL object. 
	 */
	public IBinder getBinder() {
		return binder; 
	}

	
	public static final Parcelable.Creator<DtnInterface> CREATOR
        = new Parcelable.Creator<DtnInterface>() {
		public DtnInterface createFromParcel(Parcel in) {
			return new DtnInterface(in);
		}
		
		public DtnInterface[] newArray(int size) {
			return new DtnInterface[size];
		}
	};
	
	private DtnInterface(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * The write order must match readFromParcel exactly: four strings, then the binder.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(componentName);
		out.writeString(interfaceName);	
		out.writeString(configName);	
		out.writeString(cookie);	
		// Sent as a live binder reference, so the receiver calls the implementation rather than a
		// copy of it.
		out.writeStrongBinder(binder);
	}
	
	public void readFromParcel(Parcel in) {
		componentName = in.readString();
		interfaceName = in.readString();
		configName = in.readString();
		cookie = in.readString();
		// The binder comes last, matching its position in writeToParcel.
		binder = in.readStrongBinder();
	}

	public int describeContents() {
		return 0;
	}	
	
}
