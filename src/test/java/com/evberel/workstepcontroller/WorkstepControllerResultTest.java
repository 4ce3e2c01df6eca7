package com.evberel.workstepcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evberel.enums.BaseResult;
import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.signature.WorkstepDocument;

import exceptions.WebServiceWrongResultException;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The server's baseResult text names a BaseResult constant: ok keeps the okInfo, failed reads the
 * errorInfo, and any other text is a wrong result. The sync job reads the server's modifications
 * from the okInfo and checks them for a mid-air collision.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkstepControllerResultTest
{
	@Test
	public void okKeepsTheOkInfo() throws Exception
	{
		WorkstepControllerResult result = WorkstepControllerResult.FromXmlString("<workstepControllerResult>"
				+ "<baseResult>ok</baseResult><okInfo><workstepId>42</workstepId></okInfo></workstepControllerResult>");

		assertEquals(BaseResult.ok, result.mBaseResult);
		assertEquals("42", result.mOkInfo.getChildText("workstepId"));
		// ok leaves mErrorInfo null.
		assertNull(result.mErrorInfo);
	}

	@Test
	public void failedReadsTheErrorInfo() throws Exception
	{
		WorkstepControllerResult result = WorkstepControllerResult.FromXmlString("<workstepControllerResult>"
				+ "<baseResult>failed</baseResult><errorInfo><error>WorkstepExpired</error>"
				+ "<errorMsg>The workstep has expired.</errorMsg></errorInfo></workstepControllerResult>");

		assertEquals(BaseResult.failed, result.mBaseResult);
		assertNotNull(result.mErrorInfo);
		assertEquals("WorkstepExpired", result.mErrorInfo.mErrorID);
		assertEquals("The workstep has expired.", result.mErrorInfo.mErrorMessage);
	}

	@Test(expected = WebServiceWrongResultException.class)
	public void anUnknownBaseResultIsAWrongResult() throws Exception
	{
		// The match is case-sensitive: "OK" names no BaseResult constant.
		WorkstepControllerResult.FromXmlString("<workstepControllerResult>"
				+ "<baseResult>OK</baseResult><okInfo/></workstepControllerResult>");
	}

	@Test
	public void aServerModificationInNoLocalListIsAMidAirCollision() throws Exception
	{
		// The modification's client, user and transaction ids appear in no local list.
		WorkstepControllerResult result = WorkstepControllerResult.FromXmlString("<workstepControllerResult>"
				+ "<baseResult>ok</baseResult><okInfo><WorkstepModifications>"
				+ "<Modification ClientId=\"tablet-2\" UserId=\"bob\" TransactionId=\"t-7\"/>"
				+ "</WorkstepModifications></okInfo></workstepControllerResult>");
		ArrayList<WorkstepModification> remote = WorkstepModification.FromXmlParentElement(
				result.mOkInfo.getChild(WorkstepStatusTypes.WorkstepModifications.toString()));
		// the name of the Type attribute is a hidden string, so the type is given here
		remote.get(0).setType("Signature");

		// With no document and empty local lists, a single server modification is enough to count
		// as a collision.
		assertTrue(WorkstepDocumentHandler.detectMidAirCollision((WorkstepDocument) null, remote,
				new ArrayList<WorkstepModification>(), new ArrayList<WorkstepWebserviceRequestData>()));
	}
}
