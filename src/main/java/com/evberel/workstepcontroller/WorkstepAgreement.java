/*
 * Wraps a map from agreement id to agreement text and answers lookups by falling back first to the
 * "*" entry, then to an empty string.
 */
package com.evberel.workstepcontroller;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class WorkstepAgreement implements Serializable {
	private static final long serialVersionUID = 1523361615559409416L;

	public WorkstepAgreement(HashMap mapOfAgreements) {
		mAgreements = mapOfAgreements;
	}
	
	private HashMap<String, String> mAgreements;
	
	/**
	 * For example, with {"*": "A", "x": "B"}, id "x" gives "B" and id "y" gives "A"; without a "*"
	 * entry, id "y" gives "".
	 */
	public String getAgreement(String agreementId) {
		String agreement = mAgreements.get(agreementId);
		
		// if no agreement for given id found -> use the default: *
		if (agreement == null) {
			agreement = mAgreements.get("*");
		}
		
		if (agreement == null) {
			return "";
		}
		
		return agreement;
	}
	
	public WorkstepAgreement getDeepCopy() {
		return new WorkstepAgreement(deepCopyAgreements(mAgreements));
	}

	/**
	 * Copying the entries into a new map is enough because String values are immutable; a null map
	 * stays null.
	 */
	private static HashMap<String, String> deepCopyAgreements(
			HashMap<String, String> agreements) {
		if (agreements == null)
			return null;
		
		HashMap<String, String> agreementsCopy = new HashMap<String, String>();
		for (Map.Entry<String, String> ent : agreements.entrySet()) {
			agreementsCopy.put(ent.getKey(), ent.getValue());
		}
		
		return agreementsCopy;
	}
}
