/*
 * Reads license details from a SOAP response element, or from a parcel, into a maximum device
 * count and four parallel arrays in which one index describes one license. The element constructor
 * fills working lists with active licenses only and turns them into arrays at the end. The parcel
 * constructor reads the arrays directly, so the lists stay empty there. writeToParcel and the
 * parcel constructor must keep the same field order.
 */
package com.evberel.webservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class GetLicenseDetailsForUserResult implements Parcelable {
	private int maxDevices;
	private String[] clientIdentifier;
	private String[] productString;
	private String[] productVersionString;
	private String[] productMaxReleaseDate;
	
	/**
	 * Working lists used only while parsing an element; they grow together, so index i refers to
	 * the same license in each.
	 */
	private List<String> clients = new ArrayList<String>();
	private List<String> productStringList = new ArrayList<String>();
	private List<String> productVersionList = new ArrayList<String>();
	private List<String> productDateList = new ArrayList<String>();

	
	public int getMaxDevices() {
		return maxDevices;
	}

	public String[] getClientIdentifiers() {
		return clientIdentifier;
	}

	public String[] getProductString() {
		return productString;
	}

	public String[] getProductVersionString() {
		return productVersionString;
	}

	public String[] getProductMaxReleaseDate() {
		return productMaxReleaseDate;
	}
	
	public GetLicenseDetailsForUserResult(Element pGetLicenseDetailsForUserResult) {
		// The element must contain a GetLicenseDetailsForUserResult child whose MaxDevices text is
		// an integer; any other text makes parseInt throw NumberFormatException.
		this.maxDevices = Integer.parseInt(pGetLicenseDetailsForUserResult.getChild("GetLicenseDetailsForUserResult").getChildText("MaxDevices"));
		List<Element> licenseMetaData = pGetLicenseDetailsForUserResult.getChild("GetLicenseDetailsForUserResult").getChild("Licenses").getChildren("LicenseMetaData");
		
		for (Element e : licenseMetaData) {
			
			String tmpClientIdentifier = e.getChildText("ClientIdentifier");
			String tmpProductString = e.getChildText("ProductString");
			String tmpProducctVersionString = e.getChildText("ProductVersionString");
			String tmpProductMaxReleaseDate = e.getChildText("ProductMaxReleaseDate");
			// Every LicenseMetaData needs an Active child, since its text is compared directly
			// below.
			String tmpActive = e.getChildText("Active");
			// only active licenses are taken over
			if(tmpActive.equals("1"))
			{
				clients.add(tmpClientIdentifier);
				productStringList.add(tmpProductString);
				productVersionList.add(tmpProducctVersionString);
				productDateList.add(tmpProductMaxReleaseDate);
			}

		}
		
		// Example: three entries with Active 1, 0 and 1 give arrays of length 2 that hold the
		// first and third license.
		clientIdentifier = clients.toArray(new String[clients.size()]);
		productString = productStringList.toArray(new String[productStringList.size()]);
		productVersionString = productVersionList.toArray(new String[productVersionList.size()]);
		productMaxReleaseDate = productDateList.toArray(new String[productDateList.size()]);
	}
	
	public GetLicenseDetailsForUserResult(Parcel in) {
		maxDevices = in.readInt();
		clientIdentifier = in.createStringArray();
		productString = in.createStringArray();
		productVersionString = in.createStringArray();
		productMaxReleaseDate = in.createStringArray();
	}
	
    public static final Parcelable.Creator<GetLicenseDetailsForUserResult> CREATOR = new Parcelable.Creator<GetLicenseDetailsForUserResult>() {

	    @Override
	    public GetLicenseDetailsForUserResult createFromParcel(Parcel in) {
	        return new GetLicenseDetailsForUserResult(in);
	    }

	    @Override
	    public GetLicenseDetailsForUserResult[] newArray(int size) {
	        return new GetLicenseDetailsForUserResult[size];
	    }

	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the read order in the parcel constructor: the count first, then the
		// client, product, version and date arrays.
		dest.writeInt(maxDevices);
		dest.writeStringArray(clientIdentifier);
		dest.writeStringArray(productString);
		dest.writeStringArray(productVersionString);
		dest.writeStringArray(productMaxReleaseDate);
	}

}
