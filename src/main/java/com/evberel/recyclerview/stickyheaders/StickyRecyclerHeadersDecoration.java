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
 * pushes it out. Works with a LinearLayoutManager in either orientation.
 */
public class StickyRecyclerHeadersDecoration extends RecyclerView.ItemDecoration
{
	private final StickyRecyclerHeadersAdapter mAdapter;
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
		return position == 0 || mAdapter.getHeaderId(position - 1) != headerId;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
	{
		super.getItemOffsets(outRect, view, parent, state);
		int position = parent.getChildAdapterPosition(view);
		if (position == RecyclerView.NO_POSITION || !mAdapter.shouldHeadersUseUpSpace() || !hasNewHeader(position))
		{
			return;
		}
		View header = getHeaderView(parent, position);
		if (isVertical(parent))
		{
			outRect.top = header.getHeight();
		}
		else
		{
			outRect.left = header.getWidth();
		}
	}

	@Override
	public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state)
	{
		super.onDrawOver(canvas, parent, state);
		int childCount = parent.getChildCount();
		if (childCount == 0 || mAdapter.getItemCount() == 0)
		{
			return;
		}
		boolean vertical = isVertical(parent);
		for (int i = 0; i < childCount; i++)
		{
			View child = parent.getChildAt(i);
			int position = parent.getChildAdapterPosition(child);
			if (position == RecyclerView.NO_POSITION || mAdapter.getHeaderId(position) < 0)
			{
				continue;
			}
			// The first visible child always shows its section's header (the sticky one); the
			// others only where a new section starts.
			if (i != 0 && !hasNewHeader(position))
			{
				continue;
			}
			View header = getHeaderView(parent, position);
			int offset = headerOffset(parent, child, header, i == 0, position, vertical);
			canvas.save();
			if (vertical)
			{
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
	 * Start of the header along the list: before its item when headers use up space, over its
	 * item otherwise; the sticky header stays at the list's start and is pushed back by the next
	 * section's header.
	 */
	private int headerOffset(RecyclerView parent, View child, View header, boolean sticky, int position, boolean vertical)
	{
		int headerSize = vertical ? header.getHeight() : header.getWidth();
		int childStart = vertical ? child.getTop() : child.getLeft();
		int offset = mAdapter.shouldHeadersUseUpSpace() ? childStart - headerSize : childStart;
		if (!sticky)
		{
			return offset;
		}
		int listStart = vertical ? parent.getPaddingTop() : parent.getPaddingLeft();
		offset = Math.max(listStart, offset);
		long headerId = mAdapter.getHeaderId(position);
		for (int i = 1; i < parent.getChildCount(); i++)
		{
			View next = parent.getChildAt(i);
			int nextPosition = parent.getChildAdapterPosition(next);
			if (nextPosition != RecyclerView.NO_POSITION && mAdapter.getHeaderId(nextPosition) != headerId && hasNewHeader(nextPosition))
			{
				int nextStart = vertical ? next.getTop() : next.getLeft();
				int nextHeaderStart = mAdapter.shouldHeadersUseUpSpace() ? nextStart - headerSize : nextStart;
				offset = Math.min(offset, nextHeaderStart - headerSize);
				break;
			}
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
			RecyclerView.ViewHolder holder = mAdapter.onCreateHeaderViewHolder(parent);
			mAdapter.onBindHeaderViewHolder(holder, position);
			header = holder.itemView;
			if (header.getLayoutParams() == null)
			{
				header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			boolean vertical = isVertical(parent);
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
			header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
			mHeaderViews.put(headerId, header);
		}
		return header;
	}

	private static boolean isVertical(RecyclerView parent)
	{
		RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
		return !(layoutManager instanceof LinearLayoutManager)
				|| ((LinearLayoutManager) layoutManager).getOrientation() == LinearLayoutManager.VERTICAL;
	}
}
