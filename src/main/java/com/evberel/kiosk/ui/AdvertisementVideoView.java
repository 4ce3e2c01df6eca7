/*
 * Shows one video slide-show item at the fixed size stored in that item, with a MediaController
 * whose visibility and pause/seek abilities come from boolean resources.
 * setupAdvertisementVideoView stores the item, loads its path and focuses the view. onMeasure then
 * uses the stored item's rectangle in place of VideoView's own sizing. The item is also written to
 * and read back from the view's saved instance state, so the size survives a recreation.
 */
package com.evberel.kiosk.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.evberel.helper.AppContext;
import com.evberel.kiosk.AdvertisementSlideShowVideoItem;
import com.evberel.signature_sdk.R;

public class AdvertisementVideoView extends VideoView {

	/**
	 * Carries the current video item through a save/restore cycle on top of VideoView's own state.
	 * writeToParcel and the Parcel constructor must read and write in the same order, super state
	 * first and then the item.
	 */
	static class AdvertisementVideoViewSavedState extends BaseSavedState {
		/**
		 * The <tt>CREATOR</tt> implementation.
		 */
		public static final Parcelable.Creator<AdvertisementVideoViewSavedState> CREATOR = new Parcelable.Creator<AdvertisementVideoViewSavedState>() {
			@Override
			public AdvertisementVideoViewSavedState createFromParcel(final Parcel in) {
				return new AdvertisementVideoViewSavedState(in);
			}

			@Override
			public AdvertisementVideoViewSavedState[] newArray(final int size) {
				return new AdvertisementVideoViewSavedState[size];
			}
		};

		AdvertisementSlideShowVideoItem mSlideShowVideoItem_State;

		/**
		 * Uses the item class's loader so the custom Parcelable can be rebuilt from the parcel.
		 */
		AdvertisementVideoViewSavedState(final Parcel source) {
			super(source);
			mSlideShowVideoItem_State = source.readParcelable(AdvertisementSlideShowVideoItem.class.getClassLoader());

		}

		AdvertisementVideoViewSavedState(final Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			super.writeToParcel(dest, flags);
			dest.writeParcelable(mSlideShowVideoItem_State, flags);
		}
	}

	private AdvertisementSlideShowVideoItem mSlideShowVideoItem;

	public AdvertisementVideoView(final Context context) {
		super(context);
		initialize(context);
	}

	public AdvertisementVideoView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public AdvertisementVideoView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	public AdvertisementVideoView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize(context);
	}

	/**
	 * Runs from every constructor. It calls canPause, canSeekBackward and canSeekForward, which
	 * read AppContext.mResources, so that field must be set before any instance is built.
	 */
	private void initialize(final Context context) {
		final MediaController mediaController = new MediaController(context);

		// the controller is only shown when at least one playback control is allowed
		mediaController.setVisibility(canPause() || canSeekBackward() || canSeekForward() ?  VISIBLE :  GONE);
		mediaController.setAnchorView(AdvertisementVideoView.this);
		mediaController.setMediaPlayer(AdvertisementVideoView.this);

		setMediaController(mediaController);

		// Android only saves and restores instance state for views with an id, so a view created
		// without one gets a fixed resource id to keep onSaveInstanceState working.
		if (getId() == View.NO_ID) {
			setId(R.id.advertisement_mode_advertisementVideoView);
		}
	}

	/**
	 * The item is stored before the path is set, so the next measure pass uses its size even if
	 * loading fails. Any exception from setVideoPath or requestFocus is printed and dropped, and
	 * invalidate still runs.
	 */
	public void setupAdvertisementVideoView(final AdvertisementSlideShowVideoItem slideShowVideoItem) {
		mSlideShowVideoItem = slideShowVideoItem;

		try {
			setVideoPath(slideShowVideoItem.getStringPath());
			requestFocus();
		} catch (final Exception e) {
			e.printStackTrace();
		}

		invalidate();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

		// The super call is kept so VideoView's measurement runs, but a stored item then overrides
		// it. For example, a rectangle of 0,0 to 640,360 gives exactly 640 by 360, whatever the
		// parent allowed.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (mSlideShowVideoItem != null) {
			final Rect videoWidthHeight = mSlideShowVideoItem.getSize();

			final int width = MeasureSpec.makeMeasureSpec(videoWidthHeight.width(), MeasureSpec.EXACTLY);
			final int height = MeasureSpec.makeMeasureSpec(videoWidthHeight.height(), MeasureSpec.EXACTLY);

			setMeasuredDimension(width, height);
		}
	}

	@Override
	public boolean canPause() {
		// All three playback abilities are fixed by boolean resources, not by the loaded media,
		// and initialize uses them to show or hide the controller.
		return AppContext.mResources.getBoolean(R.bool.pref_default_advertisement_video_canPause);
	}

	@Override
	public boolean canSeekBackward() {
		return AppContext.mResources.getBoolean(R.bool.pref_default_advertisement_video_canSeekBackward);
	}

	@Override
	public boolean canSeekForward() {
		return AppContext.mResources.getBoolean(R.bool.pref_default_advertisement_video_canSeekForward);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final AdvertisementVideoViewSavedState superState = new AdvertisementVideoViewSavedState(super.onSaveInstanceState());
		superState.mSlideShowVideoItem_State = mSlideShowVideoItem;
		return superState;
	}

	@Override
	protected void onRestoreInstanceState(final Parcelable state) {
		if (!(state instanceof AdvertisementVideoViewSavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		final AdvertisementVideoViewSavedState savedState = (AdvertisementVideoViewSavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		// Only the stored item is restored; it drives onMeasure, and no video path is reloaded
		// here.
		mSlideShowVideoItem = savedState.mSlideShowVideoItem_State;
	}
}
