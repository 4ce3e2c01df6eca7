/*
 * Each public operation hands its parameters over as name/value pairs, and call builds the request
 * body from them. envelope wraps that body, adding a session security header when one exists. send
 * writes the request, posts it through post or postNtlm, and parses the answer back into the same
 * envelope. WorkstepController calls check the network first and go to serviceUrl; the
 * sign-on-phone, mapping and biometric calls go to the prefix as it stands and skip that check.
 * Header properties are copied from AppMembers when an instance is built, so
 * setAuthInRequestHeaderProperties must run before the no-argument constructor (or before
 * setRequestHeaderPropertiesAndCustomQueryParams) for its credentials to be sent. Every call opens
 * and closes its own connection or client.
 */
package com.evberel.webservice;

import android.graphics.RectF;
import android.text.TextUtils;

import com.evberel.handler.SessionTimeOutHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.CheckString;
import com.evberel.helper.Network;
import com.evberel.helper.UrlUtils;
import com.evberel.helper.XmlHandling;
import com.evberel.pdf.exceptions.NoInternetException;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.thread.GetFlattenedDocumentContentConfiguration;
import com.evberel.workstepcontroller.signature.AdditionalInformationConfigValues;

import exceptions.NtlmAuthenticationException;
import exceptions.WebServiceSoapFaultException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.jdom2.Element;
import org.kobjects.base64.Base64;
import org.repackage.ksoap2.SoapEnvelope;
import org.repackage.ksoap2.SoapFault;
import org.repackage.ksoap2.serialization.SoapObject;
import org.repackage.ksoap2.serialization.SoapSerializationEnvelope;
import org.repackage.xmlpull.v1.XmlPullParserException;

/**
 * SOAP 1.1 client of the signing server (the WorkstepController service) and of the sign-on-phone
 * and biometric services. Each operation is a document/literal call: the request element is named
 * like the operation and holds one child element per parameter, in the service's namespace; the
 * answer is the operation's "...Response" element, whose "...Result" child holds the result
 * (for the WorkstepController, the workstepControllerResult XML as text).
 * <p>
 * The call goes by HTTP POST to the service URL: the URL prefix given by the caller (for the
 * WorkstepController it ends with "/WorkstepController.", to which "svc" is added), followed by the
 * custom query parameters. The request header properties are sent as HTTP headers; an
 * "Authorization" value of the form "username:password" is sent as basic authentication, or, with
 * the NTLM setting on, used for an NTLM handshake. HTTPS goes through the socket factory that
 * SSLConnectionManager installs. A rejected authentication comes back as an IOException that
 * check4AuthError recognises (NtlmAuthenticationException with NTLM), a SOAP fault as
 * WebServiceSoapFaultException.
 */
public class WebService
{
	public static final String PROTOCOL_SEPARATOR = "://";

	/** Namespace of the WorkstepController and sign-on-phone operations. */
	public static final String NAMESPACE = "http://tempuri.org/";
	/** Added to a URL prefix that ends with "WorkstepController.". */
	public static final String SERVICE_EXTENSION = "svc";
	/**
	 * Milliseconds. post uses it as both the connect timeout and the read timeout; the NTLM path
	 * does not use it.
	 */
	public static final int DEFAULT_TIMEOUT = 60000;
	/** Start of the message of the IOException for an HTTP error status, e.g. "HTTP status: 401". */
	public static final String HTTP_STATUS = "HTTP status: ";

	/**
	 * Header key of the credentials. setAuthInRequestHeaderProperties and postNtlm look it up in
	 * exactly this case, while post matches it ignoring case.
	 */
	private static final String AUTHORIZATION = "Authorization";

	/**
	 * Prefix of the service URL. serviceUrl adds "svc" to it for WorkstepController calls;
	 * sign-on-phone, mapping and biometric calls post to it unchanged.
	 */
	private String mURLpre;
	/**
	 * This instance's own copy of the header properties, or null when a constructor without them
	 * was used. Later changes to AppMembers.sRequestHeaderProperties do not reach it.
	 */
	private HashMap<String, String> mRequestHeaderProperties;
	/**
	 * Query string without a leading "?" or "&"; send appends it to every URL. Null or empty adds
	 * nothing.
	 */
	private String mCustomQueryParams;
	/**
	 * Connect and read timeout of post, in milliseconds. Per HttpURLConnection, 0 waits without
	 * limit.
	 */
	private int mTimeout;

	/**
	 * Without a URL prefix: the caller sets it with setURLpre before a call.
	 */
	public WebService()
	{
		// Takes the shared header properties and query parameters as they are at this moment.
		// Credentials set later through setAuthInRequestHeaderProperties do not become part of
		// this instance.
		this(null, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
	}

	public WebService(String urlPre)
	{
		// Leaves headers and query parameters null. Calls from such an instance carry no
		// Authorization header, and with NTLM on, postNtlm refuses them with
		// NtlmAuthenticationException.
		this(urlPre, DEFAULT_TIMEOUT);
	}

	public WebService(String urlPre, int timeout)
	{
		mURLpre = urlPre;
		mTimeout = timeout;
	}

	public WebService(String urlPre, HashMap<String, String> requestHeaderProperties, String customQueryParams)
	{
		this(urlPre, DEFAULT_TIMEOUT);
		setRequestHeaderPropertiesAndCustomQueryParams(requestHeaderProperties, customQueryParams);
	}

	public void setRequestHeaderPropertiesAndCustomQueryParams(HashMap<String, String> requestHeaderProperties,
		String customQueryParams)
	{
		// A shallow copy: entries added to or removed from the caller's map afterwards do not
		// change the headers sent. Null keeps the instance without headers.
		mRequestHeaderProperties = requestHeaderProperties == null ? null
			: new HashMap<String, String>(requestHeaderProperties);
		mCustomQueryParams = customQueryParams;
	}

	public String getURLpre()
	{
		return mURLpre;
	}

	public void setURLpre(String urlPre)
	{
		// Needed before any call of an instance built without a prefix; nothing in this class
		// supplies a default URL.
		mURLpre = urlPre;
	}

	/**
	 * @return the host name of the URL prefix
	 */
	public String getServer()
	{
		return UrlUtils.getServerFromURL(mURLpre);
	}

	/**
	 * @return true if the message is that of a call that the server refused for its authentication
	 */
	public static boolean check4AuthError(String message)
	{
		// Matches the messages that post and postNtlm build, e.g. "HTTP request failed, HTTP
		// status: 401" or "NTLM authentication failed, HTTP status: 407" (401 is
		// HTTP_UNAUTHORIZED, 407 is HTTP_PROXY_AUTH). Any other status, or a null message, gives
		// false.
		return message != null && (message.contains(HTTP_STATUS + HttpURLConnection.HTTP_UNAUTHORIZED)
			|| message.contains(HTTP_STATUS + HttpURLConnection.HTTP_PROXY_AUTH));
	}

	/**
	 * Puts the credentials for the server of urlPre into the shared request header properties as
	 * "Authorization" = "username:password" and keeps them with the workstep document. Without a user
	 * name, and with validateInfoFromPreferences, the user and password of the settings are used if
	 * the settings' server is that of urlPre. Without any user name the header is removed, unless the
	 * SDK's user set it.
	 */
	public static void setAuthInRequestHeaderProperties(String urlPre, String username, String password,
		WorkstepDocument workstepDocument, boolean validateInfoFromPreferences)
	{
		// The settings' credentials are only a fallback when none are passed. They are used only
		// when CheckString.compareServerFromUrls judges the settings' server and urlPre's server
		// to be the same.
		if (TextUtils.isEmpty(username) && validateInfoFromPreferences)
		{
			// The settings' server URL, or the resource default when none is stored.
			String prefServerUrl = AppContext.mPreferences.getString(
				AppContext.mResources.getString(R.string.pref_key_server_url),
				AppContext.mResources.getString(R.string.pref_default_server4_url));
			if (CheckString.compareServerFromUrls(prefServerUrl, urlPre))
			{
				// If the settings hold no user name, username stays null here and the header is
				// removed below.
				username = AppContext.mPreferences.getString(
					AppContext.mResources.getString(R.string.pref_key_server_username), null);
				password = AppContext.mPreferences.getString(
					AppContext.mResources.getString(R.string.pref_key_server_password), null);
			}
		}
		// Created lazily so that the put and remove below work on first use. Instances built
		// earlier keep their own copies and are not affected.
		if (AppMembers.sRequestHeaderProperties == null)
			AppMembers.sRequestHeaderProperties = new HashMap<String, String>();

		if (TextUtils.isEmpty(username))
		{
			// sAuthSetFromMe keeps an Authorization value that the SDK's user placed in the map
			// from being cleared by a call without credentials.
			if (!AppMembers.sAuthSetFromMe)
				AppMembers.sRequestHeaderProperties.remove(AUTHORIZATION);
			return;
		}
		// A missing password still yields a header. For example, user name "user" with a null
		// password gives "user:", which post sends as Basic with the Base64 of "user:".
		if (password == null)
			password = "";
		// Stored raw. post turns it into a Basic header and postNtlm splits it at the first colon,
		// so the user name must not contain a colon, while the password may.
		AppMembers.sRequestHeaderProperties.put(AUTHORIZATION, username + ":" + password);
		if (workstepDocument != null)
		{
			// The document gets the same values the header gets, including the empty-string
			// substitute for a null password.
			workstepDocument.mServerUsername = username;
			workstepDocument.mServerPassword = password;
		}
	}

	// ------------------------------------------------------------------ WorkstepController

	public String GetWorkstepInformation_v2(String workstepId, String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		// Parameter pairs become child elements of the request in the order given. The name
		// strings must match the service's parameter names exactly.
		return workstepController("GetWorkstepInformation_v2", "workstepId", workstepId,
			"transactionInformation", transactionInformation);
	}

	public String GetClientLicenseInformation_v1(String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("GetClientLicenseInformation_v1", "transactionInformation", transactionInformation);
	}

	public String GetOriginalWorkstepConfiguration_v1(String workstepId, String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("GetOriginalWorkstepConfiguration_v1", "workstepId", workstepId,
			"transactionInformation", transactionInformation);
	}

	public String GetWorkstepDocumentImages_v2(String workstepId, Element imagesConfiguration,
		String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		// call turns an Element parameter into XML text, so the configuration travels as a string
		// inside its parameter element.
		return workstepController("GetWorkstepDocumentImages_v2", "workstepId", workstepId,
			"imagesConfiguration", imagesConfiguration, "transactionInformation", transactionInformation);
	}

	public String GetFileWithId_v2(String fileId, String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("GetFileWithId_v2", "fileId", fileId, "transactionInformation",
			transactionInformation);
	}

	public String GetFileInformation_v2(String fileId, String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("GetFileInformation_v2", "fileId", fileId, "transactionInformation",
			transactionInformation);
	}

	public String GetFileWithIdChunk_v2(String fileId, long startIndex, long length, String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("GetFileWithIdChunk_v2", "fileId", fileId, "startIndex", startIndex,
			"length", length, "transactionInformation", transactionInformation);
	}

	public String GetDocumentContent_v3(String workstepId, int docRefNumber, String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("GetDocumentContent_v3", "workstepId", workstepId, "docRefNumber",
			docRefNumber, "transactionInformation", transactionInformation);
	}

	public String GetDocumentContentInformation_v3(String workstepId, int docRefNumber,
		String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("GetDocumentContentInformation_v3", "workstepId", workstepId,
			"docRefNumber", docRefNumber, "transactionInformation", transactionInformation);
	}

	public String GetFlattenedDocumentContent_v3(String workstepId,
		GetFlattenedDocumentContentConfiguration configuration, String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		// flattenedConfiguration runs while the arguments are evaluated, before checkNetwork. A
		// null or unconvertible configuration therefore fails with IllegalArgumentException and no
		// request is sent.
		return workstepController("GetFlattenedDocumentContent_v3", "workstepId", workstepId,
			"flattenedDocumentContentConfiguration", flattenedConfiguration(configuration),
			"transactionInformation", transactionInformation);
	}

	public String GetFlattenedDocumentInformation_v3(String workstepId,
		GetFlattenedDocumentContentConfiguration configuration, String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("GetFlattenedDocumentInformation_v3", "workstepId", workstepId,
			"flattenedDocumentContentConfiguration", flattenedConfiguration(configuration),
			"transactionInformation", transactionInformation);
	}

	public String SignWorkstepDocument_v2(String workstepId, Element signatureConfiguration,
		String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("SignWorkstepDocument_v2", "workstepId", workstepId,
			"signatureConfiguration", signatureConfiguration, "transactionInformation", transactionInformation);
	}

	public String FinishWorkstep_v2(String workstepId, String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("FinishWorkstep_v2", "workstepId", workstepId, "transactionInformation",
			transactionInformation);
	}

	public String RejectWorkstep_v2(String workstepId, String rejectReason, String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("RejectWorkstep_v2", "workstepId", workstepId, "rejectReason", rejectReason,
			"transactionInformation", transactionInformation);
	}

	public String UndoLastAction_v2(String workstepId, String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("UndoLastAction_v2", "workstepId", workstepId, "transactionInformation",
			transactionInformation);
	}

	public String AddAttachmentToWorkstepDocument_v2(String workstepId, byte[] attachment, String fileName,
		String attachmentId, String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("AddAttachmentToWorkstepDocument_v2", "workstepId", workstepId, "attachment",
			attachment, "fileName", fileName, "attachmentId", attachmentId, "transactionInformation",
			transactionInformation);
	}

	public String AddAttachmentToWorkstepDocument_v3(String workstepId, byte[] attachment, String fileName,
		String attachmentId, int docRefNumber, String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("AddAttachmentToWorkstepDocument_v3", "workstepId", workstepId, "attachment",
			attachment, "fileName", fileName, "attachmentId", attachmentId, "docRefNumber", docRefNumber,
			"transactionInformation", transactionInformation);
	}

	public String AddAttachmentToWorkstepDocument_v4(String workstepId, byte[] attachment,
		String attachmentConfiguration, String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("AddAttachmentToWorkstepDocument_v4", "workstepId", workstepId, "attachment",
			attachment, "attachmentConfiguration", attachmentConfiguration, "transactionInformation",
			transactionInformation);
	}

	public String AppendDocumentToWorkstepDocument_v2(String workstepId, byte[] document, String fileName,
		String documentId, String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("AppendDocumentToWorkstepDocument_v2", "workstepId", workstepId, "document",
			document, "fileName", fileName, "documentId", documentId, "transactionInformation",
			transactionInformation);
	}

	public String AppendDocumentToWorkstepDocument_v3(String workstepId, byte[] document, String fileName,
		String documentId, int docRefNumber, String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("AppendDocumentToWorkstepDocument_v3", "workstepId", workstepId, "document",
			document, "fileName", fileName, "documentId", documentId, "docRefNumber", docRefNumber,
			"transactionInformation", transactionInformation);
	}

	public String AddFreeHandAnnotations_v2(String workstepId, Element annotationsConfiguration,
		String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("AddFreeHandAnnotations_v2", "workstepId", workstepId,
			"annotationsConfiguration", annotationsConfiguration, "transactionInformation", transactionInformation);
	}

	public String AddTypewriterAnnotations_v2(String workstepId, Element annotationsConfiguration,
		String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("AddTypewriterAnnotations_v2", "workstepId", workstepId,
			"annotationsConfiguration", annotationsConfiguration, "transactionInformation", transactionInformation);
	}

	public String AddPictureAnnotation_v1(String workstepId, Element annotationConfiguration, byte[] picture,
		String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("AddPictureAnnotation_v1", "workstepId", workstepId, "annotationConfiguration",
			annotationConfiguration, "picture", picture, "transactionInformation", transactionInformation);
	}

	public String FillFormsGroup_v2(String workstepId, String formsGroup, String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("FillFormsGroup_v2", "workstepId", workstepId, "formsGroup", formsGroup,
			"transactionInformation", transactionInformation);
	}

	public String ConfirmReading_v2(String workstepId, String readingTaskId, String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("ConfirmReading_v2", "workstepId", workstepId, "readingTaskId", readingTaskId,
			"transactionInformation", transactionInformation);
	}

	public String RotateWorkstepDocumentPages_v1(String workstepId, Element pageRotationConfiguration,
		String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("RotateWorkstepDocumentPages_v1", "workstepId", workstepId,
			"pageRotationConfiguration", pageRotationConfiguration, "transactionInformation",
			transactionInformation);
	}

	public String AcceptWorkstepAgreement_v1(String workstepId, String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("AcceptWorkstepAgreement_v1", "workstepId", workstepId,
			"transactionInformation", transactionInformation);
	}

	public String DeclineWorkstepAgreement_v1(String workstepId, String declineReason, String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("DeclineWorkstepAgreement_v1", "workstepId", workstepId, "declineReason",
			declineReason, "transactionInformation", transactionInformation);
	}

	public String RetrieveWorkstepModifications_v2(String workstepId, String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("RetrieveWorkstepModifications_v2", "workstepId", workstepId,
			"transactionInformation", transactionInformation);
	}

	public String RetrieveDocumentHashForDocumentBinding_v2(String workstepId, String transactionInformation,
		int docRefNumber)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		// Here transactionInformation comes before docRefNumber, and the request elements are
		// written in that order.
		return workstepController("RetrieveDocumentHashForDocumentBinding_v2", "workstepId", workstepId,
			"transactionInformation", transactionInformation, "docRefNumber", docRefNumber);
	}

	public String StartDocumentUpload_v2(String documentName, String documentSize, int timeToLive,
		String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("StartDocumentUpload_v2", "documentName", documentName, "documentSize",
			documentSize, "timeToLive", timeToLive, "transactionInformation", transactionInformation);
	}

	public String UploadDocumentChunk_v3(String documentId, long chunkNumber, String chunk,
		String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("UploadDocumentChunk_v3", "documentId", documentId, "chunkNumber", chunkNumber,
			"chunk", chunk, "transactionInformation", transactionInformation);
	}

	public String UploadDocument_v2(String document, String documentName, int numberOfChunks,
		String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("UploadDocument_v2", "document", document, "documentName", documentName,
			"numberOfChunks", numberOfChunks, "transactionInformation", transactionInformation);
	}

	public String IsPasswordRequired_v2(String documentId, String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("IsPasswordRequired_v2", "documentId", documentId, "transactionInformation",
			transactionInformation);
	}

	public String SetPassword_v2(String documentId, String password, String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("SetPassword_v2", "documentId", documentId, "password", password,
			"transactionInformation", transactionInformation);
	}

	public String CreateAdhocWorkstep_v2(String documentId, Element workstepConfiguration,
		String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("CreateAdhocWorkstep_v2", "documentId", documentId, "workstepConfiguration",
			workstepConfiguration, "transactionInformation", transactionInformation);
	}

	public String CreateAdhocWorkstep_v3(String[] documentIds, Element workstepConfiguration,
		String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		// list wraps the ids in a "strings" element with one "string" child per id; a null array
		// gives an empty "strings" element.
		return workstepController("CreateAdhocWorkstep_v3", "documentIds", list("string", documentIds),
			"workstepConfiguration", workstepConfiguration, "transactionInformation", transactionInformation);
	}

	public String CreateWorkstepAdobe_v1(String documentId, Element workstepConfiguration,
		String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("CreateWorkstepAdobe_v1", "documentId", documentId, "workstepConfiguration",
			workstepConfiguration, "transactionInformation", transactionInformation);
	}

	public String CreateWorkstepAdobe_v2(String[] documentIds, Element workstepConfiguration,
		String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("CreateWorkstepAdobe_v2", "documentIds", list("string", documentIds),
			"workstepConfiguration", workstepConfiguration, "transactionInformation", transactionInformation);
	}

	public String GetLicenseDetailsForUser_v1(String licenseConfiguration, String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("GetLicenseDetailsForUser_v1", "licenseConfiguration", licenseConfiguration,
			"transactionInformation", transactionInformation);
	}

	public String UpdateLicenseActiveState_v1(String licenseConfiguration, String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("UpdateLicenseActiveState_v1", "licenseConfiguration", licenseConfiguration,
			"transactionInformation", transactionInformation);
	}

	/**
	 * The Java name starts in lower case, but the operation string sent starts with a capital R;
	 * only the string reaches the server.
	 */
	public String requestInformationForSendTransactionCode_v1(String workstepId, Element configuration,
		String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("RequestInformationForSendTransactionCode_v1", "workstepId", workstepId,
			"configuration", configuration, "transactionInformation", transactionInformation);
	}

	public String sendTransactionCode_v2(String workstepId, Element configuration, String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("SendTransactionCode_v2", "workstepId", workstepId, "configuration",
			configuration, "transactionInformation", transactionInformation);
	}

	public String cancelTransactionCode_v1(String workstepId, String configuration, String transactionInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		return workstepController("CancelTransactionCode_v1", "workstepId", workstepId, "configuration",
			configuration, "transactionInformation", transactionInformation);
	}

	public SoapObject getServerInformation_v1()
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		checkNetwork();
		// No parameters, so call builds an empty GetServerInformation_v1 element. The whole
		// response body is returned, not just its result child, and send has already turned any
		// SOAP fault into WebServiceSoapFaultException.
		return (SoapObject) call(serviceUrl(), "GetServerInformation_v1", null).bodyIn;
	}

	public AbstractWebServiceResult GetLicense_v1(GetLicense_v1Request request)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		// Built here instead of through call so that the envelope can receive the response mapping
		// below before it is sent.
		SoapObject body = new SoapObject(NAMESPACE, "GetLicense_v1")
			.addProperty("email", request.getEmail())
			.addProperty("productString", request.getProductString())
			.addProperty("productVersionString", request.getProductVersionString())
			.addProperty("productReleaseDate", request.getProductReleaseDate())
			.addProperty("clientIdentifier", request.getClientIdentifier())
			.addProperty("ipAddress", request.getIpAddress())
			.addProperty("allowCreateLicense", request.isCreateLicenseAllowed());
		checkNetwork();
		SoapSerializationEnvelope envelope = envelope(body);
		// Maps the response element to GetLicense_v1Response, so ksoap2 fills bodyIn with that
		// class instead of a generic SoapObject. The cast below relies on that class being an
		// AbstractWebServiceResult.
		envelope.addMapping(NAMESPACE, "GetLicense_v1Response", GetLicense_v1Response.class);
		return (AbstractWebServiceResult) send(serviceUrl(), envelope).bodyIn;
	}

	// ------------------------------------------------------------------ sign on phone

	public SoapObject getVersion_v1()
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException
	{
		// Sign-on-phone calls post to mURLpre unchanged and skip the network check. Without a
		// connection they fail with the connection's IOException rather than NoInternetException.
		return soapCall("GetVersion_v1");
	}

	public SoapObject getTokenLength_V1()
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException
	{
		return soapCall("GetTokenLength_v1");
	}

	public SoapObject getSignTask_V1(String token, String clientIdentifier, String clientIp,
		boolean returnDescription)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException
	{
		return soapCall("GetSignTask_V1", "token", token, "clientIdentifier", clientIdentifier, "clientIp",
			clientIp, "returnDescription", returnDescription);
	}

	public SoapObject getSignTask_V2(String token, String clientIdentifier, String clientIp,
		boolean returnDescription)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException
	{
		return soapCall("GetSignTask_V2", "token", token, "clientIdentifier", clientIdentifier, "clientIp",
			clientIp, "returnDescription", returnDescription);
	}

	public SoapObject setSignTaskResult_V1(String token, long creationTicks, String encryptedSignatureData,
		String signatureImage, RectF boundingBox)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException
	{
		// rectangle turns the box into a PdfRectangle; a null box is passed on as a null property
		// value.
		return soapCall("SetSignTaskResult_V1", "token", token, "creationTicks", creationTicks,
			"encryptedSignatureData", encryptedSignatureData, "signatureImage", signatureImage, "boundingBox",
			rectangle(boundingBox));
	}

	public SoapObject setSignTaskResult_V2(String token, long creationTicks, String encryptedSignatureData,
		String signatureImage, RectF boundingBox, AdditionalInformationConfigValues additionalInformation)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException
	{
		// Stays null when no additional information is given, and the additionalInformation
		// parameter is then added with a null value. The four property names must match the
		// service's type.
		SoapObject information = null;
		if (additionalInformation != null)
			information = new SoapObject(NAMESPACE, "additionalInformation")
				.addProperty("DeviceInformation", additionalInformation.mDeviceInformation)
				.addProperty("SigTypeId", additionalInformation.mSigTypeId)
				.addProperty("DalnedorOtp", additionalInformation.mDalnedorOtp)
				.addProperty("DalnedorDevicePassword", additionalInformation.mDalnedorDevicePassword);
		return soapCall("SetSignTaskResult_V2", "token", token, "creationTicks", creationTicks,
			"encryptedSignatureData", encryptedSignatureData, "signatureImage", signatureImage, "boundingBox",
			rectangle(boundingBox), "additionalInformation", information);
	}

	public SoapObject cancelTask_V1(String token)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException
	{
		return soapCall("CancelTask_V1", "token", token);
	}

	public String loadMapping_v1()
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException
	{
		// String.valueOf turns a missing result into the text "null", so this method returns a
		// String in every case.
		return String.valueOf(call(mURLpre, "LoadMapping_v1", null).getResponse());
	}

	public byte[] loadMappingLogo_v1(String logoPath, boolean useCompletePath)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException
	{
		Object logo = call(mURLpre, "LoadMappingLogo_v1", new Object[] {"logoPath", logoPath, "useCompletePath",
			useCompletePath}).getResponse();
		// The logo arrives as Base64 text and is decoded to bytes; a missing result gives null.
		return logo == null ? null : Base64.decode(logo.toString());
	}

	// ------------------------------------------------------------------ biometric service

	public SoapObject user_Add_v1(String bioUserId, String displayName, boolean active)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException
	{
		// Biometric calls take the sign-on-phone path: prefix unchanged, no network check, and the
		// whole response element returned.
		return soapCall("User_Add_v1", "bioUserId", bioUserId, "displayName", displayName, "active", active);
	}

	public SoapObject user_GetInfo_v1(String bioUserId)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException
	{
		return soapCall("User_GetInfo_v1", "bioUserId", bioUserId);
	}

	public SoapObject profile_Add_v1(String bioUserId, String profileName, boolean dynamic)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException
	{
		return soapCall("Profile_Add_v1", "bioUserId", bioUserId, "profileName", profileName, "dynamic", dynamic);
	}

	public SoapObject profile_GetInfo_v3(String bioUserId, String profileName, boolean dynamic)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException
	{
		return soapCall("Profile_GetInfo_v3", "bioUserId", bioUserId, "profileName", profileName, "dynamic",
			dynamic);
	}

	public SoapObject enrollSignatureV1(String bioUserId, String profileName, boolean continuous,
		String[] encryptedSignatures)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException
	{
		// The operation sent is EnrollDynamicProfile_v1, not the Java name. Each encrypted
		// signature becomes a "string" child of a "strings" element, in array order.
		return soapCall("EnrollDynamicProfile_v1", "bioUserId", bioUserId, "profileName", profileName,
			"continuous", continuous, "signatures", list("string", encryptedSignatures));
	}

	public SoapObject enrollSignatureV2(String profileId, boolean continuous, String[] encryptedSignatures)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException
	{
		return soapCall("EnrollDynamicProfile_v2", "profileId", profileId, "continuous", continuous, "signatures",
			list("string", encryptedSignatures));
	}

	public SoapObject enrollSignatureV3(String profileId, String requestId, boolean continuous,
		String[] encryptedSignatures)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException
	{
		return soapCall("EnrollDynamicProfile_v3", "profileId", profileId, "requestId", requestId, "continuous",
			continuous, "signatures", list("string", encryptedSignatures));
	}

	public SoapObject verifyUserProfileBySignatureDynamicToDynamic_v1(String bioUserId, String profileName,
		String encryptedSignature)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException
	{
		// The encrypted signature goes under the parameter name "signature".
		return soapCall("VerifyUserProfileBySignatureDynamicToDynamic_v1", "bioUserId", bioUserId, "profileName",
			profileName, "signature", encryptedSignature);
	}

	public SoapObject verifyUserBySignatureDynamicToDynamic_v1(String bioUserId, String encryptedSignature)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException
	{
		return soapCall("VerifyUserBySignatureDynamicToDynamic_v1", "bioUserId", bioUserId, "signature",
			encryptedSignature);
	}

	public SoapObject getServerConfigInfo()
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException
	{
		return soapCall("GetServerConfigInfo");
	}

	// ------------------------------------------------------------------ bulk loading

	/**
	 * Calls methodName of the service at url in the given namespace with the attributes as
	 * parameters, names and values paired in order.
	 *
	 * @return the result as text
	 */
	public String getCustomDocumentList(String url, String namespace, String methodName, String[] attributeNames,
		ArrayList<String> attributeValues)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException
	{
		// The body uses the caller's namespace, and send derives the SOAPAction from it, so
		// namespace plus methodName must give the service's action.
		SoapObject body = new SoapObject(namespace, methodName);
		// Pairing stops at the shorter side: with three names and two values, only the first two
		// names are sent.
		for (int i = 0; i < attributeNames.length && i < attributeValues.size(); i++)
			body.addProperty(attributeNames[i], attributeValues.get(i));
		// No network check is made here, and this instance's query parameters and header
		// properties still apply to this URL.
		Object result = send(url, envelope(body)).getResponse();
		return result == null ? null : result.toString();
	}

	// ------------------------------------------------------------------ transport

	/** The WorkstepController URL: "svc" is added to a prefix that ends with "WorkstepController.". */
	private String serviceUrl()
	{
		// For example, a prefix ending in "/WorkstepController." becomes
		// "/WorkstepController.svc". A prefix without a trailing dot, or null, is returned as is.
		return mURLpre != null && mURLpre.endsWith(".") ? mURLpre + SERVICE_EXTENSION : mURLpre;
	}

	private String workstepController(String method, Object... namesAndValues)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException, NoInternetException
	{
		// Checked before the body is built, so an offline device sends nothing and gets
		// NoInternetException.
		checkNetwork();
		// getResponse gives the operation's result child, and its text is returned; a null result
		// stays null rather than becoming text.
		Object result = call(serviceUrl(), method, namesAndValues).getResponse();
		return result == null ? null : result.toString();
	}

	private static void checkNetwork() throws NoInternetException
	{
		// Reads the resource default, not a stored preference, so only the build's resources
		// switch this check on or off.
		if (AppContext.mResources.getBoolean(R.bool.pref_default_check_internet_connection)
			&& !Network.isNetworkAvailable())
			throw new NoInternetException("No network connection available");
	}

	private SoapObject soapCall(String method, Object... namesAndValues)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException
	{
		SoapSerializationEnvelope envelope = call(mURLpre, method, namesAndValues);
		envelope.getResponse();
		// Unlike workstepController, this returns the whole response element with all its
		// children, cast to SoapObject.
		return (SoapObject) envelope.bodyIn;
	}

	private SoapSerializationEnvelope call(String url, String method, Object[] namesAndValues)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException
	{
		// Every parameter goes into NAMESPACE, whichever service the URL points to.
		SoapObject body = new SoapObject(NAMESPACE, method);
		// namesAndValues must hold an even number of entries with a String at each even index. An
		// odd count fails with ArrayIndexOutOfBoundsException at the last name, and a non-String
		// name fails with ClassCastException. Null means no parameters.
		for (int i = 0; namesAndValues != null && i < namesAndValues.length; i += 2)
		{
			Object value = namesAndValues[i + 1];
			// Elements are sent as their XML text; every other value, null included, goes to
			// ksoap2 as it is.
			body.addProperty((String) namesAndValues[i],
				value instanceof Element ? XmlHandling.elementToString((Element) value) : value);
		}
		return send(url, envelope(body));
	}

	private static SoapObject list(String itemName, String[] items)
	{
		// Named by appending "s" to the item name: list("string", ids) gives a "strings" element
		// whose children are each named "string".
		SoapObject list = new SoapObject(NAMESPACE, itemName + "s");
		for (int i = 0; items != null && i < items.length; i++)
			list.addProperty(itemName, items[i]);
		return list;
	}

	private static SoapObject rectangle(RectF rect)
	{
		if (rect == null)
			return null;
		// left/top become X1/Y1 and right/bottom become X2/Y2, widened to double. For example,
		// RectF(10, 20, 110, 70) gives X1 10.0, Y1 20.0, X2 110.0 and Y2 70.0.
		return new SoapObject(NAMESPACE, "PdfRectangle").addProperty("X1", (double) rect.left)
			.addProperty("Y1", (double) rect.top).addProperty("X2", (double) rect.right)
			.addProperty("Y2", (double) rect.bottom);
	}

	private static String flattenedConfiguration(GetFlattenedDocumentContentConfiguration configuration)
	{
		try
		{
			return XmlHandling.elementToString(configuration.toJdomElement());
		}
		catch (Exception e)
		{
			// Any failure, including a NullPointerException for a null configuration, becomes
			// unchecked, so the callers' throws clauses do not list it.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * A SOAP 1.1 envelope for the body, with the WS-Security header of a running web service session.
	 */
	private static SoapSerializationEnvelope envelope(SoapObject body)
	{
		// A new envelope per call. It is written for the request and then, in send, parsed with
		// the answer.
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(body);
		// Without a running session, or when no header can be made from it, the request goes out
		// without a security header.
		if (SessionTimeOutHandler.sWebServiceSession != null)
		{
			SoapEnvelopeHeader header = new SoapEnvelopeHeader();
			if (header.generateSecurityHeaderFromWebServiceSession(SessionTimeOutHandler.sWebServiceSession))
				envelope.headerOut = header.getHeader();
		}
		return envelope;
	}

	/**
	 * Posts the envelope and reads the answer into it.
	 *
	 * @throws WebServiceSoapFaultException if the server answers with a SOAP fault
	 * @throws IOException on network errors and HTTP error states ("HTTP status: 401" for a refused
	 * authentication)
	 */
	private SoapSerializationEnvelope send(String url, SoapSerializationEnvelope envelope)
		throws IOException, XmlPullParserException, WebServiceSoapFaultException, NtlmAuthenticationException
	{
		// For example, a URL ending "WorkstepController.svc" with params "a=1" gets "?a=1"; a URL
		// that already holds "?" gets "&a=1". The parameters are added exactly as given, without
		// encoding.
		if (mCustomQueryParams != null && mCustomQueryParams.length() > 0)
			url += (url.contains("?") ? "&" : "?") + mCustomQueryParams;
		SoapObject body = (SoapObject) envelope.bodyOut;
		// The SOAPAction is the namespace directly followed by the operation name, e.g. NAMESPACE
		// + "FinishWorkstep_v2"; post and postNtlm send it in quotes.
		String soapAction = body.getNamespace() + body.getName();

		// Written to memory first so that post knows the exact byte count for fixed-length
		// streaming.
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		envelope.write(request);

		// useNtlm is read on every call, so a change of the setting takes effect with the next
		// request.
		byte[] answer = useNtlm() ? postNtlm(url, soapAction, request.toByteArray())
			: post(url, soapAction, request.toByteArray());
		// the server answered: the app is online
		AppMembers.sIsOffline = false;
		// parse must come before getResponse, because it fills bodyIn, which getResponse reads.
		envelope.parse(new ByteArrayInputStream(answer));
		try
		{
			// Called only to surface a fault. A parsed SoapFault body is thrown here and rethrown
			// carrying only its fault string.
			envelope.getResponse();
		}
		catch (SoapFault fault)
		{
			throw new WebServiceSoapFaultException(fault.faultstring);
		}
		return envelope;
	}

	private byte[] post(String url, String soapAction, byte[] request) throws IOException
	{
		// The SSL connection manager is set up before every HTTPS connection is opened; plain HTTP
		// skips it.
		if (url.startsWith("https"))
			new SSLConnectionManager().handleSSLConnections();

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			connection.setConnectTimeout(mTimeout);
			connection.setReadTimeout(mTimeout);
			// Fixed-length streaming below needs output enabled and the body's length known up
			// front.
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			if (mRequestHeaderProperties != null)
			{
				for (Map.Entry<String, String> header : mRequestHeaderProperties.entrySet())
				{
					String value = header.getValue();
					// A value in "scheme credentials" form is sent as it is; anything else becomes
					// Basic. For example, "user:secret" has a colon before any space, fails the
					// pattern, and is sent as "Basic " plus the Base64 of its UTF-8 bytes. "Bearer
					// abc" or "Basic abc=" match the pattern and pass unchanged.
					if (AUTHORIZATION.equalsIgnoreCase(header.getKey()) && value != null
						&& !value.matches("[^\\s:]+ [^:]*"))
						value = "Basic " + Base64.encode(value.getBytes("UTF-8"));
					connection.setRequestProperty(header.getKey(), value);
				}
			}
			// The request goes with a Content-Length of its exact size instead of chunked.
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();

			// getResponseCode sends the request and reads the status. From here the body comes
			// from the input stream for a status below 400, and from the error stream from 400 up.
			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			// a SOAP fault comes with status 500 and is read like any answer
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_PROXY_AUTH
				|| (status >= 400 && (in == null || !isXml(connection.getContentType()))))
			{
				// Both authentication statuses fail whatever the body, with a message that
				// check4AuthError recognises. For example, a 503 with an HTML page fails as "HTTP
				// request failed, HTTP status: 503", while a 500 with an XML body is read and
				// later parsed as a fault.
				throw new IOException("HTTP request failed, " + HTTP_STATUS + status);
			}
			return readAll(in);
		}
		finally
		{
			// Runs after a return as well as after a throw, so the connection is released in both
			// cases.
			connection.disconnect();
		}
	}

	private static boolean isXml(String contentType)
	{
		// A plain substring test: "text/xml; charset=utf-8" and "application/soap+xml" pass;
		// "text/html" and a missing type do not.
		return contentType != null && contentType.contains("xml");
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads until the stream ends, when read returns -1. The buffer size only bounds each
		// chunk, not the size of the answer.
		for (int read; (read = in.read(buffer)) > 0; )
			out.write(buffer, 0, read);
		// The stream is closed here; releasing the connection is left to disconnect in post.
		in.close();
		return out.toByteArray();
	}

	private boolean useNtlm()
	{
		// The stored setting wins; the resource default applies only while none is stored.
		return AppContext.mPreferences.getBoolean(
			AppContext.mResources.getString(R.string.pref_key_use_ntlm_authentication),
			AppContext.mResources.getBoolean(R.bool.pref_default_use_ntlm_authentication));
	}

	/**
	 * The call with NTLM authentication; the "Authorization" header property gives
	 * "[domain\]username:password".
	 *
	 * @throws NtlmAuthenticationException if the server refuses the credentials
	 */
	private byte[] postNtlm(String url, String soapAction, byte[] request)
		throws IOException, NtlmAuthenticationException
	{
		// Uses this instance's copy of the properties, so the credentials must already be there
		// when the instance is built or its properties are set.
		String credentials = mRequestHeaderProperties == null ? null : mRequestHeaderProperties.get(AUTHORIZATION);
		// The value must be the raw "user:password" form; without a colon no request is made.
		if (credentials == null || !credentials.contains(":"))
			throw new NtlmAuthenticationException("NTLM authentication needs a user name and password");
		String user = credentials.substring(0, credentials.indexOf(':'));
		// The text before the first backslash is the domain, e.g. "DOM"; without a backslash the
		// domain is null.
		String domain = user.contains("\\") ? user.substring(0, user.indexOf('\\')) : null;
		user = user.substring(user.indexOf('\\') + 1);

		BasicCredentialsProvider provider = new BasicCredentialsProvider();
		// AuthScope.ANY offers the credentials to any host and realm that asks for them; the
		// workstation is left null.
		provider.setCredentials(AuthScope.ANY,
			new NTCredentials(user, credentials.substring(credentials.indexOf(':') + 1), null, domain));
		// A new client per call, closed in the finally block. Only the two headers below are set
		// on the request; the credentials go through the provider, and mTimeout is not applied.
		CloseableHttpClient client = HttpClients.custom().setDefaultCredentialsProvider(provider).build();
		try
		{
			HttpPost post = new HttpPost(url);
			post.setHeader("Content-Type", "text/xml;charset=utf-8");
			post.setHeader("SOAPAction", "\"" + soapAction + "\"");
			post.setEntity(new ByteArrayEntity(request));
			// execute carries out the NTLM challenge and response with the provider's credentials
			// before the final status is seen.
			HttpResponse response = client.execute(post);
			int status = response.getStatusLine().getStatusCode();
			// A 401 or 407 after the handshake means the credentials were refused. The message
			// holds "HTTP status: 401" or "HTTP status: 407", so check4AuthError recognises it
			// too.
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_PROXY_AUTH)
				throw new NtlmAuthenticationException("NTLM authentication failed, " + HTTP_STATUS + status);
			// Same rule as in post: an error status with an XML body, such as a SOAP fault under
			// 500, is read and parsed. Without an entity, without a content type, or with a type
			// that is not XML, the call fails with IOException.
			if (status >= 400 && (response.getEntity() == null || response.getEntity().getContentType() == null
				|| !isXml(response.getEntity().getContentType().getValue())))
				throw new IOException("HTTP request failed, " + HTTP_STATUS + status);
			// The whole entity is read into memory for send to parse.
			return EntityUtils.toByteArray(response.getEntity());
		}
		finally
		{
			// Closing the client frees its connections after success and failure alike.
			client.close();
		}
	}
}
