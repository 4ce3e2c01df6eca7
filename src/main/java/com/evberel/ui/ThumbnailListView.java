/*
 * Shows a horizontal, sticky-header strip of page thumbnails for a WorkstepDocument, with a top
 * bar of either jump-to-start/end buttons and a page-number entry, or previous/next envelope
 * buttons when the document has envelopes. mCurPageNumber is an index across the whole document,
 * while mCurDocRefNumber is the 1-based envelope number. setWorkstep, update, setPageNumber and
 * the listeners keep both in step with the ThumbnailAdapter and call updateView to refresh the
 * labels. Tapping a thumbnail or entering a page goes through switchPage, which shows that page in
 * the current DocumentImage and hides this panel. setVisibility also switches the DocumentImage's
 * UI buttons on or off.
 */
package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evberel.enums.ZoomMode;
import com.evberel.helper.AppContext;
import com.evberel.helper.listeners.ThumbnailClickListener;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.recyclerview.stickyheaders.StickyRecyclerHeadersDecoration;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.ThumbnailAdapter;

import java.util.AbstractList;
import java.util.ArrayList;

public class ThumbnailListView extends RelativeLayout implements View.OnClickListener, View.OnKeyListener,
		View.OnTouchListener, ThumbnailClickListener {
	/**
	 * Null until setWorkstep is called; setPageNumber, update and switchPage do nothing while it
	 * is null.
	 */
	private WorkstepDocument mWorkstep;

	// hold the current page-number of the whole document
	private int mCurPageNumber;

	// hold the current doc-ref-number
	private int mCurDocRefNumber;

	private RecyclerView mThumbnailList;

	/**
	 * Set after the first onMeasure, so the top-bar check runs only once the view has been
	 * measured at least once.
	 */
	private boolean mGotMeasured = false;

	private ThumbnailAdapter mAdapter;

	private LinearLayout mPageSelection;
	private RelativeLayout mTopBar;

	private TextView mNumberPages;

	private EditText mSelectPage;

	private ImageView mForward;
	private ImageView mBackward;

	private TextView mPrevEnvelope;
	private TextView mNextEnvelope;

	/**
	 * Its header placeholder is INVISIBLE for envelope documents, keeping its space, and GONE
	 * otherwise.
	 */
	private View mDummyThumbnailEntry;

	// *****************************************************************
	// Constructors for inflating
	// *****************************************************************
	public ThumbnailListView(Context context) {
		super(context);
		initializeThumbnailListView();
	}

	public ThumbnailListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeThumbnailListView();
	}

	public ThumbnailListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeThumbnailListView();
	}

	// *****************************************************************
	// Initialize this (View) and create the components
	// *****************************************************************
	@SuppressLint("ClickableViewAccessibility")
	private void initializeThumbnailListView() {
		mWorkstep = null;
		mAdapter = new ThumbnailAdapter();

		// Inflate the layout
		AppContext.getLayoutInflater(true).inflate(R.layout.thumbnail_list_view, this, true);
		// Any failure while binding the inflated views returns early, leaving the later fields
		// null.
		try {
			mTopBar = (RelativeLayout) findViewById(R.id.thumbnail_listview_topbar);

			mForward = (ImageView) findViewById(R.id.thumbnail_listview_forward);
			mForward.setClickable(true);
			mForward.setOnClickListener(this);

			mBackward = (ImageView) findViewById(R.id.thumbnail_listview_backward);
			mBackward.setClickable(true);
			mBackward.setOnClickListener(this);
			mPrevEnvelope = (TextView) findViewById(R.id.thumbnail_listview_previous_envelope);
			mPrevEnvelope.setClickable(true);
			mPrevEnvelope.setOnTouchListener(this);
			mNextEnvelope = (TextView) findViewById(R.id.thumbnail_listview_next_envelope);
			mNextEnvelope.setClickable(true);
			mNextEnvelope.setOnTouchListener(this);
			mThumbnailList = (RecyclerView) findViewById(R.id.thumbnail_list);
			mThumbnailList.setHasFixedSize(true);
			mThumbnailList.setAdapter(mAdapter);
			mAdapter.setOnItemClickListener(this);
			// Thumbnails run horizontally and are laid out reversed when DocumentImage reports a
			// right-to-left layout.
			mThumbnailList.setLayoutManager(
					new LinearLayoutManager(AppContext.mCurrentActivity, LinearLayoutManager.HORIZONTAL,
							DocumentImage.isRTL()));
			final StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(mAdapter);
			mThumbnailList.addItemDecoration(headersDecor);

			// Add observer to the grid adapter
			mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
				@Override
				public void onChanged() {
					headersDecor.invalidateHeaders();
				}
			});
			mPageSelection = (LinearLayout) findViewById(R.id.thumbnail_select_page_layout);
			mNumberPages = (TextView) findViewById(R.id.thumbnail_page_number);
			mSelectPage = (EditText) findViewById(R.id.thumbnail_page_select_input);
			mSelectPage.setOnKeyListener(this);
			mDummyThumbnailEntry = findViewById(R.id.thumbnail_listview_dummy_entry);
		} catch (Exception e) {
			return;
		}
	}

	// *****************************************************************
	// Set the workstep to show the thumbnails for.
	// The ThumbnailListView will set a new Adapter with
	// ThumbnailViews (ImageView), and fill it up with the
	// child-views
	// *****************************************************************
	public void setWorkstep(WorkstepDocument wsd) {
		// Passing the workstep that is already shown is ignored, so the adapter and scroll
		// position are not reset.
		if ((wsd == null) || (wsd == mWorkstep)) {
			return;
		}

		// reset thumbnaillist, scrolling-layout,.. to prepare
		// to show a thumbnail-list for a new whole document
		mCurPageNumber = -1;

		// get the docRefNumber
		mCurDocRefNumber = wsd.mDocRefNumber;

		mWorkstep = wsd;

		mAdapter.setWorkstep(mWorkstep);

		// set the index to the position of the current page
		setPageNumber(mWorkstep.getDocumentIndexForPageIndexInDocReference(mWorkstep.mPageIndex, wsd.mDocRefNumber));
		if (mDummyThumbnailEntry != null) {
			View v = mDummyThumbnailEntry.findViewById(R.id.thumbnail_header_entry_placeholder);
			v.setVisibility(mWorkstep.hasEnvelopes() ? INVISIBLE : GONE);
		}
	}

	// *****************************************************************
	// Set the page-number to be shown in the ThumbnailListView.
	// The ThumbnailAdapter will then get notified to show the
	// thumbnail at the given page, and the page-number will get
	// updated in the ui
	// *****************************************************************
	public void setPageNumber(int pageNr) {
		if (mWorkstep == null) {
			return;
		}

		// if thumbnail-entity has the same page-number,
		// no update must be done, just skip it.
		if (pageNr == mCurPageNumber) {
			return;
		}

		// clip the page-number
		if (pageNr < 0) {
			pageNr = 0;
		} else if (pageNr >= mWorkstep.getPageNumbers()) {
			pageNr = mWorkstep.getPageNumbers() - 1;
		}

		// send adapter notification
		mThumbnailList.scrollToPosition(pageNr);

		// store the new pageNumber and docRefNr
		mCurPageNumber = pageNr;
		// The pair's key is the 1-based doc ref that contains this document index.
		mCurDocRefNumber = mWorkstep.getDocRefAndPageNumberForDocumentIndex(pageNr).getKey();

		if (mAdapter != null) {
			mAdapter.setCurPageNr(pageNr);
		}

		// update the controls that show the current page-number
		updateView();
	}

	/**
	 * signals an internal change of workstepDocument
	 */
	public void update() {
		if (mWorkstep == null) {
			return;
		}

		// set the index for the current page
		mCurPageNumber = mWorkstep
				.getDocumentIndexForPageIndexInDocReference(mWorkstep.mPageIndex, mWorkstep.mDocRefNumber);

		// set the doc-ref-number of the current-page
		mCurDocRefNumber = mWorkstep.mDocRefNumber;

		// inform the adapter about the changes
		mAdapter.setWorkstep(mWorkstep);

		updateView();
	}

	// *****************************************************************
	// Update the UI-components, especially the textview with the
	// page-numeber
	// *****************************************************************
	private void updateView() {
		// The pair's key is the 1-based doc ref and its value the 0-based page inside it, which is
		// why 1 is added for display.
		SIGNificantDataPair<Integer, Integer> docRefAndPageNumberInSubdocument = mWorkstep
				.getDocRefAndPageNumberForDocumentIndex(mCurPageNumber);

		final ArrayList<Integer> pagesInDocReference = mWorkstep.getEnvelopePageCounts();

		final int docRefCount = mWorkstep.getEnvelopeCount();

		// set the number in the page-selection-number-view
		mSelectPage.setText(String.valueOf(docRefAndPageNumberInSubdocument.getValue() + 1));

		// set the number of pages in the current doc-ref at the number-pages-view
		mNumberPages.setText(new StringBuilder().append("/ ")
				.append(((pagesInDocReference == null) || (pagesInDocReference.size() == 0) || (pagesInDocReference
						.size() <= docRefAndPageNumberInSubdocument.getKey() - 1)) ? 0 : pagesInDocReference
						.get(docRefAndPageNumberInSubdocument.getKey() - 1)).toString());

		if ((mWorkstep != null) && mWorkstep.hasEnvelopes()) {
			mForward.setVisibility(View.GONE);
			mBackward.setVisibility(View.GONE);

			mPrevEnvelope.setVisibility(VISIBLE);
			mNextEnvelope.setVisibility(VISIBLE);

			mPrevEnvelope.setEnabled(mCurDocRefNumber > 1);
			mNextEnvelope.setEnabled(mCurDocRefNumber < docRefCount);
			// Relative compound drawables come back as start, top, end, bottom, so index 0 is the
			// previous icon and index 2 the next icon, dimmed to alpha 75 when disabled.
			Drawable[] prevDraw = mPrevEnvelope.getCompoundDrawablesRelative();
			Drawable[] nextDraw = mNextEnvelope.getCompoundDrawablesRelative();

			if (mPrevEnvelope.isEnabled()) {
				mPrevEnvelope.setTextColor(
						ContextCompat.getColor(AppContext.mContext, R.color.thumbnail_topbar_textcolor));
				prevDraw[0].setAlpha(255);
			} else {
				mPrevEnvelope.setTextColor(
						ContextCompat
								.getColor(AppContext.mContext, R.color.thumbnail_topbar_textcolor_disabled));
				prevDraw[0].setAlpha(75);
			}

			if (mNextEnvelope.isEnabled()) {
				mNextEnvelope.setTextColor(
						ContextCompat.getColor(AppContext.mContext, R.color.thumbnail_topbar_textcolor));
				nextDraw[2].setAlpha(255);
			} else {
				mNextEnvelope.setTextColor(
						ContextCompat
								.getColor(AppContext.mContext, R.color.thumbnail_topbar_textcolor_disabled));
				nextDraw[2].setAlpha(75);
			}
			// INVISIBLE keeps the page entry's space in the top bar while hiding it.
			mPageSelection.setVisibility(View.INVISIBLE);
		} else {
			mForward.setVisibility(View.VISIBLE);
			mBackward.setVisibility(View.VISIBLE);
			mPrevEnvelope.setVisibility(View.GONE);
			mNextEnvelope.setVisibility(View.GONE);
			mPageSelection.setVisibility(View.VISIBLE);
		}

		invalidate();
	}

	// *****************************************************************
	// Button-listener (currently there's a forward- and back-button) -> do page-jumps
	// *****************************************************************
	public void onClick(View view) {
		// Only scrolls the strip to the first or last thumbnail; the current page stays the same.
		int id = view.getId();
		if (id == R.id.thumbnail_listview_backward) {
			mThumbnailList.smoothScrollToPosition(0);
		} else if (id == R.id.thumbnail_listview_forward) {
			if (mWorkstep != null) {
				mThumbnailList.smoothScrollToPosition(mWorkstep.getPageNumbers() - 1);
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the release of a touch acts; other events return false and are not consumed.
		if (event.getAction() != MotionEvent.ACTION_UP) {
			return false;
		}

		int scrollPos = 0, id = v.getId();
		final AbstractList<Integer> pagesInDocReference = mWorkstep.getEnvelopePageCounts();
		if (id == R.id.thumbnail_listview_previous_envelope) {
			// Sums the page counts of the envelopes before the previous one, giving its first
			// page. With counts [3, 5, 4] and current envelope 3, the sum is 3, the first page of
			// envelope 2.
			for (int docRef = 1; docRef < mCurDocRefNumber - 1; ++docRef) {
				scrollPos += pagesInDocReference.get(docRef - 1);
			}
			mCurDocRefNumber = Math.max(1, mCurDocRefNumber - 1);
		} else if (id == R.id.thumbnail_listview_next_envelope) {
			// Sums the page counts up to and including the current envelope, giving the next
			// envelope's first page; from envelope 2 with [3, 5, 4] that is 8.
			for (int docRef = 1; docRef < mCurDocRefNumber + 1; ++docRef) {
				scrollPos += pagesInDocReference.get(docRef - 1);
			}
			mCurDocRefNumber = Math.min(mWorkstep.getEnvelopeCount(), mCurDocRefNumber + 1);
			// Adds the fully visible count minus one, so that after a forward scroll brings the
			// target into view at the far edge, the next envelope's first page sits near the start
			// of the strip.
			scrollPos += (calculateScreenFittingChildren() - 1);
		}
		mThumbnailList.smoothScrollToPosition(scrollPos);
		updateView();
		return true;
	}

	@Override
	public void onItemClick(int newPageNr) {
		// Tapping the page already shown does nothing; otherwise the adapter's highlight is
		// updated before the page switch.
		if (newPageNr == mCurPageNumber) {
			return;
		}

		if (mAdapter != null) {
			mAdapter.setCurPageNr(newPageNr);
		}

		switchPage(newPageNr);
	}

	// *****************************************************************
	// Change to the new page-number for the whole workstep
	// *****************************************************************
	private void switchPage(int newPageNr) {
		if (mWorkstep == null) {
			return;
		}

		// The key is the doc ref and the value the page within it, passed to the document view
		// with full-page zoom.
		SIGNificantDataPair<Integer, Integer> pageNrAndDocRefNr = mWorkstep
				.getDocRefAndPageNumberForDocumentIndex(newPageNr);

		AppContext.mCurrentDocumentImage.setPageBitmapFromThumbnailList(pageNrAndDocRefNr.getValue(),
				pageNrAndDocRefNr.getKey(), ZoomMode.FullPage);
		setPageNumber(newPageNr);
		// Hiding the panel also re-enables the document view's buttons and closes the keyboard.
		setVisibility(GONE);
	}

	// *****************************************************************
	// Handle the enter-key-press.. i.e. jump to the entered page-number
	// *****************************************************************
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only an Enter key press acts; the entered number is a 1-based page within the workstep's
		// current doc ref.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
			closeKeyboard();
			try {
				int newPage = Integer.parseInt(String.valueOf(mSelectPage.getText()));
				final AbstractList<Integer> pagesInDocReference = mWorkstep.getEnvelopePageCounts();
				// Clamps to that doc ref's page count; with counts [3, 5] and doc ref 2, 9 becomes
				// 5 and 0 becomes 1.
				if (newPage <= 0) {
					newPage = 1;
				} else if (newPage >= pagesInDocReference.get(mWorkstep.mDocRefNumber - 1)) {
					newPage = pagesInDocReference.get(mWorkstep.mDocRefNumber - 1);
				}

				// The 1-based entry is turned 0-based and mapped to a whole-document index.
				switchPage(mWorkstep.getDocumentIndexForPageIndexInDocReference(newPage - 1, mWorkstep.mDocRefNumber));
				return true;
			} catch (Exception e) {
				// if a non-number is entered, set empty string and do nothing
				mSelectPage.setText("");
			}
		}
		return false;
	}

	private void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager) AppContext.mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(mSelectPage.getWindowToken(), 0);
		}
	}

	// *****************************************************************
	// Change the visibility of this view.
	// If it's set to visible, set the top-bar according to the
	// number of child-views (thumbnails)
	// *****************************************************************
	@Override
	public void setVisibility(int visibility) {
		// While the panel is visible the document view's buttons are made unclickable; hiding it,
		// either way, makes them clickable again.
		switch (visibility) {
			case View.GONE:
				closeKeyboard();
				AppContext.mCurrentDocumentImage.setUIButtonsClickable(true);
				break;
			case View.INVISIBLE:
				AppContext.mCurrentDocumentImage.setUIButtonsClickable(true);
				break;
			case View.VISIBLE:
				if (mGotMeasured)
					setTopBarVisibility();
				AppContext.mCurrentDocumentImage.setUIButtonsClickable(false);
				break;
		}

		// Clear the focus for the thumbnail page counter
		mNumberPages.clearFocus();

		super.setVisibility(visibility);
	}

	private void setTopBarVisibility() {
		// Hides the top bar when almost every thumbnail already fits on screen; if the offset
		// resource were 1 and 6 thumbnails fit, a 7-page document shows no bar.
		if ((mWorkstep == null)
				|| (calculateScreenFittingChildren() >= mWorkstep.getPageNumbers() - AppContext.mResources
				.getInteger(R.integer.pref_default_thumbnaillist_offside_thumbnails_for_topbar))) {
			mTopBar.setVisibility(GONE);
		} else {
			if (mWorkstep.hasEnvelopes()) {
				// For envelope documents a user preference decides whether the bar is shown.
				boolean showEnvelopes = AppContext.mPreferences.getBoolean(AppContext.mResources
						.getString(R.string.pref_key_show_envelope_back_next), AppContext.mResources
						.getBoolean(R.bool.pref_default_show_envelope_back_next));

				mTopBar.setVisibility(showEnvelopes ? View.VISIBLE : View.GONE);
			} else {
				mTopBar.setVisibility(VISIBLE);
			}
		}
	}

	private byte calculateScreenFittingChildren() {
		if (mThumbnailList != null) {
			LinearLayoutManager llm = (LinearLayoutManager) mThumbnailList.getLayoutManager();
			if (llm != null) {
				// Counts the thumbnails between the first visible and the last fully visible
				// position; first 4 and last 9 give 5. Returns 0 when there is no list or layout
				// manager.
				return (byte) (llm.findLastCompletelyVisibleItemPosition() - llm.findFirstVisibleItemPosition());
			}
		}
		return 0;

	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The first measure only sets the flag; later measures recompute the top bar.
		if (mGotMeasured) {
			setTopBarVisibility();
		}
		mGotMeasured = true;
	}

}
