/*
 * Drives StickyRecyclerHeadersDecoration against a real 200 x 1000 RecyclerView whose adapter
 * gives each position a header id and records every position whose header it is asked to bind.
 * show() builds that adapter and lays the list out so its children exist. The tests then either
 * draw over a throwaway canvas and compare the recorded positions, or read the top offsets from
 * getItemOffsets. Because show() replaces mAdapter, each decoration must be built after show(),
 * from the adapter it set.
 */
package com.evberel.recyclerview.stickyheaders;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list in three sections (ids 0, 0, 1, 1, 1, 2): a header stands at the start of each section,
 * never inside one, and items without a section (id -1) get none.
 */
@RunWith(RobolectricTestRunner.class)
public class StickyRecyclerHeadersDecorationTest
{
	/**
	 * With 50 px items, six items take 300 of the 1000 px height, so every position is laid out as
	 * a child.
	 */
	private static final int ITEM_HEIGHT = 50;

	private RecyclerView mList;
	private SectionAdapter mAdapter;

	@Before
	public void setUp()
	{
		mList = new RecyclerView(RuntimeEnvironment.getApplication());
		mList.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
	}

	/**
	 * Each header id belongs to the position of the same index, and the number of ids is the item
	 * count.
	 */
	private void show(boolean useUpSpace, long... headerIds)
	{
		mAdapter = new SectionAdapter(useUpSpace, headerIds);
		mList.setAdapter(mAdapter);
		// Measuring and laying out are needed before any test step; without them the list has no
		// children, so getChildAt would return null and onDrawOver would find nothing to decorate.
		mList.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		mList.layout(0, 0, 200, 1000);
	}

	private void draw(StickyRecyclerHeadersDecoration decoration)
	{
		decoration.onDrawOver(new Canvas(Bitmap.createBitmap(200, 1000, Bitmap.Config.ARGB_8888)), mList, new RecyclerView.State());
	}

	@Test
	public void headersStandAtTheStartOfEachSectionAndAreBoundOnce()
	{
		show(false, 0, 0, 1, 1, 1, 2);
		StickyRecyclerHeadersDecoration decoration = new StickyRecyclerHeadersDecoration(mAdapter);

		// Drawing twice should bind nothing new the second time; headers are bound only at 0, 2
		// and 5, where the id changes from 0 to 1 and from 1 to 2.
		draw(decoration);
		draw(decoration);
		assertEquals(Arrays.asList(0, 2, 5), mAdapter.mBoundHeaders);

		// After invalidateHeaders the same three headers are bound again on the next draw.
		decoration.invalidateHeaders();
		draw(decoration);
		assertEquals(Arrays.asList(0, 2, 5, 0, 2, 5), mAdapter.mBoundHeaders);
	}

	@Test
	public void itemsWithoutSectionGetNoHeader()
	{
		// An id of -1 marks an item without a section, so of the ids -1, -1, 3, 3 only position 2
		// starts a section.
		show(false, -1, -1, 3, 3);
		draw(new StickyRecyclerHeadersDecoration(mAdapter));
		assertEquals(Arrays.asList(2), mAdapter.mBoundHeaders);
	}

	@Test
	public void headersThatUseUpSpaceMoveOnlyTheFirstItemOfASection()
	{
		show(true, 0, 0, 1);
		StickyRecyclerHeadersDecoration decoration = new StickyRecyclerHeadersDecoration(mAdapter);
		int[] tops = new int[3];
		for (int i = 0; i < 3; i++)
		{
			Rect offsets = new Rect();
			decoration.getItemOffsets(offsets, mList.getChildAt(i), mList, new RecyclerView.State());
			tops[i] = offsets.top;
		}
		// With headers using up space, positions 0 and 2 start sections and are pushed down by
		// HEADER_HEIGHT; position 1 shares section 0 and gets no offset.
		assertEquals(SectionAdapter.HEADER_HEIGHT, tops[0]);
		assertEquals(0, tops[1]);
		assertEquals(SectionAdapter.HEADER_HEIGHT, tops[2]);
	}

	private static class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
			implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder>
	{
		static final int HEADER_HEIGHT = 20;

		private final boolean mUseUpSpace;
		private final long[] mHeaderIds;
		/**
		 * Filled by onBindHeaderViewHolder in call order, so the tests see both which headers were
		 * bound and how often.
		 */
		final List<Integer> mBoundHeaders = new ArrayList<>();

		SectionAdapter(boolean useUpSpace, long[] headerIds)
		{
			mUseUpSpace = useUpSpace;
			mHeaderIds = headerIds;
		}

		/**
		 * Header and item views differ only in height; the anonymous subclass is there because
		 * RecyclerView.ViewHolder is abstract.
		 */
		private static RecyclerView.ViewHolder holder(ViewGroup parent, int height)
		{
			View view = new View(parent.getContext());
			view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
			return new RecyclerView.ViewHolder(view)
			{
			};
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return holder(parent, ITEM_HEIGHT);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
		}

		@Override
		public int getItemCount()
		{
			return mHeaderIds.length;
		}

		@Override
		public long getHeaderId(int position)
		{
			return mHeaderIds[position];
		}

		@Override
		public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent)
		{
			return holder(parent, HEADER_HEIGHT);
		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			mBoundHeaders.add(position);
		}

		@Override
		public boolean shouldHeadersUseUpSpace()
		{
			return mUseUpSpace;
		}
	}
}
