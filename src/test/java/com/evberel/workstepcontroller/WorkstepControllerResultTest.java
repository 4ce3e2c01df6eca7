package com.evberel.workstepcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.evberel.enums.BaseResult;

import exceptions.WebServiceWrongResultException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The server's baseResult text names a BaseResult constant: ok keeps the okInfo, failed reads the
 * errorInfo, and any other text is a wrong result.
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
		WorkstepControllerResult.FromXmlString("<workstepControllerResult>"
				+ "<baseResult>OK</baseResult><okInfo/></workstepControllerResult>");
	}
}
