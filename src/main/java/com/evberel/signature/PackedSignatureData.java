/*
 * Holds a signature string with two integers, a packing method value and a packet count, through
 * plain getters and setters that check nothing.
 */
package com.evberel.signature;

/**
 * this class is used for packing up data
 */
public class PackedSignatureData {
	/**
	 * Starts as an empty string, not null, so the getter returns "" until a value is set; both
	 * integers start at zero.
	 */
	private String _signatureAsString = "";
	private int _packingMethode;
	private int _nrOfPackets;

	public String getSignatureAsString() {
		return _signatureAsString;
	}

	public void setSignatureAsString(String _signatureAsString) {
		this._signatureAsString = _signatureAsString;
	}

	public int getPackingMethode() {
		return _packingMethode;
	}

	public void setPackingMethode(int _packingMethode) {
		this._packingMethode = _packingMethode;
	}

	public int getNrOfPackets() {
		return _nrOfPackets;
	}

	public void setNrOfPackets(int _nrOfPackets) {
		this._nrOfPackets = _nrOfPackets;
	}
}
