/*
 * Immutable pair of a web service result and a page's PNG bytes, both fixed at construction; the
 * array is stored and returned by reference, so its contents can still change.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.WebServiceResult;

public class RetrievePagePNGReturnTypeClass
{
    private WebServiceResult mResult;
    private byte[] mPagePNGbytes;

    public RetrievePagePNGReturnTypeClass(WebServiceResult result, byte[] pagePNGbytes)
    {
        this.mResult = result;
        this.mPagePNGbytes = pagePNGbytes;

    }

    public WebServiceResult getResult()
    {
        return mResult;
    }

    public byte[] getPagePNGbytes()
    {
        return mPagePNGbytes;
    }
}
