/*
 * Tracks how many worksteps have been signed for free against a limit, kept as one shared counter
 * that sharedInstance creates on first use from the static defaults and onDestroy drops.
 * check4Workstep2BAdded2FreeCounterList is the main entry: it sorts a workstep ID into already
 * counted, newly added, over the limit or failed to save, and the static helpers turn that result
 * into yes/no or dialog decisions. getNextNewCounterDate works out when the counter period ends
 * from the creation date and a duration string. The counter travels as a Parcelable, and restoring
 * one from a Parcel also makes it the shared instance. Log texts and static defaults come from two
 * private string decoders that read state set up in the static initializer.
 */
package com.evberel.inapp;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.decoder.state.DecodeCursor;
import com.d.e.HtcPaintingUtil;
import com.soldebex.pdf.annots.Highlight;
import com.soldebex.pdf.annots.TextMarkup;
import com.evberel.enums.ShowSignedWithResult;
import com.evberel.enums.WorkstepFreeCounterlistCheckResult;
import com.evberel.handler.ChangeLogHandler;
import com.evberel.helper.SIGNificantLog;
import com.evberel.significantTransportProtocol.content.SignedInt64DataType;

import it.tidalwave.android.javax.xml.datatype.DatatypeConfigurationException;
import it.tidalwave.android.javax.xml.datatype.DatatypeFactory;
import it.tidalwave.android.javax.xml.datatype.Duration;
import it.tidalwave.android.org.apache.xerces.jaxp.datatype.DatatypeFactoryImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.kobjects.util.Strings;

public class WorkstepCounter implements Parcelable, Serializable {
	/**
	 * IDs of worksteps already counted; its size against mMaxFreeWorksteps gives the remaining
	 * free count.
	 */
	private ArrayList<String> mSignedWorksteps;
	/**
	 * Milliseconds since the epoch; the private constructor leaves it at 0 until setCreationDate
	 * is called, so the period start defaults to the epoch.
	 */
	private long mCreationDate;
	/**
	 * Current limit, which setSignedWorksteps may raise; compare mOriginalMaxFreeWorksteps, which
	 * keeps the limit given at construction.
	 */
	private int mMaxFreeWorksteps;
	private int mOriginalMaxFreeWorksteps;
	/**
	 * Duration text that getNextNewCounterDate parses to find the end of the counter period.
	 */
	private String mLifetimeString;
	
	// num free worksteps
	private static int sDefaultMaxFreeWorksteps;

	/**
	 * The single shared counter, set by loadWorkstepCounterFromFile and by the Parcel constructor,
	 * cleared by onDestroy.
	 */
	private static transient WorkstepCounter sFreeWorkstepCounter;
	private static final long serialVersionUID = -2483297197432974134L;
	private static String sDefaultLifetime;
	private static String sFilename;
	private static String sFolder;

	// state of the string decoders, set by initDecodeKeys()
	private static char[] sDecodeTable;
	private static int sDecodeSeed;
	private static boolean sDecodeFromBytes;
	private static boolean sDecodeFromChars;
	private static long sXorKey;

	static {
		// Must run first: both decoders read the keys and flags it sets, so calling them earlier
		// would see unset values.
		initDecodeKeys();
		sDefaultMaxFreeWorksteps = 3;

		Object[] lifetime = new Object[1];
		decodeIndexed(null, "", null, 127 - ExpandableListView.getPackedPositionGroup(0L), lifetime);
		sDefaultLifetime = ((String) lifetime[0]).intern();

		Object[] filename = new Object[1];
		decodeIndexed(null, "", null, 127 - (KeyEvent.getMaxKeyCode() >> 16), filename);
		sFilename = ((String) filename[0]).intern();

		Object[] folder = new Object[1];
		decodeXor("", View.MeasureSpec.makeMeasureSpec(0, 0) + 64483, folder);
		sFolder = ((String) folder[0]).intern();
	}
	
	/**
	 * Rebuilding through this creator goes through the Parcel constructor, which also replaces the
	 * shared instance.
	 */
	public static final Parcelable.Creator<WorkstepCounter> CREATOR 
	        = new Parcelable.Creator<WorkstepCounter>() {
	    public WorkstepCounter createFromParcel(Parcel in) {
	        return new WorkstepCounter(in);
	    }
	
	    public WorkstepCounter[] newArray(int size) {
	        return new WorkstepCounter[size];
	    }
	};
	
	public static WorkstepCounter sharedInstance() {
		// Lazy creation; after onDestroy the next call builds a fresh counter with an empty list,
		// so earlier counts are not carried over.
		if(sFreeWorkstepCounter == null)
			loadWorkstepCounterFromFile();

		return sFreeWorkstepCounter;
	}
	
	public static void onDestroy() {
		sFreeWorkstepCounter = null;
	}
	
	public ArrayList<String> getSignedWorksteps() {
		return mSignedWorksteps;
	}

	/**
	 * Keeps the free count from going negative: with a limit of 3 and a list of 5 IDs the limit
	 * becomes 5 and getFreeWorkstepsLeft returns 0.
	 */
	public void setSignedWorksteps(ArrayList<String> mSignedWorksteps) {
		this.mSignedWorksteps = mSignedWorksteps;
		
		if(mSignedWorksteps.size() > this.mMaxFreeWorksteps)
			this.mMaxFreeWorksteps = this.mSignedWorksteps.size();
	}

	public int getMaxFreeWorksteps() {
		return mMaxFreeWorksteps;
	}

	/**
	 * No check against the list size here, so a value below the number of signed worksteps makes
	 * getFreeWorkstepsLeft negative.
	 */
	public void setMaxFreeWorksteps(int maxFreeWorksteps) {
		this.mMaxFreeWorksteps = maxFreeWorksteps;
	}

	public int getOriginalMaxFreeWorksteps() {
		return mOriginalMaxFreeWorksteps;
	}

	public long getCreationDate() {
		return mCreationDate;
	}
	
	public Date getCreationDateAsDate() {
		return new Date(mCreationDate);
	}

	public void setCreationDate(long creationDate) {
		this.mCreationDate = creationDate;
	}
	
	/**
	 * For example a limit of 3 with 2 IDs signed gives 1.
	 */
	public int getFreeWorkstepsLeft() {
		return mMaxFreeWorksteps - mSignedWorksteps.size();
	}
	
	public String getLifetimeString() {
		return mLifetimeString;
	}
	
	public void setLifetimeString(String lifetimeString) {
		mLifetimeString = lifetimeString;
	}

	private WorkstepCounter(int maxFreeWorksteps, String lifetimeString) {
		mSignedWorksteps = new ArrayList<String>();
		mMaxFreeWorksteps = maxFreeWorksteps;
		mOriginalMaxFreeWorksteps = maxFreeWorksteps;
		mLifetimeString = lifetimeString;
	}
	
	/**
	 * A repeated ID returns found without taking another slot, so re-signing a counted workstep
	 * stays free.
	 */
	public WorkstepFreeCounterlistCheckResult check4Workstep2BAdded2FreeCounterList(String workstepID) {
		if(mSignedWorksteps.contains(workstepID)) {
			Object[] prefix = new Object[1];
			decodeIndexed(null, "", null, 127 - Color.red(0), prefix);
			Object[] suffix = new Object[1];
			decodeXor("", 29983 - ExpandableListView.getPackedPositionGroup(0L), suffix);
			SIGNificantLog.d(((String) prefix[0]).intern()
					+ workstepID 
					+ ((String) suffix[0]).intern()
					);
			return WorkstepFreeCounterlistCheckResult.found;
		} else {
			// max free worksteps signatures not used up so far
			if(mSignedWorksteps.size() < mMaxFreeWorksteps) {
				// Added before saving so the saved state includes the new ID; the removal below
				// undoes it on failure.
				mSignedWorksteps.add(workstepID);
				
				// first add then save. If we can not write the counterlist 2 file
				//  remove from list again...
				if(WorkstepCounter.saveWorkstepCounter2File(this)) {
					Object[] prefix = new Object[1];
					decodeXor("", 46261 - KeyEvent.getDeadChar(0, 0), prefix);
					float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
					Object[] suffix = new Object[1];
					decodeIndexed(null, "", null,
							(fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1) + 127, suffix);
					SIGNificantLog.d(((String) prefix[0]).intern()
							+ workstepID 
							+ ((String) suffix[0]).intern()
							+ mSignedWorksteps.size()
							);
					return WorkstepFreeCounterlistCheckResult.added;
				} else {
					Object[] tag = new Object[1];
					decodeIndexed(null, "", null, 127 - Color.red(0), tag);
					Object[] message = new Object[1];
					decodeXor("", 1567 - (ViewConfiguration.getJumpTapTimeout() >> 16), message);
					SIGNificantLog.w(((String) tag[0]).intern(), ((String) message[0]).intern());
					
					// remove from list again...
					mSignedWorksteps.remove(workstepID);
					
					return WorkstepFreeCounterlistCheckResult.savingFailed;
				}
			} else {
				// Reached when the list already holds mMaxFreeWorksteps IDs, for example 3 of 3.
				Object[] message = new Object[1];
				decodeXor("", 48731 - (KeyEvent.getMaxKeyCode() >> 16), message);
				SIGNificantLog.d(((String) message[0]).intern());
				return WorkstepFreeCounterlistCheckResult.noMoreFreeAvailable;
			}
		}
	}

	/**
	 * Only found and added count as available; a null state throws NullPointerException from the
	 * enum switch.
	 */
	public static boolean isFreeSigningAvailable(WorkstepFreeCounterlistCheckResult state) {
		switch(state) {
			case found:
			case added:
				return true;
			case noMoreFreeAvailable:
			case savingFailed:
			default:
				return false;
		}
	}
	
	/**
	 * Every result except DontBecauseFreeWorkstepSignsAvailable shows the notice; a null state
	 * throws NullPointerException.
	 */
	public static boolean showSignedWith(ShowSignedWithResult state) {
		switch(state) {
			case Do:
				return true;
			case DoBecauseNotSubscribed:
				return true;
			case DoBecauseNoMoreFreeWorkstepSignsAvailable:
				return true;
			case DontBecauseFreeWorkstepSignsAvailable:
				return false;
			default:
				return false;
		}
	}
	
	/**
	 * Returns the count only for a fresh addition while free signs remain, for example added with
	 * 2 left gives 2; any other pair gives -1, meaning no dialog.
	 */
	public static int showFreeWorkstepsLeftDialog(WorkstepFreeCounterlistCheckResult result,
		ShowSignedWithResult state, int freeWorkstepsLeft) {
		if(result == WorkstepFreeCounterlistCheckResult.added &&
				state == ShowSignedWithResult.DontBecauseFreeWorkstepSignsAvailable)
			return freeWorkstepsLeft;
		
		return -1;
	}
	
	public static boolean saveWorkstepCounter2File(WorkstepCounter workstepCounter) {
		// the counter is not persisted; saving always reports failure
		return false;
	}
	
	public static void loadWorkstepCounterFromFile() {
		loadWorkstepCounterFromFile(sDefaultMaxFreeWorksteps, sDefaultLifetime);
	}

	/**
	 * Does nothing when a counter already exists, so the defaults passed here apply only to the
	 * first creation.
	 */
	public static void loadWorkstepCounterFromFile(int defaultMaxFreeWorksteps,
			String defaultLifetime) {
		if (sFreeWorkstepCounter == null) {
			sFreeWorkstepCounter = new WorkstepCounter(defaultMaxFreeWorksteps, defaultLifetime);
		}
	}
	
	/**
	 * Uses the deprecated Date fields, where years count from 1900 and months from 0. Any month
	 * past 11 rolls to January 1 of the next year, so November plus one gives December 1 but
	 * December plus one gives January 1.
	 */
	private Date getNextMonth(final Date start, int itemsPerDurationPart) {
		int month = start.getMonth() + itemsPerDurationPart;
		
		if(month > 11)
			return new Date(
	    		/*year*/ start.getYear() + 1,
	    		/*month*/0,
	    	/*day*/ 1,
	    	/*hour*/0,
	    	/*minute*/0,
	    	/*second*/0);
		
		return new Date(
    		/*year*/ start.getYear(),
    		/*month*/month,
    	/*day*/ 1,
    	/*hour*/0,
    	/*minute*/0,
    	/*second*/0);
	}
	
	/**
	 * Overflow past day 31 moves to the first of the next month instead of carrying the extra
	 * days.
	 */
	private Date getNextDay(final Date start, int itemsPerDurationPart) {
		if( (start.getDate() + itemsPerDurationPart) > 31)
			return getNextMonth(start, 1);
		
		return new Date(
    		start.getYear(),
    		start.getMonth(),
    	/*day*/(start.getDate() + itemsPerDurationPart),
    	/*hour*/0,
    	/*minute*/0,
    	/*second*/0);
	}
	
	/**
	 * Overflow past hour 23 moves to midnight of the following day; minutes and seconds are reset
	 * to 0.
	 */
	private Date getNextHour(final Date start, int itemsPerDurationPart) {
		if( (start.getHours() + itemsPerDurationPart) > 23)
			return getNextDay(start, 1);
		
		return new Date(
    		start.getYear(),
    		start.getMonth(),
    		start.getDate(),
    	/*hour*/(start.getHours() + itemsPerDurationPart),
    	/*minute*/0,
    	/*second*/0);
	}
	
	private Date getNextMinute(final Date start, int itemsPerDurationPart) {
		if( (start.getMinutes() + itemsPerDurationPart) > 59)
			return getNextHour(start, 1);
		
		return new Date(
    		start.getYear(),
    		start.getMonth(),
    		start.getDate(),
    		start.getHours(),
    	/*minute*/(start.getMinutes() + itemsPerDurationPart),
    	/*second*/0);
	}
	
	private Date getNextSecond(final Date start, int itemsPerDurationPart) {
		if( (start.getSeconds() + itemsPerDurationPart) > 59)
			return getNextMinute(start, 1);
		
		return new Date(
    		start.getYear(),
    		start.getMonth(),
    		start.getDate(),
    		start.getHours(),
    		start.getMinutes(),
    	/*second*/(start.getSeconds() + itemsPerDurationPart));
	}
	
	/**
	 * Adds the lifetime duration to the creation date and then truncates the result to the finest
	 * unit the duration names; with no usable duration the period ends at the start of the next
	 * month.
	 */
	public Date getNextNewCounterDate() {
		Duration duration = null;
		DatatypeFactory datatypeFactory = null;
		
		// If the factory cannot be created, duration stays null and the next-month fallback is
		// used.
		try {
			datatypeFactory = DatatypeFactoryImpl.newInstance();
		} catch (DatatypeConfigurationException e1) {
			e1.printStackTrace();
		}
		
		if(datatypeFactory != null) {
			try {
			    duration = datatypeFactory.newDuration(mLifetimeString);
			} catch (Exception e) {
			    // the default lifetime is a lost hidden string (empty here): unknown, it takes the next month below
			    duration = sDefaultLifetime.isEmpty() ? null : datatypeFactory.newDuration(sDefaultLifetime);
			}
		}
			
		Date nextNewCounterDate = new Date(mCreationDate);
		// The clone gets the duration added while nextNewCounterDate keeps the creation time for
		// the fallback.
		Date tempNewCounterDate = (Date) nextNewCounterDate.clone();
			
		if(duration == null) {
			return getNextMonth(nextNewCounterDate, 1);
		} else {
			duration.addTo(tempNewCounterDate);
			
			int years = duration.getYears();
			int months = duration.getMonths();
			int days = duration.getDays();
			int hours = duration.getHours();
			int minutes = duration.getMinutes();
			duration.getSeconds();
			
			// Checks run from minutes upward, so the smallest nonzero field sets the precision: a
			// creation date of January 15 10:30 with a one-month duration gives February 15 10:30,
			// then months is the only nonzero field and the result is February 1 00:00.
			if(minutes > 0) {
				nextNewCounterDate = new Date(
						tempNewCounterDate.getYear(),
						tempNewCounterDate.getMonth(),
						tempNewCounterDate.getDate(),
						tempNewCounterDate.getHours(),
						tempNewCounterDate.getMinutes(),
						0);
			} else if(hours > 0) {
				nextNewCounterDate = new Date(
						tempNewCounterDate.getYear(),
						tempNewCounterDate.getMonth(),
						tempNewCounterDate.getDate(),
						tempNewCounterDate.getHours(),
						0,
						0);
			} else if(days > 0) {
				nextNewCounterDate = new Date(
						tempNewCounterDate.getYear(),
						tempNewCounterDate.getMonth(),
						tempNewCounterDate.getDate(),
						0,
						0,
						0);
			} else if(months > 0) {
				nextNewCounterDate = new Date(
						tempNewCounterDate.getYear(),
						tempNewCounterDate.getMonth(),
						1,
						0,
						0,
						0);
			} else if(years > 0) {
				nextNewCounterDate = new Date(
						tempNewCounterDate.getYear(),
						0,
						1,
						0,
						0,
						0);
			} else {
				// A duration with only seconds, or all fields zero, keeps the added time
				// unchanged.
				nextNewCounterDate = tempNewCounterDate;
			}
		}
		
		return nextNewCounterDate;
	}
	
	/**
	 * The write order here must match the read order in the Parcel constructor: list, long, int,
	 * int, string.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeStringList(mSignedWorksteps);
		out.writeLong(mCreationDate);
	    out.writeInt(mMaxFreeWorksteps);
	    out.writeInt(mOriginalMaxFreeWorksteps);
	    out.writeString(mLifetimeString);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public WorkstepCounter(Parcel in) {
		mSignedWorksteps = in.createStringArrayList();
		mCreationDate = in.readLong();
		mMaxFreeWorksteps = in.readInt();
		mOriginalMaxFreeWorksteps = in.readInt();
		mLifetimeString = in.readString();
		
		// Restoring from a Parcel also makes this object the shared counter returned by
		// sharedInstance.
		sFreeWorkstepCounter = this;
	}
	
	/**
	 * Returns null for a null or empty list instead of an empty one; any item that is not a
	 * WorkstepCounter throws ClassCastException.
	 */
	public static ArrayList<WorkstepCounter> convertParcelableArrayList2WorkstepCounterArrayList(
			ArrayList<Parcelable> inputList) {
		ArrayList<WorkstepCounter> workstepCounterArrayList =
				(ArrayList<WorkstepCounter>) null;
		
		if (inputList != null) {
			if (inputList.size() > 0) {
				workstepCounterArrayList = new ArrayList<WorkstepCounter>();

				for (Parcelable item : inputList) {
					workstepCounterArrayList.add((WorkstepCounter) item);
				}
			}
		}
		
		return workstepCounterArrayList;
	}

	// decodes an encoded string through the lookup table; the result is stored in out[0]
	private static void decodeIndexed(String charInput, String byteInput, int[] intInput,
			int offset, Object[] out) {
		try {
			byte[] bytes = byteInput != null ? byteInput.getBytes() : null;
			char[] chars = charInput != null ? charInput.toCharArray() : null;
			DecodeCursor cursor = new DecodeCursor();
			
			// Each table entry is first passed through ChangeLogHandler.mapChar, and the copy is
			// used so the static table stays as it was.
			char[] table = sDecodeTable;
			if (table != null) {
				int length = table.length;
				char[] mappedTable = new char[length];
				for (int idx = 0; idx < length; idx++) {
					mappedTable[idx] = ChangeLogHandler.mapChar(table[idx]);
				}
				table = mappedTable;
			}
			
			int shift = Highlight.f(sDecodeSeed);
			
			// The flags choose the input: bytes when sDecodeFromBytes is set, otherwise ints
			// unless sDecodeFromChars is set, otherwise chars. Each branch reads its input from
			// the end, so output position i uses input element length-1-i.
			if (sDecodeFromBytes) {
				cursor.length = bytes.length;
				char[] result = new char[cursor.length];
				cursor.index = 0;
				while (cursor.index < cursor.length) {
					result[cursor.index] =
							(char) (table[bytes[cursor.length - 1 - cursor.index] + offset] - shift);
					Strings.n(cursor, cursor);
				}
				out[0] = new String(result);
				return;
			}
			
			if (!sDecodeFromChars) {
				cursor.length = intInput.length;
				char[] result = new char[cursor.length];
				cursor.index = 0;
				while (cursor.index < cursor.length) {
					result[cursor.index] =
							(char) (table[intInput[cursor.length - 1 - cursor.index] - offset] - shift);
					cursor.index++;
				}
				out[0] = new String(result);
				return;
			}
			
			cursor.length = chars.length;
			char[] result = new char[cursor.length];
			cursor.index = 0;
			while (cursor.index < cursor.length) {
				result[cursor.index] =
						(char) (table[chars[cursor.length - 1 - cursor.index] - offset] - shift);
				Strings.n(cursor, cursor);
			}
			out[0] = new String(result);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// decodes an encoded string with the xor key; the result is stored in out[0]
	private static void decodeXor(String input, int key, Object[] out) {
		char[] chars = input != null ? input.toCharArray() : null;
		HtcPaintingUtil state = new HtcPaintingUtil();
		state.key = key;
		int length = chars.length;
		long[] values = new long[length];
		
		state.index = 0;
		// First pass mixes each char with the shared state and XORs it with the combined long key;
		// the second pass keeps only the low 16 bits of each value as a char.
		while (state.index < chars.length) {
			values[state.index] = SignedInt64DataType.mixChar(chars[state.index], state, state)
					^ (sXorKey ^ 0x21200f17e2aa3ae9L);
			TextMarkup.u(state, state);
		}
		
		char[] result = new char[length];
		state.index = 0;
		while (state.index < chars.length) {
			result[state.index] = (char) (int) values[state.index];
			TextMarkup.u(state, state);
		}
		out[0] = new String(result);
	}

	static void initDecodeKeys() {
		sDecodeTable = new char[]{};
		sDecodeSeed = -62333951;
		sDecodeFromBytes = true;
		sDecodeFromChars = true;
		sXorKey = 4712307381897372246L;
	}

	// throws any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
