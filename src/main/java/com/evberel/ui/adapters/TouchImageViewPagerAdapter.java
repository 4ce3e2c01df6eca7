/*
 * Supplies a RecyclerView with full-size TouchImageView pages, either one per BitmapReference in a
 * vector or a single screensaver bitmap that, once given, replaces every page. Each holder wraps a
 * new TouchImageView attached to the app's document view. Binding sets the view's bitmap index and
 * reference, and recycling clears its bitmap. Loading the class also loads a native library that
 * backs the static char function z.
 */
package com.evberel.ui.adapters;

import android.graphics.Bitmap;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature.BitmapReference;
import com.evberel.ui.TouchImageView;

import java.util.Vector;

public class TouchImageViewPagerAdapter extends RecyclerView.Adapter<TouchImageView.TouchImageViewHolder> {

  // when set, this bitmap is shown instead of the referenced bitmaps
  private Bitmap mScreenSaverBitmap;
  /**
   * Page bitmap references. The screensaver constructor seeds this with a single null entry so the
   * count is 1.
   */
  private Vector<BitmapReference> mBitmapRef;

  public TouchImageViewPagerAdapter() {
      super();
  }

  public TouchImageViewPagerAdapter(Bitmap screenSaverBitmap) {
    super();

    mScreenSaverBitmap = screenSaverBitmap;

    mBitmapRef = new Vector<BitmapReference>();
    // The null entry exists only to make getItemCount return 1; binding never reads it while a
    // screensaver is set.
    mBitmapRef.add(null);
  }

  public TouchImageViewPagerAdapter(Vector<BitmapReference> bitmapRefs) {
    super();
    mBitmapRef = bitmapRefs;
  }

  public void updateViewsFromBitmapRefVector(Vector<BitmapReference> bitmapRefs) {
    // in case the received values are null, abort
    if(bitmapRefs == null) {
      // A null vector is ignored and the current pages are kept.
      return;
    }

    mBitmapRef = bitmapRefs;

      notifyDataSetChanged();
  }

  @Override
  public com.evberel.ui.TouchImageView.TouchImageViewHolder onCreateViewHolder(ViewGroup container, int position) {
      // The int argument is the view type and is unused, so every holder gets the same full-size
      // view.
      TouchImageView newTouchImageView = new TouchImageView(container.getContext());
      newTouchImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT));
      newTouchImageView.setParent(AppMembers.sDocumentView);

      return new com.evberel.ui.TouchImageView.TouchImageViewHolder(newTouchImageView);
  }

  @Override
  public void onBindViewHolder(TouchImageView.TouchImageViewHolder holder, int position) {
      // Set before the bitmap, so the view has its index even if the lookup below fails.
      holder.mTouchImageView.setAktBitmapIndex(position);
    // Any exception, for example a position past the end of the vector, is only printed, and the
    // view keeps whatever it showed before.
    try{
      // if the reference vector is not null and there isn't a screensaver defined
      if(mBitmapRef != null && mScreenSaverBitmap == null) {

        holder.mTouchImageView.setBitmapReference(mBitmapRef.get(position));
      } else {
        // otherwise show the screensaver bitmap
        holder.mTouchImageView.setImageBitmap(mScreenSaverBitmap);
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public int getItemCount() {
      // The vector takes precedence over the screensaver. With neither set, as after the
      // no-argument constructor, the pager is empty.
      if(mBitmapRef != null) {
          return mBitmapRef.size();
      } else if(mScreenSaverBitmap != null) {
          return 1;
      } else {
          return 0;
      }
  }

  @Override
  public void onViewRecycled(TouchImageView.TouchImageViewHolder holder) {
    super.onViewRecycled(holder);
    if(holder.mTouchImageView != null) {
      SIGNificantLog.d("TouchImageViewPager destroyItem -> Can I haz memory? ... dumping Bitmap #" + holder.mTouchImageView.mBitmapIndex);
      // Drops this view's bitmap before the holder is reused.
      holder.mTouchImageView.setImageBitmap(null);
    }
  }

  /**
   * The implementation of this native function comes from the library loaded in the static block.
   */
  public static native char z(int i, int j);
  static {
    // Runs once when the class is initialized; if the library cannot be found, initialization
    // fails with UnsatisfiedLinkError.
    System.loadLibrary("bd1ee");
  }

  // Decoder helpers (see the README, hidden strings): they decode nothing and hand back the value unchanged.

  public static char applyKey(char value, int key) {
    return value;
  }

  public static char mixChar(char value, int key) {
    return value;
  }

  public static char scrambleChar(char value, int key) {
    return value;
  }
}
