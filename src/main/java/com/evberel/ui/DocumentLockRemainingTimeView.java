package com.evberel.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

/**
 * Countdown that the document screen shows while a document is locked in spectator mode.
 * LockPatternHandler sets the time left once a second.
 */
public class DocumentLockRemainingTimeView extends AppCompatTextView
{
	public DocumentLockRemainingTimeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setTextColor(Color.WHITE);
		setBackgroundColor(0xE0263238);
		// 8 dp in pixels: at density 2.0 that is 16 px at the sides and 8 px above and below.
		int padding = (int) (8 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding / 2, padding, padding / 2);
		// The view shows 00:00 until the first update.
		setRemainingTime(0);
	}

	/**
	 * Shows the time left.
	 *
	 * @param remainingMillis Milliseconds until the lock ends; zero or less once it has passed.
	 */
	public void setRemainingTime(long remainingMillis)
	{
		setText(formatRemainingTime(remainingMillis));
	}

	/**
	 * Time left as minutes:seconds, with hours in front from one hour on. A started second counts
	 * as a whole one, so the countdown reaches 00:00 only when the lock ends; once it has passed,
	 * it stays at 00:00.
	 */
	static String formatRemainingTime(long remainingMillis)
	{
		// This rounds up: 1 ms and 1000 ms both give 1 second, and 1001 ms gives 2.
		long seconds = remainingMillis <= 0 ? 0 : (remainingMillis + 999) / 1000;
		long hours = seconds / 3600;
		if (hours > 0)
		{
			// Minutes wrap at 60 only here, so 3661 seconds gives 1:01:01. Locale.US keeps the
			// digits ASCII whatever the device locale.
			return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
		}
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}
}
