/*
 * Backs the enrollment grid with one bitmap per signature slot, with placeholder slots counted in
 * mNumberOfDummySignatures. Slots start either as placeholders sized from
 * EnrollActivity.sNumberOfRequiredSigns, or from a given list where null entries count as
 * placeholders. addSignature fills the first placeholder of the tail or appends once none remain,
 * and onPreferenceNumberOfRequiredSignsChanged grows or shrinks that placeholder tail when the
 * required count changes. Both call notifyDataSetChanged so the grid rebinds; getView only shows
 * the bitmap at each position.
 */
package com.evberel.ui.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.ui.EnrollActivity;

import java.util.ArrayList;

public class SignatureImageAdapter extends BaseAdapter
{
	/**
	 * addSignature and the resize logic treat the last mNumberOfDummySignatures entries as the
	 * placeholders.
	 */
	private ArrayList<Bitmap> mImages;
	private int               mNumberOfDummySignatures;

	/**
	 * With false, mImages stays null and getCount returns 0.
	 */
	public SignatureImageAdapter(boolean useDefaultView)
	{
		if (useDefaultView)
		{
			initDefaultView();
		}
	}

	public SignatureImageAdapter(ArrayList<Bitmap> aImages)
	{
		mImages = aImages;

		// Null entries count as unsigned slots; in getView a null bitmap leaves the cell empty.
		mNumberOfDummySignatures = 0;
		for (int i = 0; i < mImages.size(); i++)
		{
			if (mImages.get(i) == null)
			{
				mNumberOfDummySignatures++;
			}
		}

		SIGNificantLog.d(EnrollActivity.DEBUG_TAG, "SignatureImageAdapter: Create image adapter for Real signatures: " +
                                                                              (mImages.size() - mNumberOfDummySignatures) + ", " +
                                                                              "Dummy signatures: " + mNumberOfDummySignatures + ", " +
                                                                              "Required signatures: " + EnrollActivity.sNumberOfRequiredSigns);
	}

	@Override
	public int getCount()
	{
		if (mImages == null)
		{
			return 0;
		}
		return mImages.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mImages.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	public ArrayList<Bitmap> getImages()
	{
		return mImages;
	}

	// create a new ImageView for each item referenced by the Adapter
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView imageView;
		if (convertView == null)
		{
			// if it's not recycled, initialize some attributes
			imageView = new ImageView(AppContext.mCurrentActivity);
			int lHeight = (int) AppContext.mResources.getDimension(R.dimen.enroll_grid_size_height);
			imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, lHeight));
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setBackgroundResource(R.drawable.card_background_dark);
		}
		else
		{
			imageView = (ImageView) convertView;
		}

		imageView.setImageBitmap(mImages.get(position));
		return imageView;
	}

	public void initDefaultView()
	{
		mImages = new ArrayList<Bitmap>();
		// One decoded placeholder bitmap is shared by every slot.
		Bitmap lBitmap = BitmapFactory.decodeResource(AppContext.mResources, R.drawable.empty_rect);
		for (int i = 0; i < EnrollActivity.sNumberOfRequiredSigns; i++)
		{
			mImages.add(lBitmap);
		}

		mNumberOfDummySignatures = EnrollActivity.sNumberOfRequiredSigns;

		SIGNificantLog.d(EnrollActivity.DEBUG_TAG, "SignatureImageAdapter: Create image adapter for Real signatures: " +
                                                                              (mImages.size() - mNumberOfDummySignatures) + ", " +
                                                                              "Dummy signatures: " + mNumberOfDummySignatures + ", " +
                                                                              "Required signatures: " + EnrollActivity.sNumberOfRequiredSigns);
	}

	/**
	 * Adds a new signature at the next available position
	 * 
	 * @param aSignature the bitmap of the signature
	 * @return the position where the signature was at
	 */
	public int addSignature(Bitmap aSignature)
	{
		int lPosition;
		// Add Signature the next available field
		if (mNumberOfDummySignatures > 0)
		{
			// With 3 slots of which 2 are placeholders, index 3 - 2 = 1 is replaced and one
			// placeholder remains. The returned index is zero-based while the log shows it
			// one-based.
			lPosition = mImages.size() - mNumberOfDummySignatures;
			mImages.set(lPosition, aSignature);
			mNumberOfDummySignatures--;
		}
		else
		{
			// Once no placeholders remain, each new signature grows the list by one.
			mImages.add(aSignature);
			lPosition = mImages.size() - 1;
		}

		SIGNificantLog.d(EnrollActivity.DEBUG_TAG, "SignatureImageAdapter: Add signature at field: " + (lPosition + 1));

		notifyDataSetChanged();
		return lPosition;
	}

	public void onPreferenceNumberOfRequiredSignsChanged(int aNumberOfSigns)
	{
		// If no slot has been signed and the count stays, the grid is rebuilt from scratch (from the
		// static count, which is still the previous one); any other change adjusts the slots below.
		if (mNumberOfDummySignatures == aNumberOfSigns && aNumberOfSigns == EnrollActivity.sNumberOfRequiredSigns)
		{
			initDefaultView();
		}
		else
		{
			// Positive when slots are added, negative when removed, e.g. going from 5 to 3 gives
			// -2.
			int lDifference = aNumberOfSigns - EnrollActivity.sNumberOfRequiredSigns;

			int lRealSignatures;
			if (mNumberOfDummySignatures > 0)
			{
				// Signed slots are the previous slot count minus the placeholders; with no
				// placeholders, every entry is a signature.
				lRealSignatures = EnrollActivity.sNumberOfRequiredSigns - mNumberOfDummySignatures;
			}
			else
			{
				lRealSignatures = mImages != null ? mImages.size() : 0;
			}

			if (lRealSignatures < aNumberOfSigns)
			{
				if (lDifference > 0)
				{
					Bitmap lDummySignature = BitmapFactory.decodeResource(AppContext.mResources, R.drawable.empty_rect);
					// added some
					for (int i = mImages.size(); i < aNumberOfSigns; i++)
					{
						mImages.add(lDummySignature);
						mNumberOfDummySignatures++;
					}
					// !TODO What about signatures that were enrolled previously
				}
				else
				{
					// removed some
					for (int i = 0; i > lDifference; i--)
					{
						mImages.remove(mImages.size() - 1);
						mNumberOfDummySignatures--;
					}
				}
			}
			else
			{
				// revert previous changed signatures
				while (mNumberOfDummySignatures > 0)
				{
					mImages.remove(mImages.size() - 1);
					mNumberOfDummySignatures--;
				}
			}

			SIGNificantLog.d(EnrollActivity.DEBUG_TAG, "SignatureImageAdapter: Changed number of required signatures from " +
                                                                                  EnrollActivity.sNumberOfRequiredSigns + " to " + aNumberOfSigns + ". Currently added signatures = " + lRealSignatures);
		}
		// Both branches end here, so the grid rebinds after any rebuild or resize.
		notifyDataSetChanged();
	}
}
