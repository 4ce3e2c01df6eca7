/*
 * Displays one slide show image item in an ImageSwitcher whose two child ImageViews are centered,
 * scaled with CENTER_INSIDE, and animated to slide in from the left and out to the right.
 * setupAdvertisementImageSwitcher stores the item and loads its URI. While an item is set,
 * onMeasure replaces the measured size with values from the item's rect. The item survives view
 * state saves through a nested BaseSavedState that parcels it after the superclass state.
 */
package com.evberel.kiosk.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.evberel.kiosk.AdvertisementSlideShowImageItem;
import com.evberel.signature_sdk.R;

public class AdvertisementImageSwitcher extends ImageSwitcher {

	private AdvertisementSlideShowImageItem mSlideShowImageItem;

	public AdvertisementImageSwitcher(Context context) {
		super(context);
		initialize(context);
	}

	public AdvertisementImageSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	private void initialize(final Context context) {
		// ViewSwitcher calls this factory to create its two children, so it must be set before any
		// setImageURI call.
		super.setFactory(new ViewSwitcher.ViewFactory() {

			@Override
			public View makeView() {
				ImageView imageView = new ImageView(context);
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
				return imageView;
			}
		});
		
		super.setInAnimation(AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left));
		super.setOutAnimation(AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right));
		
		// An id from XML is kept; Android saves and restores view state only for views with an id,
		// so a fallback is assigned.
		if(getId() == NO_ID) {
			setId(R.id.advertisement_mode_advertisementImageSwitcher);
		}
	}
	
	public void setupAdvertisementImageSwitcher(AdvertisementSlideShowImageItem slideShowImageItem) {
		mSlideShowImageItem = slideShowImageItem;
		
		try {
			// Each setImageURI call loads the next child and flips to it, so these two calls flip
			// twice and the new image lands in the child that was showing before; a null item
			// throws here and the exception is only printed.
			setImageURI(null);
			setImageURI(slideShowImageItem.getUriPath());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Calculate the Width and Height:
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Without an item the superclass measurement stands; with one, values built from its rect
		// are used, e.g. Rect(10, 20, 310, 220) gives width 300 and height 200.
		if(mSlideShowImageItem != null) {
			Rect size = mSlideShowImageItem.getSize();
			setMeasuredDimension(MeasureSpec.makeMeasureSpec(size.width(),  MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size.height(), MeasureSpec.EXACTLY));
		}
	}
	
	
	// Restoring the state of this Android - View
	static class AdvertisementImageSwitcherViewSavedState extends BaseSavedState {

		AdvertisementSlideShowImageItem mSlideShowImageItem_State;

		AdvertisementImageSwitcherViewSavedState(Parcelable superState) {
			super(superState);
		}
		AdvertisementImageSwitcherViewSavedState(Parcel parcel) {
			super(parcel);
			
			// readParcelable finds AdvertisementSlideShowImageItem.CREATOR, which drops the
			// leading type ordinal before the Parcel constructor reads the rest.
			mSlideShowImageItem_State = parcel.readParcelable(AdvertisementSlideShowImageItem.class.getClassLoader());
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The superclass state is written first and must be read first in the Parcel
			// constructor.
			super.writeToParcel(dest, flags);
			
			dest.writeParcelable(mSlideShowImageItem_State, flags);
		}

		public static final Parcelable.Creator<AdvertisementImageSwitcherViewSavedState> CREATOR = new Parcelable.Creator<AdvertisementImageSwitcherViewSavedState>() {
			
			@Override
			public AdvertisementImageSwitcherViewSavedState createFromParcel(Parcel source) {
				return new AdvertisementImageSwitcherViewSavedState(source);
			}
			
			@Override
			public AdvertisementImageSwitcherViewSavedState[] newArray(int size) {
				return new AdvertisementImageSwitcherViewSavedState[size];
			}
		};
		
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		AdvertisementImageSwitcherViewSavedState savedState = new AdvertisementImageSwitcherViewSavedState(super.onSaveInstanceState());

		// Save the data/state of this AndroidView:
		savedState.mSlideShowImageItem_State = mSlideShowImageItem;

		return savedState;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// State not produced by this class goes to the superclass unchanged.
		if (!(state instanceof AdvertisementImageSwitcherViewSavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		AdvertisementImageSwitcherViewSavedState savedState = (AdvertisementImageSwitcherViewSavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());

		// Restore the data/state of this Custom Android - View
		mSlideShowImageItem = savedState.mSlideShowImageItem_State;
	}
}
