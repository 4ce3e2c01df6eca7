package com.evberel.recyclerview.stickyheaders;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the header of a section at the start of its first item, and keeps the header of the
 * section at the start of the visible list in place (sticky) until the next section's header
 * pushes it out. Works with a LinearLayoutManager in either orientation, reversed (right to left)
 * or not.
 */
public class StickyRecyclerHeadersDecoration extends RecyclerView.ItemDecoration
{
	private final StickyRecyclerHeadersAdapter mAdapter;
	/**
	 * Header views by header id, measured and laid out once and reused until invalidateHeaders
	 * clears them.
	 */
	private final LongSparseArray<View> mHeaderViews = new LongSparseArray<>();

	public StickyRecyclerHeadersDecoration(StickyRecyclerHeadersAdapter adapter)
	{
		mAdapter = adapter;
	}

	/**
	 * Drops the cached header views, so they are bound again from the adapter's data.
	 */
	public void invalidateHeaders()
	{
		mHeaderViews.clear();
	}

	/**
	 * @return true if the item at position is the first of a section that has a header
	 */
	private boolean hasNewHeader(int position)
	{
		long headerId = mAdapter.getHeaderId(position);
		if (headerId < 0)
		{
			return false;
		}
		// A section starts at the first item or where the id changes from the item before.
		// Example: ids 1,1,2,-1 give new headers at 0 and 2 only.
		return position == 0 || mAdapter.getHeaderId(position - 1) != headerId;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
	{
		super.getItemOffsets(outRect, view, parent, state);
		// An unknown adapter position gives the child no offset.
		int position = parent.getChildAdapterPosition(view);
		if (position == RecyclerView.NO_POSITION || !mAdapter.shouldHeadersUseUpSpace() || !hasNewHeader(position))
		{
			return;
		}
		// getHeaderView measures the header, so its size is known here before the item is laid
		// out.
		View header = getHeaderView(parent, position);
		boolean reversed = isReversed(parent);
		if (isVertical(parent))
		{
			// Room is kept on the side the list starts from: bottom or right when reversed, top or
			// left otherwise.
			if (reversed)
				outRect.bottom = header.getHeight();
			else
				outRect.top = header.getHeight();
		}
		else
		{
			if (reversed)
				outRect.right = header.getWidth();
			else
				outRect.left = header.getWidth();
		}
	}

	@Override
	public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state)
	{
		super.onDrawOver(canvas, parent, state);
		if (parent.getChildCount() == 0 || mAdapter.getItemCount() == 0)
		{
			return;
		}
		boolean vertical = isVertical(parent);
		boolean reversed = isReversed(parent);
		// Picked by adapter position, not child index, so child order is not relied on.
		View first = firstChild(parent);
		for (int i = 0; i < parent.getChildCount(); i++)
		{
			View child = parent.getChildAt(i);
			int position = parent.getChildAdapterPosition(child);
			// Items with a negative id get no header; if the first visible item has one, no sticky
			// header is drawn.
			if (position == RecyclerView.NO_POSITION || mAdapter.getHeaderId(position) < 0)
			{
				continue;
			}
			// The first visible item always shows its section's header (the sticky one); the
			// others only where a new section starts.
			boolean sticky = child == first;
			if (!sticky && !hasNewHeader(position))
			{
				continue;
			}
			View header = getHeaderView(parent, position);
			int headerSize = vertical ? header.getHeight() : header.getWidth();
			int offset = headerOffset(parent, child, headerSize, sticky, position, vertical, reversed);
			// Offsets count from the list's start, which is its right (bottom) edge in a reversed list.
			if (reversed)
			{
				// Example: vertical, height 1000, offset 0, header 50 gives 950, so the header's
				// bottom lies on the bottom edge.
				offset = (vertical ? parent.getHeight() : parent.getWidth()) - offset - headerSize;
			}
			// Save and restore keep one header's translation from moving the next one.
			canvas.save();
			if (vertical)
			{
				// The header sits inside the left padding on the cross axis and at offset on the
				// main axis.
				canvas.translate(parent.getPaddingLeft(), offset);
			}
			else
			{
				canvas.translate(offset, parent.getPaddingTop());
			}
			header.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * @return the visible child with the lowest adapter position, or null
	 */
	private static View firstChild(RecyclerView parent)
	{
		View first = null;
		// Starts above any real position; stays null if every child has NO_POSITION.
		int firstPosition = Integer.MAX_VALUE;
		for (int i = 0; i < parent.getChildCount(); i++)
		{
			View child = parent.getChildAt(i);
			int position = parent.getChildAdapterPosition(child);
			if (position != RecyclerView.NO_POSITION && position < firstPosition)
			{
				first = child;
				firstPosition = position;
			}
		}
		return first;
	}

	/**
	 * Distance of the view's leading edge from the list's start edge.
	 */
	private static int start(RecyclerView parent, View view, boolean vertical, boolean reversed)
	{
		if (vertical)
		{
			// Example: reversed vertical list of height 1000, view bottom at 900 gives 100.
			return reversed ? parent.getHeight() - view.getBottom() : view.getTop();
		}
		return reversed ? parent.getWidth() - view.getRight() : view.getLeft();
	}

	/**
	 * Start of the header, counted from the list's start edge: before its item when headers use up
	 * space, over its item otherwise; the sticky header stays at the list's start and is pushed
	 * back by the next section's header.
	 */
	private int headerOffset(RecyclerView parent, View child, int headerSize, boolean sticky, int position, boolean vertical, boolean reversed)
	{
		int childStart = start(parent, child, vertical, reversed);
		// Example: childStart 200, header 50 gives 150 when headers use up space, 200 when drawn
		// over the item.
		int offset = mAdapter.shouldHeadersUseUpSpace() ? childStart - headerSize : childStart;
		if (!sticky)
		{
			return offset;
		}
		int listStart = vertical
				? (reversed ? parent.getPaddingBottom() : parent.getPaddingTop())
				: (reversed ? parent.getPaddingRight() : parent.getPaddingLeft());
		// Kept at or after the padded start, so the sticky header stays visible while its item
		// scrolls off. Example: childStart -80, padding 0 gives 0.
		offset = Math.max(listStart, offset);
		// The next section's first visible item, if any, pushes the sticky header out.
		long headerId = mAdapter.getHeaderId(position);
		View next = null;
		int nextPosition = Integer.MAX_VALUE;
		for (int i = 0; i < parent.getChildCount(); i++)
		{
			View candidate = parent.getChildAt(i);
			int candidatePosition = parent.getChildAdapterPosition(candidate);
			// Nearest later visible item that starts another section with a header.
			if (candidatePosition > position && candidatePosition < nextPosition
					&& mAdapter.getHeaderId(candidatePosition) != headerId && hasNewHeader(candidatePosition))
			{
				next = candidate;
				nextPosition = candidatePosition;
			}
		}
		if (next != null)
		{
			int nextStart = start(parent, next, vertical, reversed);
			int nextHeaderStart = mAdapter.shouldHeadersUseUpSpace() ? nextStart - headerSize : nextStart;
			// The sticky header ends where the next header begins. Example: next header at 30,
			// size 50 gives -20, half pushed out.
			offset = Math.min(offset, nextHeaderStart - headerSize);
		}
		return offset;
	}

	@SuppressWarnings("unchecked")
	private View getHeaderView(RecyclerView parent, int position)
	{
		long headerId = mAdapter.getHeaderId(position);
		View header = mHeaderViews.get(headerId);
		if (header == null)
		{
			// Created and bound from the first position asked for with this id; later positions
			// reuse it.
			RecyclerView.ViewHolder holder = mAdapter.onCreateHeaderViewHolder(parent);
			mAdapter.onBindHeaderViewHolder(holder, position);
			header = holder.itemView;
			if (header.getLayoutParams() == null)
			{
				// getChildMeasureSpec below reads params.width and params.height, so a header
				// without layout params gets WRAP_CONTENT.
				header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			boolean vertical = isVertical(parent);
			// Vertical: as wide as the list less padding, height free; horizontal: as high as the
			// list, width free.
			int widthSpec = vertical
					? View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY)
					: View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.UNSPECIFIED);
			int heightSpec = vertical
					? View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED)
					: View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.EXACTLY);
			ViewGroup.LayoutParams params = header.getLayoutParams();
			int childWidth = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), params.width);
			int childHeight = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), params.height);
			header.measure(childWidth, childHeight);
			// Laid out at 0,0; onDrawOver places it by translating the canvas.
			header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
			mHeaderViews.put(headerId, header);
		}
		return header;
	}

	private static boolean isReversed(RecyclerView parent)
	{
		RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
		// Any other layout manager counts as not reversed.
		return layoutManager instanceof LinearLayoutManager && ((LinearLayoutManager) layoutManager).getReverseLayout();
	}

	private static boolean isVertical(RecyclerView parent)
	{
		RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
		// Any other layout manager counts as vertical.
		return !(layoutManager instanceof LinearLayoutManager)
				|| ((LinearLayoutManager) layoutManager).getOrientation() == LinearLayoutManager.VERTICAL;
	}
}
