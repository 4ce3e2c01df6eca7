/*
 * Feeds a RecyclerView with one thumbnail per document page of a workstep, marking the current
 * page and showing per-page task indicators, with sticky envelope headers when the workstep has
 * envelopes. setWorkstep is the main entry: it stores the workstep, derives the selected index,
 * divider positions and one unmeasured width slot per page, loads the thumbnail list on a
 * background thread, hands it back on the UI thread to setThumbnails, and collects the tasks.
 * Binding reads this shared state. Item binds record measured widths that header binds then use to
 * cap the envelope title width. setCurPageNr needs a workstep to be set first.
 */
package com.evberel.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evberel.enums.TaskType;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.listeners.ThumbnailClickListener;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.picture.PictureRectangle;
import com.evberel.recyclerview.stickyheaders.StickyRecyclerHeadersAdapter;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.Thumbnail;
import com.evberel.workstepcontroller.Task;

import java.util.ArrayList;

public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailViewHolder>
                              implements StickyRecyclerHeadersAdapter<ThumbnailAdapter.ThumbnailViewHolder> {
    /**
     * Flat document index of the selected thumbnail; the item at this position gets the selected
     * background and text colours.
     */
    private int mCurPageNr;

    private WorkstepDocument mWorkstep;
      private ArrayList<Thumbnail> mThumbnails;
      private ArrayList<Task> mTasks;
      /**
       * Measured container width per position, -1 until the first bind that sees a positive width;
       * header binds sum these to size envelope titles.
       */
      private ArrayList<Integer> mItemWidths;
      /**
       * Positions whose item shows the envelope divider: one per envelope boundary, none after the
       * last envelope.
       */
      private ArrayList<Integer> mEnvelopeDividerIndices;

      /**
       * Static, so one listener is shared by every adapter instance, and setting it on one
       * instance replaces it for all.
       */
      static ThumbnailClickListener sItemClickListener;

    /**
     * Image alpha on the 0–255 scale for an indicator whose open tasks are all disabled; the
     * enabled value of 255 is fully opaque.
     */
    private final int DISABLED_TASK_INDICATOR_ALPHA = 155;
    private final int ENABLED_TASK_INDICATOR_ALPHA = 255;

      private static final int TYPE_HEADER = 1;
      private static final int TYPE_ITEM = 2;


      /**
       * Common base so items and sticky headers share one adapter type; mType tells them apart and
       * stays 0 when the one-argument constructor is used.
       */
      class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        public int mType;

        public ThumbnailViewHolder(View itemView) {
          super(itemView);
        }


            public ThumbnailViewHolder(View itemView, int type) {
                super(itemView);
                mType = type;
            }
          }

      class ThumbnailItemViewHolder extends ThumbnailViewHolder {
          public RelativeLayout mThumbnailItemContainer;
          public RelativeLayout mThumbnailItemBackground;
          public LinearLayout mThumbnailBottomBar;
          public View mThumbnailEnvelopeHeaderPlaceholder;
          public ImageView mThumbnailImage;
          public TextView mThumbnailPage;

          public ImageView mConfirmReadingTask;
          public ImageView mFormfillTask;
          public ImageView mSignTask;
          public ImageView mPictureAnnotTask;

          public View mEnvelopeDivider;

          public ThumbnailItemViewHolder(View v) {
              super(v, TYPE_ITEM);

            mThumbnailItemContainer = (RelativeLayout)v.findViewById(R.id.thumbnail_entry_container);
            mThumbnailItemBackground = (RelativeLayout)v.findViewById(R.id.thumbnail_background);
            mThumbnailBottomBar = (LinearLayout)v.findViewById(R.id.thumbnail_task_indicator_layout);
            mThumbnailEnvelopeHeaderPlaceholder = v.findViewById(R.id.thumbnail_header_entry_placeholder);
            mThumbnailImage = (ImageView)v.findViewById(R.id.thumbnail_image);
            mConfirmReadingTask = (ImageView)v.findViewById(R.id.thumbnail_confirm_reading_task);
            mFormfillTask = (ImageView)v.findViewById(R.id.thumbnail_formfilling_task);
            mSignTask = (ImageView)v.findViewById(R.id.thumbnail_sign_task);
            mPictureAnnotTask = (ImageView)v.findViewById(R.id.thumbnail_picture_annot_task);
            mThumbnailPage = (TextView)v.findViewById(R.id.thumbnail_page);
            mEnvelopeDivider = v.findViewById(R.id.thumbnail_envelope_end_divider);
              v.setClickable(true);
              // A click reports the holder's layout position to the shared listener; nothing
              // happens while no listener is set.
              v.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                      if(sItemClickListener != null){
                          sItemClickListener.onItemClick(getLayoutPosition());
                      }
                  }
              });
          }
      }

      class ThumbnailHeaderViewHolder extends ThumbnailViewHolder {

          public LinearLayout mEnvelopeTitleContainerView;
          public TextView mEnvelopeTitle;

          public ThumbnailHeaderViewHolder(View v) {
              super(v, TYPE_HEADER);

              mEnvelopeTitleContainerView = (LinearLayout)v.findViewById(R.id.thumbnail_header_entry_container);
              mEnvelopeTitle = (TextView)v.findViewById(R.id.thumbnail_header_entry_title);
          }


      }

      /**
       * Starts empty through reset, so all lists are non-null and getItemCount returns 0 until
       * thumbnails arrive. Stable ids come from getItemId, which depends on the position alone.
       */
      public ThumbnailAdapter() {
          
        super();

        reset();
        setHasStableIds(true);

      }

      
      public void setOnItemClickListener(ThumbnailClickListener listener) {
          sItemClickListener = listener;
      }
      
      /**
       * Shows the given thumbnails without a workstep, so there are no header ids and no tasks,
       * and page numbers are taken from the position.
       */
      public ThumbnailAdapter(ArrayList<Thumbnail> thumbnails) {
        this();
        mThumbnails = thumbnails;
        mEnvelopeDividerIndices = new ArrayList<Integer>();
        mItemWidths = new ArrayList<Integer>();
          setHasStableIds(true);
      }
      
      /**
       * Delegates to setWorkstep, which starts the background thumbnail load right away.
       */
      public ThumbnailAdapter(WorkstepDocument workStep) {
        this();
        setWorkstep(workStep);
          setHasStableIds(true);
      }

      @Override
      public int getItemCount() {
        // Returns 0 when the list is null, as after constructing with a null thumbnail list.
        return mThumbnails == null ? 0 : mThumbnails.size();
      }

      @Override
      public ThumbnailViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
              // create a new view
              LayoutInflater inflater = AppContext.getLayoutInflater(true);
              // The view-type argument is ignored and every regular row is an item holder, which
              // the cast in onBindViewHolder depends on; header holders come only from
              // onCreateHeaderViewHolder.
              View itemLayoutView = inflater.inflate(R.layout.thumbnail_entry, viewGroup, false);

              // create ViewHolder
              ThumbnailViewHolder viewHolder = new ThumbnailItemViewHolder(itemLayoutView);
              return viewHolder;

      }

      
      @Override
      public ThumbnailViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
              LayoutInflater inflater = AppContext.getLayoutInflater(true);

              View headerView = inflater.inflate(R.layout.thumnail_header_entry, parent, false);

              return new ThumbnailHeaderViewHolder(headerView);
      }

      @Override
      public long getItemId(int position) {
        // The id depends only on the position: position 3 hashes the text "Item #:3", so a row
        // keeps its id only while its position stays the same.
        return ("Item #:" + position).hashCode();
      }

      @Override
      public long getHeaderId(int position) {
        // Without envelopes every position returns -1, so pages are not grouped by document.
        if(mWorkstep == null || !mWorkstep.hasEnvelopes()) {
            return -1;
        }
        // Uses the doc-ref number as the header id, so all pages of one referenced document map to
        // the same header.
        return mWorkstep.getDocRefAndPageNumberForDocumentIndex(position).getKey().intValue();
      }

      @Override
      public void onBindViewHolder(ThumbnailViewHolder holder, int position) {
          // The cast holds because onCreateViewHolder only builds item holders.
          onBindItemViewHolder((ThumbnailItemViewHolder) holder, position);
      }

          private void onBindItemViewHolder(final ThumbnailItemViewHolder holder, int position) {
          // Positions past the end of the thumbnail list leave the recycled holder unchanged.
          if(mThumbnails != null && (mThumbnails == null || position < mThumbnails.size())) {
              boolean hasEnvelope = mWorkstep != null && mWorkstep.hasEnvelopes();

              // INVISIBLE keeps the placeholder's space so the sticky envelope header has room
              // above the thumbnail; GONE collapses it when there are no headers.
              if(hasEnvelope) {
                  holder.mThumbnailEnvelopeHeaderPlaceholder.setVisibility(View.INVISIBLE);
              } else {
                  holder.mThumbnailEnvelopeHeaderPlaceholder.setVisibility(View.GONE);
              }
              // sets background color depending on selection / deselction
              int bgColor;
              int textColor;
              if(position == mCurPageNr) {
                  bgColor = ContextCompat.getColor(AppContext.mContext, R.color.thumbnail_listview_selected);
                  textColor = ContextCompat.getColor(AppContext.mContext, R.color.thumbnail_task_page_selected_textColor);
              } else {
                  bgColor = ContextCompat.getColor(AppContext.mContext, android.R.color.transparent);
                  textColor = ContextCompat.getColor(AppContext.mContext, R.color.thumbnail_task_page_unselected_textColor);
              }

              holder.mThumbnailItemBackground.setBackgroundColor(bgColor);
              holder.mThumbnailPage.setTextColor(textColor);

              // sets thumbnail
              holder.mThumbnailImage.setImageDrawable(mThumbnails.get(position).getThumbnail());

              // Without a workstep there is no doc-ref, so the position serves as the page number.
              SIGNificantDataPair<Integer, Integer> docRefAndPageNumber = mWorkstep != null ? mWorkstep.getDocRefAndPageNumberForDocumentIndex(position) : null;

              // sets page number
              holder.mThumbnailPage.setText(String.valueOf((docRefAndPageNumber != null ? docRefAndPageNumber.getValue() : position) + 1));

              // The displayed page number is 1-based, so page index 0 shows "1". This list gathers
              // tasks whose page and doc-ref match this thumbnail; without a workstep the pair is
              // null, nothing matches and no indicator is shown.
              ArrayList<Task> pageTasks = new ArrayList<Task>();
              for(Task t : mTasks) {
                  if(docRefAndPageNumber != null && t.getCorrespondingPageIndex() == docRefAndPageNumber.getValue() &&
                          t.getDocRefNumber() == docRefAndPageNumber.getKey()) {
                      pageTasks.add(t);
                  }
              }

              // Holders are recycled, so every indicator is hidden first; otherwise an icon left
              // visible by a previous page would stay on this one.
              holder.mConfirmReadingTask.setVisibility(View.INVISIBLE);
              holder.mFormfillTask.setVisibility(View.INVISIBLE);
              holder.mSignTask.setVisibility(View.INVISIBLE);
              holder.mPictureAnnotTask.setVisibility(View.INVISIBLE);

              // The divider shows only for positions in mEnvelopeDividerIndices and is GONE
              // otherwise, so it takes no space.
              holder.mEnvelopeDivider.setVisibility(this.mEnvelopeDividerIndices.contains(Integer.valueOf(position)) ? View.VISIBLE : View.GONE);

              int fillTaskCountEnabled = 0;
              int fillTaskCountDisabled = 0;

              int signTaskCountEnabled = 0;
              int signTaskCountDisabled = 0;

              int confirmTaskCountEnabled = 0;
              int confirmTaskCountDisabled = 0;
              
              int pictureTaskCountEnabled = 0;
              int pictureTaskCountDisabled = 0;

              // Completed tasks are skipped. An open task counts as enabled only when the workstep
              // is neither finished nor rejected and the task itself is enabled; every other open
              // task counts as disabled. Task types other than the four handled here are ignored.
              if(!pageTasks.isEmpty()) {
                  // count the amount of enabled tasks on this page
                  for (Task t : pageTasks) {
                      if(!t.isCompleted()) {
                          if (t.mType == TaskType.FillFormsGroup) {
                              if (!mWorkstep.isFinishedOrRejected() && t.mIsEnabled) {
                                  fillTaskCountEnabled++;
                              } else {
                                  fillTaskCountDisabled++;
                              }
                          } else if (t.mType == TaskType.SignField) {
                              if (!mWorkstep.isFinishedOrRejected() && t.mIsEnabled) {
                                  signTaskCountEnabled++;
                              } else {
                                  signTaskCountDisabled++;
                              }
                          } else if (t.mType == TaskType.ConfirmReading) {
                              if (!mWorkstep.isFinishedOrRejected() && t.mIsEnabled) {
                                  confirmTaskCountEnabled++;
                              } else {
                                  confirmTaskCountDisabled++;
                              }
                          } else if(t.mType == TaskType.AddPictureAnnotation) {
                              if(!mWorkstep.isFinishedOrRejected() && t.mIsEnabled) {
                                  pictureTaskCountEnabled++;
                              } else {
                                  pictureTaskCountDisabled++;
                              }
                          }
                      }
                  }
              }

              // The disabled count is never negative, so this is true whenever no form-fill task
              // is enabled, including when there are none at all. The other three types follow the
              // same pattern.
              boolean fillTaskCountEmpty = fillTaskCountEnabled <= 0 && fillTaskCountDisabled >= 0;
              // The icon appears if any open task of this type exists, and it is opaque when at
              // least one is enabled. For example, 1 enabled and 2 disabled give alpha 255, while
              // 0 enabled and 2 disabled give 155.
              if(fillTaskCountEnabled > 0 || fillTaskCountDisabled > 0) {
                  // set visible
                  holder.mFormfillTask.setVisibility(View.VISIBLE);

                  // set enabled / disabled
                  int alpha;
                  if(fillTaskCountEnabled > 0) {
                      alpha = ENABLED_TASK_INDICATOR_ALPHA;
                  } else {
                      alpha = DISABLED_TASK_INDICATOR_ALPHA;
                  }
                   holder.mFormfillTask.setImageAlpha(alpha);
              }

              boolean signTaskCountEmpty = signTaskCountEnabled <= 0 && signTaskCountDisabled >= 0;
              if(signTaskCountEnabled > 0 || signTaskCountDisabled > 0) {
                  // set visible
                  holder.mSignTask.setVisibility(View.VISIBLE);

                  // set enabled / disabled
                  int alpha;
                  if(signTaskCountEnabled > 0) {
                      alpha = ENABLED_TASK_INDICATOR_ALPHA;
                  } else {
                      alpha = DISABLED_TASK_INDICATOR_ALPHA;
                  }
                  holder.mSignTask.setImageAlpha(alpha);
              }

              boolean confirmTaskCountEmpty = confirmTaskCountEnabled <= 0 && confirmTaskCountDisabled >= 0;
              if(confirmTaskCountEnabled > 0 || confirmTaskCountDisabled > 0) {
                  // set visible
                  holder.mConfirmReadingTask.setVisibility(View.VISIBLE);

                  // set enabled / disabled
                  int alpha;
                  if(confirmTaskCountEnabled > 0) {
                      alpha = ENABLED_TASK_INDICATOR_ALPHA;
                  } else {
                      alpha = DISABLED_TASK_INDICATOR_ALPHA;
                  }
                  holder.mConfirmReadingTask.setImageAlpha(alpha);
              }
              
              boolean pictureTaskCountEmpty = pictureTaskCountEnabled <= 0 && pictureTaskCountDisabled >= 0; 
              if(pictureTaskCountEnabled > 0 || pictureTaskCountDisabled > 0) {
                  // set visible
                  holder.mPictureAnnotTask.setVisibility(View.VISIBLE);

                  // set enabled / disabled
                  int alpha;
                  if(pictureTaskCountEnabled > 0) {
                      alpha = ENABLED_TASK_INDICATOR_ALPHA;
                  } else {
                      alpha = DISABLED_TASK_INDICATOR_ALPHA;
                  }
                  holder.mPictureAnnotTask.setImageAlpha(alpha);
              }

              // Checked after all four indicator blocks, since each of them may have made its icon
              // visible.
              boolean noTaskIndicatorVisible =
                      holder.mConfirmReadingTask.getVisibility() != View.VISIBLE &&
                      holder.mSignTask.getVisibility() != View.VISIBLE &&
                      holder.mFormfillTask.getVisibility() != View.VISIBLE &&
                              holder.mPictureAnnotTask.getVisibility() != View.VISIBLE;
              
              // The bar collapses entirely when no indicator is shown.
              holder.mThumbnailBottomBar.setVisibility(noTaskIndicatorVisible ? View.GONE : View.VISIBLE);


              // True when no task of any type is enabled; the bar then gets the disabled
              // background colour.
              boolean allTasksDisabledOrEmpty = fillTaskCountEmpty && signTaskCountEmpty && confirmTaskCountEmpty && pictureTaskCountEmpty;
              holder.mThumbnailBottomBar.setBackgroundColor(
                      ContextCompat.getColor(AppContext.mContext, allTasksDisabledOrEmpty ? R.color.thumbnail_task_bar_bg_color_disabled : R.color.thumbnail_task_bar_bg_color));

              // stores the items width for displaying the header above the correct region
              if(mItemWidths != null && position < mItemWidths.size() && position >= 0 && mItemWidths.get(position) <= 0) {
                  // Only the first positive width is kept, because a slot is filled only while it
                  // is at or below 0. getWidth is 0 before layout, so a slot may stay unset until
                  // a later bind.
                  mItemWidths.set(position, holder.mThumbnailItemContainer.getWidth());

              }

          }
      }

      @Override
      public void onBindHeaderViewHolder(ThumbnailViewHolder holder, int position) {
          // Calls the private overload chosen by the cast's static type, so this does not recurse.
          onBindHeaderViewHolder((ThumbnailHeaderViewHolder)holder, position);
      }

      private void onBindHeaderViewHolder(ThumbnailHeaderViewHolder holder, final int position) {
        if(mWorkstep != null) {

          SIGNificantDataPair<Integer, Integer> docRefAndPageNumber = mWorkstep.getDocRefAndPageNumberForDocumentIndex(position);

          // Doc-ref numbers are treated as 1-based here, so doc-ref 1 reads envelope name index 0.
          holder.mEnvelopeTitle.setText(mWorkstep.getEnvelopeName(docRefAndPageNumber.getKey()-1));

          // the title may span the widths of up to five thumbnails of its envelope
      		int maxLen = 5;
          try {
              // Sums up to five item widths starting at the header's position. An unmeasured slot
              // counts 125 and a measured one counts 15 less than its width. With 3 pages and
              // widths 140, -1 and 160 the result is 125 + 125 + 145 = 395.
              int pageCount = mWorkstep.getEnvelopePageCounts().get(docRefAndPageNumber.getKey() - 1);
              int width = 0;
              for (int i = 0; i < Math.min(maxLen, pageCount); i++) {
                  int w = mItemWidths.get(position + i);
                  if (w <= 0) {
                      w = 125;
                  } else {
                      w -= 15;
                  }
                  width += w;
              }
              holder.mEnvelopeTitle.setMaxWidth(width);
          } catch(Exception e) {
              e.printStackTrace();
              // Any failure, such as a position beyond the end of mItemWidths, falls back to a
              // maximum width of 125.
              holder.mEnvelopeTitle.setMaxWidth(125);
          }

          // Highlights the title of the envelope whose doc-ref is the workstep's current one.
          holder.mEnvelopeTitle.setTextColor(
                  mWorkstep.mDocRefNumber == docRefAndPageNumber.getKey() ?
                          ContextCompat.getColor(AppContext.mContext, R.color.thumbnail_topbar_textcolor_selected) :
                          ContextCompat.getColor(AppContext.mContext, R.color.thumbnail_topbar_textcolor));
        } else {
          // Without a workstep the recycled header is blanked and given the normal colour.
          holder.mEnvelopeTitle.setText("");
          holder.mEnvelopeTitle.setTextColor(
                  ContextCompat.getColor(AppContext.mContext, R.color.thumbnail_topbar_textcolor));
        }
      }

      /**
       * A null argument clears the adapter through reset instead.
       */
      public void setWorkstep(final WorkstepDocument wsDoc) {

        if(wsDoc != null) {
          mWorkstep = wsDoc;
          // Maps the workstep's current doc-ref and page index to the flat position that gets the
          // selected style.
          mCurPageNr = wsDoc.getDocumentIndexForPageIndexInDocReference(wsDoc.mPageIndex, wsDoc.mDocRefNumber);

          ArrayList<Integer> pageCountList = mWorkstep.getEnvelopePageCounts();
          mEnvelopeDividerIndices = new ArrayList<Integer>();
          int i = 0;
          // Walks every envelope but the last and adds running page totals. Page counts 3, 2 and 4
          // give totals 3 and 5, so dividers sit at 2 and 4 in left-to-right layout (the last page
          // of each envelope) or at 3 and 5 in right-to-left layout.
          for(int j = 0; j < pageCountList.size() - 1; j++) {
            i += pageCountList.get(j);
            mEnvelopeDividerIndices.add(DocumentImage.isRTL() ? i : i - 1);
          }

          mItemWidths = new ArrayList<Integer>();
          // One unmeasured slot (-1) per page, filled in later by item binds.
          for(int page = 0; page < wsDoc.getPageNumbers(); page++) {
              mItemWidths.add(-1);
          }

          final ThumbnailAdapter adapter = this;

          // Fetches the thumbnail list off the UI thread and posts setThumbnails back to the
          // current activity's UI thread, where adapter changes belong. The lock on the adapter
          // serializes the fetches of overlapping setWorkstep calls. It is released once the
          // update is posted, not when the update runs.
          Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
              synchronized(adapter) {

                final ArrayList<Thumbnail> tList = wsDoc.getThumbnailList();
                AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                      setThumbnails(tList);
                  }
                });
              }
            }
          });
          // Does not wait, so the task lists below are built while thumbnails are still loading;
          // getItemCount keeps its old value until setThumbnails runs.
          t.start();

          try {
              // Builds a new list from the policy's tasks, so the ad-hoc tasks added below do not
              // go into the policy's own list.
              mTasks = new ArrayList<Task>(mWorkstep.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks());
              boolean hasTaskWithoutCorrPages = false;
              for(Task t1 : mTasks)
              {
                  // a task without a corresponding page requires resolving the pages of all tasks
                  if(!t1.hasCorrespondingPageIndex()) {
                      hasTaskWithoutCorrPages = true;
                      break;
                  }
              }
              // Page resolution runs once, and only if at least one task lacks a page.
              if(hasTaskWithoutCorrPages) {
                  mWorkstep.mWorkstepInfo.defineCorrespondingPagesForTasks();
              }
          } catch(Exception e) {
              // On any failure the policy tasks are dropped. The return still runs the finally
              // block, which replaces null with an empty list and adds the ad-hoc tasks.
              mTasks = null;
              return;
          } finally {
              if(mTasks == null) {
                  mTasks = new ArrayList<Task>();
              }
              // Each ad-hoc signature rectangle, and each ad-hoc picture rectangle when that list
              // exists, becomes an extra task so its page shows an indicator.
              for(SignatureRectangle sr : mWorkstep.mRects) {
                  if(sr.isSignatureAdhoc()) {
                      mTasks.add(new Task(sr));
                  }
              }
              if(mWorkstep.mPictureRects != null) {
            	  for(PictureRectangle pr : mWorkstep.mPictureRects) {
            		  if(pr.isPictureAdhoc()) {
                          mTasks.add(new Task(pr));
                      }
            	  }
              }
            }
        } else {
          reset();
        }
      }

      /**
       * A null list becomes placeholders: one empty BitmapReference thumbnail per page of the
       * document held by WorkstepDocumentHandler, or an empty list if there is none. Either way
       * the whole list is redrawn.
       */
      public void setThumbnails(ArrayList<Thumbnail> thumbnails) {
        if(thumbnails == null) {
            thumbnails = new ArrayList<>();
            // if we have no thumbnails yet, create thumbnail placeholders
            if(WorkstepDocumentHandler.mWorkstepDocument != null) {
                for (int i = 0; i < WorkstepDocumentHandler.mWorkstepDocument.getPageNumbers(); i++) {
                    thumbnails.add(new Thumbnail(new BitmapReference()));
                }
            }
        }
        mThumbnails = thumbnails;
        update();
      }

      /**
       * Needs a workstep, or the first call throws NullPointerException. It translates the flat
       * index into a doc-ref and page index and writes both back into the workstep before
       * redrawing.
       */
      public void setCurPageNr(int pageNr) {

          // Set the DocRef and PageIndex
          SIGNificantDataPair<Integer, Integer> docRefPageIndexPair = mWorkstep.getDocRefAndPageNumberForDocumentIndex(pageNr);
          mWorkstep.mDocRefNumber = docRefPageIndexPair.getKey();
          mWorkstep.mPageIndex = docRefPageIndexPair.getValue();

          mCurPageNr = pageNr;
          update();
      }

      /**
       * Drops the workstep and replaces every list with a new empty one, so later binds and
       * getItemCount see an empty adapter with page 0 selected.
       */
      public void reset() {
        mWorkstep = null;
          mThumbnails = new ArrayList<>();
          mTasks = new ArrayList<>();
          mCurPageNr = 0;
          mEnvelopeDividerIndices = new ArrayList<Integer>();
          mItemWidths = new ArrayList<Integer>();
      }

      public void update() {
        // Redraws every row; no finer-grained change notification is used here.
        notifyDataSetChanged();
      }


          public ThumbnailClickListener getOnItemClickListener() {
              return sItemClickListener;
          }

          @Override
	  public boolean shouldHeadersUseUpSpace() {
		  return false;
	  }
      
  }
