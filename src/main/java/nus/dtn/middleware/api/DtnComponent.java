package nus.dtn.middleware.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Class representing a DTN component, which is just a jar file with a set
 * of interfaces.
 * 
 */
public class DtnComponent implements Parcelable {
	/** Location of the jar file containing the component class. */
	private String jarLocation;
	
	/** List of interface classes provided by this component. */
	private List<String> interfaceList;
	
	
	/**
	 * Default constructor for a DtnComponent. 
	 */
	public DtnComponent() {
		this.jarLocation = null;
		// Starts with an empty list rather than null so writeToParcel can always read its size.
		this.interfaceList = new ArrayList<String>();
	}
	
	/**
	 * Constructor for a DtnComponent with the path to the jar file and a list
	 * of interfaces provided by this component. 
	 * 
	 * @param jarLocation Path to the component jar.
	 * @param interfaceList The list of interfaces provided by this component.
	 */
	public DtnComponent(String jarLocation, List<String> interfaceList) {
		this.jarLocation = jarLocation;
		// The list is copied, so later changes to the caller's list do not reach this component; a
		// null list throws NullPointerException.
		this.interfaceList = new ArrayList<String>(interfaceList);
	}

	/** 
	 * Returns the location of the component jar.
	 * 
	 * @return The location of the component jar.
	 */
	public String getJarLocation() {
		return jarLocation;
	}

	/** 
	 * Returns a reference to the list of interfaces that this component provides. 
	 * 
	 * @return A reference to the list of interfaces that this component provides.
	 */
	public List<String> getInterfaceList() {
		// Returns the internal list itself, so changes by the caller alter this component.
		return interfaceList;
	}
	
	
	public static final Parcelable.Creator<DtnComponent> CREATOR
        = new Parcelable.Creator<DtnComponent>() {
		public DtnComponent createFromParcel(Parcel in) {
			return new DtnComponent(in);
		}
		
		public DtnComponent[] newArray(int size) {
			return new DtnComponent[size];
		}
	};
	
	private DtnComponent(Parcel in) {
		// The list must exist before readFromParcel, which clears it and then fills it.
		this.interfaceList = new ArrayList<String>();
		readFromParcel(in);
	}
	
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(jarLocation);
		// The count is written before the names so readFromParcel knows how many strings follow;
		// an empty list writes 0.
		out.writeInt(interfaceList.size());
		for (String interfaceName:interfaceList)
			out.writeString(interfaceName);	
	}
	
	public void readFromParcel(Parcel in) {
		jarLocation = in.readString();
		int numInterfaces = in.readInt();
		// Clearing first keeps a reused instance from keeping names left over from an earlier
		// read.
		interfaceList.clear();
		for (int i=0;i<numInterfaces;i++)
			interfaceList.add(in.readString());
	}

	public int describeContents() {
		return 0;
	}	
	
}
