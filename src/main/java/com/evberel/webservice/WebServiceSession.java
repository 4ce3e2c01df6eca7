/*
 * Holds a user's login credentials and tracks how long an authenticated web service session stays
 * usable. The session is valid from the last authentication date for mSessionTimeout milliseconds.
 * updateWebServiceSession restarts that window and disableWebServiceSession ends it. The object
 * can pass between Android components as a Parcel.
 */
package com.evberel.webservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;

import java.util.Date;

/**
 * 
 * Container for the login data and the session info.
 *
 */
public class WebServiceSession implements Parcelable {
	
	private Date mLastAuthentificationDate;
	/**
	 * Milliseconds added to the last authentication time; 0 marks sessions as disabled, and with 0
	 * the timeout date equals the authentication date, so validity ends at once.
	 */
	private int mSessionTimeout;
	
	private String mUser;
	private String mPassword;
	
	public WebServiceSession() {
		// Needs AppContext.mResources to be set, since the default timeout comes from an app
		// resource.
		this(null, AppContext.mResources.getInteger(R.integer.pref_default_session_timeout));
	}
	
	
	public WebServiceSession(Date lastAuthentificationDate) {
		this(lastAuthentificationDate, AppContext.mResources.getInteger(R.integer.pref_default_session_timeout));
	}
	
	public WebServiceSession(Date lastAuthentificationDate, int sessionTimeout) {
		mLastAuthentificationDate = lastAuthentificationDate;
		mSessionTimeout = sessionTimeout;
	}
	
	public WebServiceSession(Parcel source) {
		long timeInMillis = source.readLong();
		// writeToParcel stores -1 for a missing date, and only positive values restore a Date, so
		// a date of exactly 0 also comes back as null.
		if (timeInMillis>0) {
			mLastAuthentificationDate = new Date(timeInMillis);
		}
		mSessionTimeout = source.readInt();
		mUser = source.readString();
		mPassword = source.readString();
	}
	
	public void disableWebServiceSession() {
		mLastAuthentificationDate = null;
	}
	
	public void updateWebServiceSession() {
		mLastAuthentificationDate = new Date();
	}
	
	public boolean isWebServiceSessionEnabled() {
		// Looks only at the timeout, not at whether a login has happened.
		return mSessionTimeout != 0;
	}
	
	public boolean isSessionStillValid() {
		Date timeoutDate = getSessionTimeOutDate();
		// With no authentication date there is no timeout date, so the session counts as invalid.
		return timeoutDate != null ? new Date().before(timeoutDate) : false;
	}
	
	public Date getSessionTimeOutDate() {
		if (mLastAuthentificationDate != null)
			return new Date(mLastAuthentificationDate.getTime() + mSessionTimeout);
		return null;
	}
	
	public long getMillisSessionIsStillValid() {
		Date timeoutDate = getSessionTimeOutDate();
		if (mLastAuthentificationDate != null && timeoutDate != null) {
			Date currentDate = new Date();
			// For example, authentication at 1,000,000 ms with a timeout of 600,000 gives a
			// timeout date of 1,600,000; at 1,500,000 this returns 100,000, and from 1,600,000 on
			// it returns 0 instead of a negative value.
			long diff = timeoutDate.getTime() - currentDate.getTime();
			return diff > 0 ? diff : 0;
		}
		return 0;
	}

	public Date getLastAuthentificationDate() {
		return mLastAuthentificationDate;
	}

	public void setLastAuthentificationDate(Date lastAuthentificationDate) {
		mLastAuthentificationDate = lastAuthentificationDate;
	}

	public int getSessionTimeout() {
		return mSessionTimeout;
	}

	public void setSessionTimeout(int sessionTimeout) {
		mSessionTimeout = sessionTimeout;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// -1 stands for no date, and the Parcel constructor reads any non-positive value back as
		// null.
		if (mLastAuthentificationDate != null)
			dest.writeLong(mLastAuthentificationDate.getTime());
		else
			dest.writeLong(-1);
		// The order of date, timeout, user and password here must match the reads in the Parcel
		// constructor.
		dest.writeInt(mSessionTimeout);
		dest.writeString(mUser);
		dest.writeString(mPassword);
	}
	
	public String getUser() {
		return mUser;
	}


	public void setUser(String user) {
		this.mUser = user;
	}


	public String getPassword() {
		return mPassword;
	}


	public void setPassword(String password) {
		this.mPassword = password;
	}


	public static final Parcelable.Creator<WebServiceSession> CREATOR = new Parcelable.Creator<WebServiceSession>() {
		@Override
		public WebServiceSession createFromParcel(Parcel in) {
			return new WebServiceSession(in);
		}

		@Override
		public WebServiceSession[] newArray(int size) {
			return new WebServiceSession[size];
		}
	};
}
