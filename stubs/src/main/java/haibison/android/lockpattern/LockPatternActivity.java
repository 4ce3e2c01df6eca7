/*
 * Stand-in for the lock-pattern library's screen (haibison.android.lockpattern.LockPatternActivity), which
 * SIGNificantLockpatternActivity extends. Its views are made in code: an info text over a 3x3 dot grid.
 * ACTION_CREATE_PATTERN: draw a pattern of at least 4 dots, then the same again to confirm; it is then
 * saved (with auto-save on) and the screen ends with RESULT_OK and EXTRA_PATTERN. ACTION_COMPARE_PATTERN:
 * draw the saved pattern; RESULT_OK when it matches, RESULT_FAILED after MAX_RETRIES wrong tries, both
 * with EXTRA_RETRY_COUNT. Back ends with RESULT_CANCELED. The info text takes the id
 * alp_42447968_textview_info when the app's resources declare it (the app looks it up).
 */
package haibison.android.lockpattern;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import haibison.android.lockpattern.utils.AlpSettings;

public class LockPatternActivity extends Activity
{
	private static final String CLASSNAME = LockPatternActivity.class.getName();

	public static final String ACTION_CREATE_PATTERN = CLASSNAME + ".CREATE_PATTERN";
	public static final String ACTION_COMPARE_PATTERN = CLASSNAME + ".COMPARE_PATTERN";
	/** The pattern created (its saved form, char[]). */
	public static final String EXTRA_PATTERN = CLASSNAME + ".PATTERN";
	/** The number of wrong tries (int). */
	public static final String EXTRA_RETRY_COUNT = CLASSNAME + ".RETRY_COUNT";
	/** Result code of a comparison that failed MAX_RETRIES times. */
	public static final int RESULT_FAILED = RESULT_FIRST_USER + 1;

	public static final int MAX_RETRIES = 5;
	public static final int MIN_DOTS = 4;

	private TextView mInfo;
	private PatternView mPatternView;
	private char[] mFirstPattern;
	private int mRetryCount;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		float density = getResources().getDisplayMetrics().density;
		RelativeLayout root = new RelativeLayout(this);
		root.setBackgroundColor(Color.WHITE);

		mInfo = new TextView(this);
		int infoId = getResources().getIdentifier("alp_42447968_textview_info", "id", getPackageName());
		mInfo.setId(infoId != 0 ? infoId : View.generateViewId());
		mInfo.setGravity(Gravity.CENTER);
		mInfo.setTextSize(18);
		int padding = Math.round(16 * density);
		mInfo.setPadding(padding, padding, padding, padding);
		RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		infoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		root.addView(mInfo, infoParams);

		mPatternView = new PatternView(this, AlpSettings.Display.isStealthMode(this));
		RelativeLayout.LayoutParams gridParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		gridParams.addRule(RelativeLayout.BELOW, mInfo.getId());
		root.addView(mPatternView, gridParams);
		setContentView(root);

		if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction()))
			mInfo.setText("Draw your unlock pattern");
		else
			mInfo.setText("Draw an unlock pattern (at least " + MIN_DOTS + " dots)");
	}

	/** Called with the dots drawn (indexes 0..8, row by row) when the finger is lifted. */
	void onPatternDrawn(List<Integer> dots)
	{
		if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction()))
			compare(dots);
		else
			create(dots);
	}

	private void create(List<Integer> dots)
	{
		if (dots.size() < MIN_DOTS)
		{
			mInfo.setText("Connect at least " + MIN_DOTS + " dots, try again");
			return;
		}
		char[] pattern = encode(dots);
		if (mFirstPattern == null)
		{
			mFirstPattern = pattern;
			mInfo.setText("Draw the pattern again to confirm");
			return;
		}
		if (!Arrays.equals(mFirstPattern, pattern))
		{
			mFirstPattern = null;
			mInfo.setText("The patterns differ. Draw an unlock pattern");
			return;
		}
		if (AlpSettings.Security.isAutoSavePattern(this))
			AlpSettings.Security.setPattern(this, pattern);
		Intent result = new Intent();
		result.putExtra(EXTRA_PATTERN, pattern);
		setResult(RESULT_OK, result);
		finish();
	}

	private void compare(List<Integer> dots)
	{
		char[] saved = AlpSettings.Security.getPattern(this);
		Intent result = new Intent();
		if (saved != null && Arrays.equals(saved, encode(dots)))
		{
			result.putExtra(EXTRA_RETRY_COUNT, mRetryCount);
			setResult(RESULT_OK, result);
			finish();
			return;
		}
		mRetryCount++;
		result.putExtra(EXTRA_RETRY_COUNT, mRetryCount);
		if (mRetryCount >= MAX_RETRIES)
		{
			setResult(RESULT_FAILED, result);
			finish();
			return;
		}
		mInfo.setText("Wrong pattern, try again");
	}

	/** The saved form of a pattern: the hex SHA-256 digest of its dot sequence. */
	static char[] encode(List<Integer> dots)
	{
		StringBuilder sequence = new StringBuilder();
		for (int dot : dots)
			sequence.append(dot);
		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(
					sequence.toString().getBytes(StandardCharsets.US_ASCII));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b));
			return hex.toString().toCharArray();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The 3x3 dot grid; a finger drawn over it picks dots, each at most once. */
	static class PatternView extends View
	{
		private final boolean mStealth;
		private final List<Integer> mDots = new ArrayList<>();
		private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private float mFingerX;
		private float mFingerY;
		private boolean mDrawing;

		PatternView(Context context, boolean stealth)
		{
			super(context);
			mStealth = stealth;
			mPathPaint.setColor(Color.rgb(33, 150, 243));
			mPathPaint.setStrokeWidth(8 * context.getResources().getDisplayMetrics().density);
			mPathPaint.setStrokeCap(Paint.Cap.ROUND);
		}

		private float cell()
		{
			return Math.min(getWidth(), getHeight()) / 3f;
		}

		private float centerX(int dot)
		{
			return (getWidth() - 3 * cell()) / 2 + (dot % 3 + 0.5f) * cell();
		}

		private float centerY(int dot)
		{
			return (getHeight() - 3 * cell()) / 2 + (dot / 3 + 0.5f) * cell();
		}

		/** The dot whose circle (a third of a cell wide) holds the point, or -1. */
		private int dotAt(float x, float y)
		{
			float radius = cell() / 3;
			for (int dot = 0; dot < 9; dot++)
			{
				float dx = x - centerX(dot);
				float dy = y - centerY(dot);
				if (dx * dx + dy * dy <= radius * radius)
					return dot;
			}
			return -1;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			switch (event.getActionMasked())
			{
				case MotionEvent.ACTION_DOWN:
					mDots.clear();
					mDrawing = true;
					// fall through: the first point may hit a dot
				case MotionEvent.ACTION_MOVE:
					for (int i = 0; i < event.getHistorySize(); i++)
						pick(event.getHistoricalX(i), event.getHistoricalY(i));
					pick(event.getX(), event.getY());
					mFingerX = event.getX();
					mFingerY = event.getY();
					invalidate();
					return true;
				case MotionEvent.ACTION_UP:
					mDrawing = false;
					List<Integer> dots = new ArrayList<>(mDots);
					mDots.clear();
					invalidate();
					if (!dots.isEmpty())
						((LockPatternActivity) getContext()).onPatternDrawn(dots);
					return true;
				case MotionEvent.ACTION_CANCEL:
					mDrawing = false;
					mDots.clear();
					invalidate();
					return true;
				default:
					return super.onTouchEvent(event);
			}
		}

		private void pick(float x, float y)
		{
			int dot = dotAt(x, y);
			if (dot >= 0 && !mDots.contains(dot))
				mDots.add(dot);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			float radius = cell() / 10;
			if (!mStealth)
			{
				for (int i = 1; i < mDots.size(); i++)
					canvas.drawLine(centerX(mDots.get(i - 1)), centerY(mDots.get(i - 1)), centerX(mDots.get(i)),
							centerY(mDots.get(i)), mPathPaint);
				if (mDrawing && !mDots.isEmpty())
				{
					int last = mDots.get(mDots.size() - 1);
					canvas.drawLine(centerX(last), centerY(last), mFingerX, mFingerY, mPathPaint);
				}
			}
			for (int dot = 0; dot < 9; dot++)
			{
				boolean picked = !mStealth && mDots.contains(dot);
				mDotPaint.setColor(picked ? Color.rgb(33, 150, 243) : Color.GRAY);
				canvas.drawCircle(centerX(dot), centerY(dot), picked ? radius * 1.5f : radius, mDotPaint);
			}
		}
	}
}
