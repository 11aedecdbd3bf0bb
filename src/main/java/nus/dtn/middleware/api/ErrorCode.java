/*
 * Error value made of an integer code and an optional message that can be sent between processes
 * as a Parcelable. Constructors fill in either part or both, defaulting to 0 and null. Both are
 * written as an int followed by a string, and read back in the same order.
 */
package nus.dtn.middleware.api;

import android.os.Parcel;
import android.os.Parcelable;

public class ErrorCode
	implements Parcelable
{
	public ErrorCode()
	{
		myErrorCode = 0;
		myErrorString = null;
	}
	public ErrorCode(String errorString)
	{
		myErrorCode = 0;
		myErrorString = errorString;
	}
	public ErrorCode(int errorCode)
	{
		myErrorCode = errorCode;
		myErrorString = null;
	}
	public ErrorCode(int errorCode, String errorString)
	{
		myErrorCode = errorCode;
		myErrorString = errorString;
	}
	public int errorCode() { return myErrorCode; }
	public void setErrorCode(int errorCode) { myErrorCode = errorCode; }
	public String errorString() { return myErrorString; }
	public void setErrorString(String errorString) { myErrorString = errorString; }


    /**
     * Rebuilds instances on the receiving side through the private parcel constructor.
     */
    public static final Parcelable.Creator<ErrorCode> CREATOR
            = new Parcelable.Creator<ErrorCode>() {
        public ErrorCode createFromParcel(Parcel in) {
            return new ErrorCode(in);
        }

        public ErrorCode[] newArray(int size) {
            return new ErrorCode[size];
        }
    };

    private ErrorCode(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The order here, int then string, must match readFromParcel.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(myErrorCode);
        out.writeString(myErrorString);
    }

    /**
     * Overwrites both fields, so an existing instance can also be refilled from a parcel.
     */
    public void readFromParcel(Parcel in) {
        myErrorCode = in.readInt();
        myErrorString = in.readString();
    }

    /**
     * 0 means the flattened form holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }


	private int myErrorCode;
	private String myErrorString;
}
