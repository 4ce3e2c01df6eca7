/*
 * Holds a message id, a SOPMethodType and a byte payload for local content, with storage in the
 * generic base class. The type can be given as an enum or as an int mapped by
 * SOPMethodType.fromValue. Parcel and Java serialization paths each convert the type their own
 * way.
 */
package com.evberel.signonphone.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.signonphone.SOPMethodType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SOPLocalContent extends AbstractSOPLocalContent<SOPMethodType> {

	private static final long serialVersionUID = -1049241584891860054L;

	public SOPLocalContent(int msgId, SOPMethodType type, byte[] bytes) {
		
		super(msgId, type, bytes);
    }
	
	/**
	 * Maps the raw int through SOPMethodType.fromValue before handing it to the base class.
	 */
	public SOPLocalContent(int msgId, int typeInt, byte[] bytes) {
		
		super(msgId, SOPMethodType.fromValue(typeInt), bytes);
    }
	
	SOPLocalContent(Parcel source) {
		
		super(source);
		// Expects the type int right after the data that super(source) consumed.
		mType = SOPMethodType.fromValue(source.readInt());
	}
	
	private void writeObject(ObjectOutputStream stream) throws IOException {
	
		stream.writeInt(mMsgId);
		// The type is stored by its text form, so readObject's valueOf needs that text to equal a
		// constant name.
		stream.writeObject(mType.toString());
		stream.write(mBytes);
	}
	
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
	
		mMsgId = stream.readInt();
		mType = SOPMethodType.valueOf((String) stream.readObject());
		// Reads into the array already held in mBytes, so that array's length decides how many
		// bytes are taken.
		stream.read(mBytes);
	}
	
	public static final Parcelable.Creator<SOPLocalContent> CREATOR
			= new Parcelable.Creator<SOPLocalContent>() {
		@Override
		public SOPLocalContent createFromParcel(Parcel in) {
			return new SOPLocalContent(in);
		}

		@Override
		public SOPLocalContent[] newArray(int size) {
			return new SOPLocalContent[size];
		}
	};
	
}
