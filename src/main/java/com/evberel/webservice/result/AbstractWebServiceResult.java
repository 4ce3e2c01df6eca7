/*
 * Base for SOAP results holding the request id; subclasses overwrite the default "empty" while
 * parsing.
 */
package com.evberel.webservice.result;

public abstract class AbstractWebServiceResult {
	protected String mRequestId = "empty";

	public String getRequestId() {
		return mRequestId;
	}

}
