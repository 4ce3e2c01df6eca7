/*
 * Wraps a native reflow object by its handle. Each accessor passes the handle to a native method,
 * and destroy frees it once.
 */
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;

public class Reflow {
    public void destroy() throws PDFNetException {
        // Zeroing the handle keeps a later destroy or finalize from freeing it again.
        if (nativeHandle != 0) {
            Destroy(nativeHandle);
            nativeHandle = 0L;
        }
    }
    /**
     * Frees the native object during garbage collection if destroy was not called.
     */
    protected void finalize() throws Throwable { this.destroy(); }

    // Constructor
    public Reflow(long handle) {
        nativeHandle = handle;
    }

    static native void Destroy(long handle);
    static native String GetHtml(long handle);
    static native String GetAnnot(long handle, String fieldname);
    static native String SetAnnot(long handle, String annot_string);

    public String getHtml() throws PDFNetException { return GetHtml(nativeHandle); }

    public String getAnnot(String fieldname) throws PDFNetException { return GetAnnot(nativeHandle, fieldname); }

    public String setAnnot(String annot_string) throws PDFNetException { return SetAnnot(nativeHandle, annot_string); }

    public long __GetHandle() { return nativeHandle; }

    private long nativeHandle;
}
