/*
 * Keeps one lazily created shared instance that holds the thumbnail list view and an average
 * thumbnail width, and restores both from saved activity state or a map handed over from an
 * earlier document view. setThumbnailListView must run before visibility can be changed, since
 * every visibility call skips a null list view. onDestroy drops the instance, so the next
 * sharedInstance call starts with defaults.
 */
package com.evberel.handler;

import android.os.Bundle;
import android.view.View;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.ui.ThumbnailListView;

import java.util.HashMap;

public class ThumbnailHandler
{
    public int mAverageThumbnailWidth = 0;
    public ThumbnailListView mThumbnailListView = null;
    private static ThumbnailHandler sThumbnailHandler = null;
    
    private ThumbnailHandler()
    {
    }
    
    /**
     * Not synchronized; the instance is created on first use.
     */
    public static ThumbnailHandler sharedInstance()
    {
        if (sThumbnailHandler == null)
        {
            sThumbnailHandler = new ThumbnailHandler();
        }
        return sThumbnailHandler;
    }
    
    /**
     * The keys "average_thumbnail_width" and "thumbnaillist_visibility" must match those written
     * when state is saved; the visibility value is passed straight to setVisibility.
     */
    public void restoreInstanceState(Bundle savedInstanceState)
    {
        mAverageThumbnailWidth = savedInstanceState
                .getInt("average_thumbnail_width");
        if (mThumbnailListView != null)
        {
            mThumbnailListView.setVisibility(savedInstanceState
                    .getInt("thumbnaillist_visibility"));
        }
    }
    
    /**
     * Reads the same two keys as restoreInstanceState, from an in-memory map instead of a Bundle.
     */
    public void onLastDocumentViewData(HashMap<String, Object> map)
    {
        mAverageThumbnailWidth = (Integer)map
                .get("average_thumbnail_width");
        if (mThumbnailListView != null)
        {
            mThumbnailListView.setVisibility((Integer)map
                    .get("thumbnaillist_visibility"));
        }
    }
    
    public static void onDestroy()
    {
        sThumbnailHandler = null;
    }
    
    public void showThumbnailList()
    {
        // The list is shown only for documents with more than one page; a single-page document
        // leaves it as it is.
        if (mThumbnailListView != null && WorkstepDocumentHandler.mWorkstepDocument != null
                && WorkstepDocumentHandler.mWorkstepDocument.getPageNumbers() > 1)
        {
            mThumbnailListView.setVisibility(View.VISIBLE);
        }
    }
    
    public void setThumbnailListView()
    {
        mThumbnailListView = (ThumbnailListView)AppContext.mCurrentActivity
                .findViewById(R.id.documentview_thumbnail_listview);
    }
}
