package com.evberel.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evberel.enums.BaseResult;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AppContext;
import com.evberel.signature.WorkstepDocument;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareGetWorkstepInfoAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The web service jobs over HTTP: the project's tasks send their SOAP requests through WebService
 * to a responder on 127.0.0.1 and hand the parsed answer to their listener on the main thread; a
 * refused authentication comes back as the result the handlers expect.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest
{
	/**
	 * Bound to port 0 so the system picks a free port, which webService() reads back through
	 * getAddress.
	 */
	private HttpServer mServer;
	/**
	 * The HTTP status for every answer. Tests that make calls set it before starting their task.
	 */
	private int mStatus;
	/**
	 * Request bodies keyed by operation name, so a second call to the same operation replaces the
	 * first. The server thread writes them, and the test reads them after get has returned.
	 */
	private final HashMap<String, String> mRequests = new HashMap<String, String>();
	private String mAuthorization;

	@Before
	public void setUp() throws Exception
	{
		AppContext.init(RuntimeEnvironment.getApplication());
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/signing/WorkstepController.svc", exchange -> {
			String action = exchange.getRequestHeaders().getFirst("SOAPAction");
			// The header value is expected to hold the name after its last slash and one closing
			// character after it. For example, a quoted value ending in /UndoLastAction_v2 gives
			// UndoLastAction_v2.
			String operation = action.substring(action.lastIndexOf('/') + 1, action.length() - 1);
			mRequests.put(operation, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			mAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
			// Only the licence call answers failed, with error -1; every other operation gets ok
			// with WorkstepId ws-1 in okInfo.
			String result = operation.equals("GetClientLicenseInformation_v1")
				? "<workstepControllerResult><baseResult>failed</baseResult><errorInfo><error>-1</error><errorMsg>no licence</errorMsg></errorInfo></workstepControllerResult>"
				: "<workstepControllerResult><baseResult>ok</baseResult><okInfo><WorkstepId>ws-1</WorkstepId></okInfo></workstepControllerResult>";
			// The inner result is escaped and sent as text inside the operation's Result element,
			// so the client gets it as a string and parses it again. The & is replaced first so
			// the &lt; added next is not escaped again.
			byte[] answer = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><"
				+ operation + "Response xmlns=\"http://tempuri.org/\"><" + operation + "Result>"
				+ result.replace("&", "&amp;").replace("<", "&lt;") + "</" + operation + "Result></" + operation
				+ "Response></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
			// A length of -1 declares no body for 401; otherwise the exact byte count of the
			// answer is sent.
			exchange.sendResponseHeaders(mStatus, mStatus == 401 ? -1 : answer.length);
			if (mStatus != 401)
				exchange.getResponseBody().write(answer);
			// Closing ends the exchange, which the client needs before it sees the response as
			// complete.
			exchange.close();
		});
		mServer.start();
	}

	@After
	public void tearDown()
	{
		// A delay of 0 stops the server without waiting for open exchanges.
		mServer.stop(0);
	}

	/** A listener that keeps the first argument of the named method. */
	private static ConfigChangeAwareAsyncTaskListener listener(String methodName, AtomicReference<Object> delivered)
	{
		// The proxy answers every listener method with null, and only the named method stores its
		// first argument.
		return (ConfigChangeAwareAsyncTaskListener) Proxy.newProxyInstance(
			WebServiceTest.class.getClassLoader(), new Class<?>[] {ConfigChangeAwareAsyncTaskListener.class},
			(proxy, method, args) -> {
				if (method.getName().equals(methodName))
					delivered.set(args[0]);
				return null;
			});
	}

	private WebService webService()
	{
		HashMap<String, String> headers = new HashMap<String, String>();
		// The header is given in plain form; the first test expects it on the wire in Basic form.
		headers.put("Authorization", "alice:secret");
		// The base URL stops at WorkstepController. and HttpServer matches contexts by path
		// prefix. So a request reaches the handler only if its path starts with
		// /signing/WorkstepController.svc.
		return new WebService("http://127.0.0.1:" + mServer.getAddress().getPort() + "/signing/WorkstepController.",
			headers, null);
	}

	private ConfigChangeAwareGetWorkstepInfoAsyncTask runWorkstepInfoTask(AtomicReference<Object> delivered)
		throws Exception
	{
		ConfigChangeAwareGetWorkstepInfoAsyncTask task = new ConfigChangeAwareGetWorkstepInfoAsyncTask(
			listener("handleGetWorkstepInfoAsyncTaskResult", delivered));
		// This id is what the request body must carry as its workstepId element.
		task.mWorkstepDocument = new WorkstepDocument("ws-1");
		task.mWebService = webService();
		task.setTransactionInformationXMLString("<TransactionInformation/>");
		task.execute();
		// Waits up to 20 seconds for the background call, throwing if it takes longer. The
		// listener runs on the main thread, hence the idle that follows.
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return task;
	}

	@Test
	public void workstepInformationComesBackParsedToTheListener() throws Exception
	{
		mStatus = 200;
		AtomicReference<Object> delivered = new AtomicReference<>();
		ConfigChangeAwareGetWorkstepInfoAsyncTask task = runWorkstepInfoTask(delivered);

		assertEquals(WebServiceResult.WorkstepInformation_v1,
			((GenericWebServiceAsyncTaskReturnType) delivered.get()).getResult());
		assertEquals(BaseResult.ok, task.mWorkstepControllerResult.mBaseResult);
		assertEquals("ws-1", task.mWorkstepControllerResult.mOkInfo.getChildText("WorkstepId"));
		assertTrue(mRequests.get("GetWorkstepInformation_v2").contains("<workstepId>ws-1</workstepId>"));
		// The expected value is the plain header above, carried as a Basic credential.
		assertEquals("Basic YWxpY2U6c2VjcmV0", mAuthorization);
		// the licence call that follows is refused by the server, and read as such
		assertEquals(BaseResult.failed, task.mGetClientLicenseInformation_v1WorkstepControllerResult.mBaseResult);
	}

	@Test
	public void refusedAuthenticationIsAnAuthenticationError() throws Exception
	{
		// With 401 the server sends the status and no body.
		mStatus = 401;
		AtomicReference<Object> delivered = new AtomicReference<>();
		runWorkstepInfoTask(delivered);

		GenericWebServiceAsyncTaskReturnType result = (GenericWebServiceAsyncTaskReturnType) delivered.get();
		assertEquals(WebServiceResult.ServerAuthentication_Error, result.getResult());
		// The result carries the exception that the refused call raised, along with the error
		// kind.
		assertNotNull(result.getException());
	}

	@Test
	public void documentIdsAreFilledByPropertyIndexFromEmpty()
	{
		// A new DocumentIDs starts empty. setProperty with indexes 0 and then 1 fills it in order,
		// so it equals a two-element list.
		DocumentIDs ids = new DocumentIDs();
		ids.setProperty(0, "first");
		ids.setProperty(1, "second");
		assertEquals(Arrays.asList("first", "second"), ids);
	}

	@Test
	public void singleWorkstepCallHandsItsResultToTheListener() throws Exception
	{
		mStatus = 200;
		AtomicReference<Object> delivered = new AtomicReference<>();
		ConfigChangeAwareAsyncTaskGeneral task = new ConfigChangeAwareAsyncTaskGeneral(
			listener("handleAsyncTaskResult", delivered));
		task.mWorkstepId = "ws-1";
		task.mWebService = webService();
		task.setTransactionInformationXMLString("<TransactionInformation/>");
		// The call to make is the argument to execute, and the workstep id comes from the field
		// set above.
		task.execute(WebServiceCall.UndoLastAction_v2);
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();

		// This listener method receives the WebServiceResult itself, not a wrapper:
		// UndoLastAction_v2 maps to UndoneLastAction_v1.
		assertEquals(WebServiceResult.UndoneLastAction_v1, delivered.get());
		assertEquals(BaseResult.ok, task.mWorkstepControllerResult.mBaseResult);
		assertTrue(mRequests.get("UndoLastAction_v2").contains("<workstepId>ws-1</workstepId>"));
	}
}
