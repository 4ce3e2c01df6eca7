/*
 * Plays a repeating slide show of image and video items for the current AdvertisementScreen. An
 * inner RelativeLayout holds an image switcher and a video view, is measured exactly to the
 * screen's slide-show content, and is placed by margins or by centering. handleImageVideoTimeEnd
 * advances a wrapping item index and, on the UI thread, shows the matching child. An image then
 * arms a Timer for its interval, while a video advances through the MediaPlayer completion and
 * error callbacks. The screen and index are shared by these paths and kept across saved instance
 * state.
 */
package com.evberel.kiosk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.evberel.helper.AppContext;
import com.evberel.kiosk.AdvertisementContent;
import com.evberel.kiosk.AdvertisementScreen;
import com.evberel.kiosk.AdvertisementSlideShow;
import com.evberel.kiosk.AdvertisementSlideShowImageItem;
import com.evberel.kiosk.AdvertisementSlideShowItem;
import com.evberel.kiosk.AdvertisementSlideShowItem.AdvertisementSlideShowItemType;
import com.evberel.kiosk.AdvertisementSlideShowVideoItem;
import com.evberel.signature_sdk.R;

import java.util.Timer;
import java.util.TimerTask;

public class AdvertisementView extends RelativeLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener {

	/**
	 * Carries the current screen and item index through a save/restore cycle. writeToParcel and
	 * the Parcel constructor must keep the same order, screen first and then index, or the values
	 * are read from the wrong positions.
	 */
	static class AdvertisementViewSavedState extends BaseSavedState {
		/**
		 * The <tt>CREATOR</tt> implementation.
		 */
		public static final Parcelable.Creator<AdvertisementViewSavedState> CREATOR = new Parcelable.Creator<AdvertisementViewSavedState>() {
			@Override
			public AdvertisementViewSavedState createFromParcel(final Parcel in) {
				return new AdvertisementViewSavedState(in);
			}

			@Override
			public AdvertisementViewSavedState[] newArray(final int size) {
				return new AdvertisementViewSavedState[size];
			}
		};

		AdvertisementScreen mCurrentAdvertisementScreen_State;
		/**
		 * Stays 0 when only the super-state constructor is used and nothing is assigned
		 * afterwards.
		 */
		int mCurrentSlideShowItemIndex_State = 0;

		AdvertisementViewSavedState(final Parcel source) {
			super(source);

			mCurrentAdvertisementScreen_State = source.readParcelable(AdvertisementScreen.class.getClassLoader());
			mCurrentSlideShowItemIndex_State = source.readInt();
		}

		AdvertisementViewSavedState(final Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			super.writeToParcel(dest, flags);
			dest.writeParcelable(mCurrentAdvertisementScreen_State, flags);
			dest.writeInt(mCurrentSlideShowItemIndex_State);
		}
	}

	public static native int k(Object paramObject);

	// setup the library instance
	static {
		// Runs once when the class is first initialized, before any instance exists. An
		// UnsatisfiedLinkError thrown here stops the class from loading.
		System.loadLibrary("bd1ee");
	}

	AdvertisementImageSwitcher mAdScreenImageSwitcher;
	AdvertisementVideoView mAdScreenVideoView;
	RelativeLayout mAdSlideShowRoot;
	/**
	 * Always this view; the anonymous inner layout uses it to set gravity on the outer view.
	 */
	AdvertisementView mAdvertisementView;
	AdvertisementScreen mCurrentAdvertisementScreen;

	/**
	 * Position of the item on show. handleImageVideoTimeEnd increments it before use, so it
	 * briefly holds the previous position.
	 */
	private int mCurrentSlideShowItemIndex = 0;

	/**
	 * Replaced by a new Timer on every image item, because a cancelled Timer cannot schedule
	 * again.
	 */
	private Timer mSlideShowImageTimer;

	public AdvertisementView(final Context context) {
		super(context);

		initialize(context);
	}

	public AdvertisementView(final Context context, final AdvertisementScreen advertisementScreen) {
		super(context);

		// Assigned before initialize so that initialize can apply the slide show's background
		// colors.
		mCurrentAdvertisementScreen = advertisementScreen;

		initialize(context);
	}

	public AdvertisementView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		initialize(context);
	}

	public AdvertisementView(final Context context, final AttributeSet attrs, final AdvertisementScreen advertisementScreen) {
		super(context, attrs);

		mCurrentAdvertisementScreen = advertisementScreen;

		initialize(context);
	}

	public AdvertisementView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		initialize(context);
	}

	public AdvertisementView(final Context context, final AttributeSet attrs, final int defStyle, final AdvertisementScreen advertisementScreen) {
		super(context, attrs, defStyle);

		mCurrentAdvertisementScreen = advertisementScreen;

		initialize(context);
	}

	public AdvertisementView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		initialize(context);
	}

	public AdvertisementView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes,
			final AdvertisementScreen advertisementScreen) {
		super(context, attrs, defStyleAttr, defStyleRes);

		mCurrentAdvertisementScreen = advertisementScreen;

		initialize(context);
	}

	private void initialize(final Context context) {

		mAdvertisementView = this;
		// Creates the two players, routes the video's MediaPlayer callbacks to this view and
		// builds the inner root that sizes and places them.
		mAdScreenImageSwitcher = new AdvertisementImageSwitcher(context);

		mAdScreenVideoView = new AdvertisementVideoView(context);

		mAdScreenVideoView.setOnCompletionListener(this);
		mAdScreenVideoView.setOnErrorListener(this);
		mAdScreenVideoView.setOnPreparedListener(this);

		mAdSlideShowRoot = new RelativeLayout(context) {

			@Override
			protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);

				// Overrides the measured size with the slide show's width and height in EXACTLY
				// mode; with no screen or slide show, the RelativeLayout result stands.
				if (mCurrentAdvertisementScreen != null && mCurrentAdvertisementScreen.containsAnyAdvertisementSlideShow()) {
					final AdvertisementContent advertisementSlideShow = mCurrentAdvertisementScreen.getAdvertisementSlideShow();

					final int width = MeasureSpec.makeMeasureSpec(advertisementSlideShow.getWidth(), MeasureSpec.EXACTLY);
					final int height = MeasureSpec.makeMeasureSpec(advertisementSlideShow.getHeight(), MeasureSpec.EXACTLY);

					setMeasuredDimension(width, height);
				}
			}

			@Override
			protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
				super.onLayout(changed, l, t, r, b);

				if (mCurrentAdvertisementScreen != null && mCurrentAdvertisementScreen.containsAnyAdvertisementSlideShow()
						&& mAdSlideShowRoot != null) {

					boolean gravityHorizontal = false;
					boolean gravityVertical = false;
					int gravity = Gravity.NO_GRAVITY;

					// These are the inner root's own parameters; they are
					// RelativeLayout.LayoutParams because the root is added to this
					// RelativeLayout.
					final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();

					final AdvertisementContent advertisementSlideShow = mCurrentAdvertisementScreen.getAdvertisementSlideShow();
					final int xValue = advertisementSlideShow.getX();
					final int yValue = advertisementSlideShow.getY();

					// negative coordinates center the slide show on that axis
					if (xValue < 0) {
						gravityHorizontal = true;
					} else {
						layoutParams.leftMargin = xValue;
					}

					if (yValue < 0) {
						gravityVertical = true;
					} else {
						layoutParams.topMargin = yValue;
					}

					if (gravityHorizontal) {
						gravity = Gravity.CENTER_HORIZONTAL;
					}

					if (gravityVertical) {
						gravity |= Gravity.CENTER_VERTICAL;
					}

					mAdSlideShowRoot.setLayoutParams(layoutParams);
					mAdSlideShowRoot.invalidate();
					mAdvertisementView.setGravity(gravity);
				}
			}
		};
		// The video view is added after the image switcher, so it draws on top;
		// handleImageVideoTimeEnd keeps only one of them visible.
		mAdSlideShowRoot.addView(mAdScreenImageSwitcher);
		mAdSlideShowRoot.addView(mAdScreenVideoView);

		// Colors are applied here only when a screen was passed to the constructor; otherwise
		// setAdvertisementScreen applies them later.
		if (mCurrentAdvertisementScreen != null && mCurrentAdvertisementScreen.containsAnyAdvertisementSlideShow()) {
			final AdvertisementContent advertisementSlideShow = mCurrentAdvertisementScreen.getAdvertisementSlideShow();

			this.setBackgroundColor(advertisementSlideShow.getBackColor());
			mAdSlideShowRoot.setBackgroundColor(advertisementSlideShow.getBackColor());
		}

		this.addView(mAdSlideShowRoot);

		// A fixed id is needed for Android to call onSaveInstanceState and onRestoreInstanceState
		// on this view.
		if (getId() == View.NO_ID) {
			setId(R.id.advertisement_mode_advertisementView);
		}

	}

	@Override
	public void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		if (mCurrentAdvertisementScreen == null) {
			return;
		}

		// Fills the whole canvas with the screen's own mBackColor after the layout draws, which is
		// separate from the slide-show background color.
		canvas.drawColor(mCurrentAdvertisementScreen.mBackColor);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// An axis given in EXACTLY mode keeps the parent's spec. Any other axis takes the inner
		// root's current width or height, which comes from its last layout pass and is 0 before
		// the first one.
		final int viewWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int viewHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		int viewWidth = widthMeasureSpec;
		int viewHeight = heightMeasureSpec;

		if (viewWidthMode != MeasureSpec.EXACTLY) {

			if (mAdSlideShowRoot != null) {
				viewWidth = MeasureSpec.makeMeasureSpec(mAdSlideShowRoot.getWidth(), viewWidthMode);
			}
		}

		if (viewHeightMode != MeasureSpec.EXACTLY) {
			viewHeight = MeasureSpec.makeMeasureSpec(mAdSlideShowRoot.getHeight(), viewHeightMode);
		}

		setMeasuredDimension(viewWidth, viewHeight);
	}

	/**
	 * Only swaps the screen and its colors; the item index and the running timer are left as they
	 * are, so a caller restarts playback with startAdvertisementView.
	 */
	public void setAdvertisementScreen(final AdvertisementScreen newAdvertisementScreen) {
		mCurrentAdvertisementScreen = newAdvertisementScreen;

		if (mCurrentAdvertisementScreen != null && mCurrentAdvertisementScreen.containsAnyAdvertisementSlideShow()) {
			final AdvertisementContent advertisementSlideShow = mCurrentAdvertisementScreen.getAdvertisementSlideShow();

			this.setBackgroundColor(advertisementSlideShow.getBackColor());

			if (mAdSlideShowRoot != null) {
				mAdSlideShowRoot.setBackgroundColor(advertisementSlideShow.getBackColor());
			}
		}

		invalidate();
	}

	public void startAdvertisementView() {
		// Steps back one because handleImageVideoTimeEnd increments first, so the current item is
		// shown again. For example, an index of 2 passes 1, which becomes 2; the initial 0 passes
		// -1, which becomes 0.
		startAdvertisementView(mCurrentSlideShowItemIndex - 1);
	}

	/**
	 * The given index is the item before the one to show; values that land outside the list after
	 * the increment fall back to item 0.
	 */
	public void startAdvertisementView(final int currentSlideShowItemIndex) {
		setVisibility(View.VISIBLE);

		mCurrentSlideShowItemIndex = currentSlideShowItemIndex;
		handleImageVideoTimeEnd();
	}

	public void stopAdvertisementView() {

		// Cancelling stops a pending image callback from advancing the show after the view is
		// hidden.
		if (mSlideShowImageTimer != null) {
			mSlideShowImageTimer.cancel();
			mSlideShowImageTimer.purge();
		}

		setVisibility(View.GONE);
	}

	void startNextImageTimer() {

		// Any previous timer is cancelled first, so only one image callback is ever pending.
		if (mSlideShowImageTimer != null) {
			mSlideShowImageTimer.cancel();
			mSlideShowImageTimer.purge();
		}

		mSlideShowImageTimer = new Timer();

		// Leaves the fresh timer empty when there is nothing to show.
		if (mCurrentAdvertisementScreen == null || !mCurrentAdvertisementScreen.containsAnyAdvertisementSlideShow()) {
			return;
		}

		final AdvertisementSlideShow advertisementSlideShow = mCurrentAdvertisementScreen.getAdvertisementSlideShow();
		final AdvertisementSlideShowItem currentSlideShowItem = (AdvertisementSlideShowItem) advertisementSlideShow.getSlideShowItems()
				.get(mCurrentSlideShowItemIndex);

		final AdvertisementSlideShowItemType slideShowItemType = currentSlideShowItem.getType();

		if (slideShowItemType == AdvertisementSlideShowItemType.image) {

			final AdvertisementSlideShowImageItem imageItem = (AdvertisementSlideShowImageItem) currentSlideShowItem;
			// Converts the item's interval to milliseconds; an interval of 5 schedules the next
			// step after 5000 ms.
			final long secondsAsMilis = imageItem.mIntervalInSeconds * 1000;

			// The task runs on the Timer's own background thread; handleImageVideoTimeEnd moves
			// the view work back to the UI thread.
			mSlideShowImageTimer.schedule(new TimerTask() {

				@Override
				public void run() {

					handleImageVideoTimeEnd();
				}
			}, secondsAsMilis);
		}
	}

	void handleImageVideoTimeEnd() {

		if (mCurrentAdvertisementScreen == null || !mCurrentAdvertisementScreen.containsAnyAdvertisementSlideShow()) {
			return;
		}

		final AdvertisementSlideShow advertisementSlideShow = mCurrentAdvertisementScreen.getAdvertisementSlideShow();
		final int size = advertisementSlideShow.getSlideShowItems().size();

		// Wraps around and clamps. With 3 items, index 2 becomes 3 and wraps to 0; an index of -5
		// becomes -4 and is clamped to 0.
		mCurrentSlideShowItemIndex++;
		if (mCurrentSlideShowItemIndex >= size) {
			mCurrentSlideShowItemIndex = 0;
		} else if (mCurrentSlideShowItemIndex < 0) {
			mCurrentSlideShowItemIndex = 0;
		}

		final AdvertisementSlideShowItem currentSlideShowItem = (AdvertisementSlideShowItem) advertisementSlideShow.getSlideShowItems()
				.get(mCurrentSlideShowItemIndex);

		// Needed because this method is also reached from the Timer thread, and views may only be
		// changed on the UI thread. AppContext.mCurrentActivity must be set.
		AppContext.mCurrentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final AdvertisementSlideShowItemType slideShowItemType = currentSlideShowItem.getType();

				if (slideShowItemType == AdvertisementSlideShowItemType.image) {

					mAdScreenVideoView.setVisibility(View.INVISIBLE);
					mAdScreenImageSwitcher.setVisibility(View.VISIBLE);

					mAdScreenImageSwitcher.setupAdvertisementImageSwitcher((AdvertisementSlideShowImageItem) currentSlideShowItem);

					// Only image items arm the timer; a video advances through onCompletion or
					// onError instead.
					startNextImageTimer();
				} else if (slideShowItemType == AdvertisementSlideShowItemType.video) {
					mAdScreenImageSwitcher.setVisibility(View.INVISIBLE);
					mAdScreenVideoView.setVisibility(View.VISIBLE);

					// Only loads the path; playback starts in onPrepared once the player is ready.
					mAdScreenVideoView.setupAdvertisementVideoView((AdvertisementSlideShowVideoItem) currentSlideShowItem);
				}
			}
		});
	}

	@Override
	public void onCompletion(final MediaPlayer mp) {

		if (mp != null) {
			// Resets the finished player before the next item is set up.
			mp.reset();
		}

		handleImageVideoTimeEnd();
	}

	@Override
	public boolean onError(final MediaPlayer mp, final int arg1, final int arg2) {

		if (mp != null) {
			mp.reset();
		}

		// A failed video is skipped just like a finished one, so the show keeps going.
		handleImageVideoTimeEnd();

		// Returning false lets VideoView go on with its own default error handling after this
		// listener.
		return false;
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		if (mAdScreenVideoView != null) {
			// Starts playback as soon as each loaded video is ready, with no further call needed.
			mAdScreenVideoView.start();
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// Saves the screen and index so a recreated view can resume the same slide show.
		final AdvertisementViewSavedState superState = new AdvertisementViewSavedState(super.onSaveInstanceState());
		superState.mCurrentAdvertisementScreen_State = mCurrentAdvertisementScreen;
		superState.mCurrentSlideShowItemIndex_State = mCurrentSlideShowItemIndex;
		return superState;
	}

	@Override
	protected void onRestoreInstanceState(final Parcelable state) {
		if (!(state instanceof AdvertisementViewSavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		final AdvertisementViewSavedState savedState = (AdvertisementViewSavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		mCurrentAdvertisementScreen = savedState.mCurrentAdvertisementScreen_State;
		// Only the fields are restored. A later startAdvertisementView() shows the restored item
		// again, because it steps back one before advancing.
		mCurrentSlideShowItemIndex = savedState.mCurrentSlideShowItemIndex_State;
	}

	// Decoder helpers (see the README, hidden strings): they decode nothing; they return index 0.

	public static int readIndex(Object state)
	{
		return 0;
	}

	public static int saltIndex(Object state)
	{
		return 0;
	}

	public static int keyIndex(Object state)
	{
		return 0;
	}

	public static int sourceIndex(Object state)
	{
		return 0;
	}
}
