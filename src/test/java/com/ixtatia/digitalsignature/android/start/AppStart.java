/*
 * The program's start (README, "Start"): Robolectric is the host of the app, as a device would be. It starts the
 * stand-in servers on 127.0.0.1 (signing server, legal-information host), points the app's settings at them,
 * starts the manifest's launcher (Robolectric creates the manifest's Application class first), runs the services
 * and activities that the app starts as Android does (window focus, pause and stop when covered, results), and keeps
 * the main looper going until the user's steps are done (start.seconds at most, default 120).
 * The host stands for a device that is not rooted, and for its user, who allows the permissions that the app
 * asks for and goes through start.steps (STEPS: accepts the terms of use, opens the settings' Display page and
 * changes a setting, comes back, opens the link, rotates pages). Each screen is printed (title, visible texts, menu
 * items, dialogs) and drawn to target/start/<n>-<Activity>.png before each step and at the end. start.link (a
 * workstep link, default the server's sample workstep, or a PDF path) reaches the app as a VIEW intent.
 * Run: mvn -B -q verify -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.link=...]
 * Its name ends not in Test, so the normal build does not run it.
 */
package com.ixtatia.digitalsignature.android.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;

import com.evberel.helper.AppContext;
import com.evberel.ui.DocumentImage;
import com.ixtatia.digitalsignature.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.function.Predicate;

import ldssohost.LegalInfoHost;
import signingserver.SigningServer;

/**
 * NATIVE graphics lets shot draw the real views into the PNGs; the qualifiers size every screen as
 * a landscape tablet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land") // a 10-inch tablet
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	/**
	 * What the user does, one step after the other, each once it can be done on the top screen: tap:ID taps the view
	 * with that id name, text:TEXT the view that shows that text (in a dialog first), type:TEXT types the text into the
	 * first text field (in a dialog first), menu:ID selects the options menu item (shown and enabled), back presses
	 * Back (a dialog takes it first), link sends start.link to the app, wait:N waits N seconds.
	 */
	private static final String STEPS = "tap:buttonShowTou,tap:buttonAcceptTou,wait:5,back,menu:opt_prefs,wait:2,"
			+ "text:Display,wait:2,text:Action bar buttons: Finish-/Reject-,wait:2,back,wait:3,link,wait:15,menu:opt_rotate,wait:3";

	/**
	 * One activity on the run's own back stack; requestCode is -1 when no result was asked for,
	 * and shown tells whether it was already drawn.
	 */
	private static class Screen
	{
		ActivityController<? extends Activity> controller;
		int requestCode;
		boolean shown;
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final Deque<Screen> stack = new ArrayDeque<>();
	private final File out = new File("target/start");
	private int shots;
	/**
	 * Wall-clock time until which no step is taken; the main loop also keeps running until then,
	 * so a final wait:N keeps the app going after the last step.
	 */
	private long waitUntil;

	@Test
	public void start() throws Exception
	{
		SigningServer server = new SigningServer(Integer.getInteger("signingserver.port", 8480),
				new File(System.getProperty("signingserver.dir", "target/worksteps")));
		LegalInfoHost host = new LegalInfoHost(Integer.getInteger("ldssohost.port", 8481), 6);
		server.start();
		host.start();
		try
		{
			System.setProperty("ldsso.baseUri", host.getBaseUri());
			// spinners report a selection as on a device: once it changes, not on every setSelection
			System.setProperty("robolectric.useRealSpinnerSelection", "true");
			// Set before the launcher starts, so the app's first read of the setting finds the
			// local signing server.
			AppContext.mPreferences.putString(app.getString(R.string.pref_key_server_url), "http://127.0.0.1:" + server.getPort());
			// installed as on a device: signed (a placeholder certificate), under its own uid, with shared storage,
			// its permissions allowed
			shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
					new Signature[] {new Signature(new byte[] {0})};
			shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
			ShadowEnvironment.addExternalDir("storage");
			shadowOf(app).grantPermissions(app.getPackageManager()
					.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
			out.mkdirs();
			for (File old : out.listFiles())
				old.delete();
			String link = System.getProperty("start.link", "significant://open?protocol=http&server=127.0.0.1&port="
					+ server.getPort() + "&WorkstepId=" + SigningServer.SAMPLE);
			// as on a device, an exception that no thread catches ends the app
			Throwable[] crash = new Throwable[1];
			// Keeps only the first uncaught exception; the main loop turns it into a failure on
			// its next round.
			Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = crash[0] != null ? crash[0] : e);
			Deque<String> steps = new ArrayDeque<>(Arrays.asList(System.getProperty("start.steps", STEPS).split(",")));
			// Empty entries from doubled commas are dropped, and the link step as well when
			// start.link is set empty, as there is nothing to send.
			steps.removeIf(step -> step.isEmpty() || step.equals("link") && link.isEmpty());
			launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
			long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 120);
			// Ends at the deadline, when the last activity has finished, or once all steps are
			// done and the last wait has passed.
			while (System.currentTimeMillis() < end && !stack.isEmpty() && (!steps.isEmpty() || System.currentTimeMillis() < waitUntil))
			{
				// idleFor moves the looper's clock on by 100 ms and runs the messages due by then;
				// the sleep gives the app's own threads real time.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
				if (crash[0] != null)
					throw new AssertionError("The app crashed", crash[0]);
				startServices();
				ShadowActivity top = shadowOf(stack.peek().controller.get());
				// A new activity is handled before a finish, so an activity that starts another
				// and then finishes is covered first and destroyed in launch.
				ShadowActivity.IntentForResult next = top.getNextStartedActivityForResult();
				if (next != null)
				{
					// Robolectric records a start for result in the plain list as well; taking it
					// off keeps both lists in step.
					top.getNextStartedActivity();
					launch(next.intent, next.requestCode);
				}
				else if (stack.peek().controller.get().isFinishing())
					finish();
				else if (!steps.isEmpty() && System.currentTimeMillis() > waitUntil && step(stack.peek(), steps.peek(), link))
					steps.pop();
			}
			// The last screen is drawn as well, so the end state is in target/start.
			if (!stack.isEmpty())
				shot(stack.peek());
		}
		finally
		{
			server.stop();
			host.stop();
		}
	}

	/** Starts an activity as Android would: a new one on top, or the new intent to a single one that runs. */
	private void launch(Intent intent, int requestCode) throws Exception
	{
		ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
		Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
		Screen top = stack.peek();
		// An activity that is not LAUNCH_MULTIPLE and already on the stack gets the intent through
		// newIntent; the stack is left as it is.
		for (Screen s : stack)
			if (info.launchMode != ActivityInfo.LAUNCH_MULTIPLE && type.isInstance(s.controller.get()))
			{
				s.controller.newIntent(intent);
				return;
			}
		if (top != null)
		{
			// A screen that is about to be covered and was never drawn is drawn first, so every
			// screen appears at least once; a finishing one is skipped.
			if (!top.shown && !top.controller.get().isFinishing())
				shot(top);
			// The order is Android's: the old top loses focus and pauses, the new one is created,
			// started, resumed and focused, and only then does the old one stop.
			top.controller.windowFocusChanged(false).pause();
		}
		Screen screen = new Screen();
		screen.requestCode = requestCode;
		screen.controller = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
		if (top != null)
		{
			top.controller.stop();
			// A top that finished while starting the new one is destroyed and leaves the stack,
			// instead of coming back later.
			if (top.controller.get().isFinishing())
			{
				top.controller.destroy();
				stack.remove(top);
			}
		}
		stack.push(screen);
	}

	/** The top activity has finished: the one below comes back, with the result that it had, if it asked for one. */
	private void finish()
	{
		Screen done = stack.pop();
		// The result is read from the finished activity before it is paused and destroyed.
		int resultCode = shadowOf(done.controller.get()).getResultCode();
		Intent result = shadowOf(done.controller.get()).getResultIntent();
		done.controller.windowFocusChanged(false).pause();
		Screen below = stack.peek();
		if (below != null)
		{
			// The activity below restarts and gets the result before it resumes, as Android
			// delivers results; requestCode -1 marks a plain start that gets none.
			below.controller.restart();
			if (done.requestCode >= 0)
				shadowOf(below.controller.get()).callOnActivityResult(done.requestCode, resultCode, result);
			below.controller.resume().windowFocusChanged(true);
		}
		done.controller.stop().destroy();
	}

	/** Runs the services that the app started (Robolectric only records them). */
	private void startServices() throws Exception
	{
		// Drains the queue, so services started while another one is created or started are run in
		// the same round.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
		{
			String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
			Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
		}
	}

	/** The user's next step on the top screen (STEPS); false while it can't be done yet. */
	private boolean step(Screen screen, String step, String link) throws Exception
	{
		Activity activity = screen.controller.get();
		// A step without a colon gives indexOf -1, so what is then the whole step, such as back or
		// link.
		String what = step.substring(step.indexOf(':') + 1);
		View view = null;
		MenuItem item = null;
		Dialog dialog = null;
		// When several dialogs of the top activity show, the last one in Robolectric's list is
		// taken.
		for (Dialog shown : ShadowDialog.getShownDialogs())
			if (shown.isShowing() && ownedBy(shown, activity))
				dialog = shown;
		if (step.startsWith("wait:"))
		{
			// A wait counts as done at once; the main loop then holds back the next step until the
			// time has passed.
			waitUntil = System.currentTimeMillis() + 1000L * Integer.parseInt(what);
			return true;
		}
		else if (step.startsWith("tap:"))
			view = activity.findViewById(app.getResources().getIdentifier(what, "id", app.getPackageName()));
		else if (step.startsWith("text:") || step.startsWith("type:"))
		{
			// type: takes the first text field; text: takes a view whose text is exactly the given
			// one, case included.
			Predicate<View> which = step.startsWith("type:") ? EditText.class::isInstance
					: shown -> shown instanceof TextView && what.contentEquals(((TextView) shown).getText());
			view = dialog != null ? find(dialog.getWindow().getDecorView(), which) : null;
			view = view != null ? view : find(activity.getWindow().getDecorView(), which);
		}
		else if (step.startsWith("menu:"))
		{
			// A new menu is built from the activity's callbacks on every try, so an item that
			// onPrepareOptionsMenu hides or disables counts as not there yet.
			Menu menu = new MenuBuilder(activity);
			if (activity.onCreateOptionsMenu(menu) && activity.onPrepareOptionsMenu(menu))
				item = menu.findItem(app.getResources().getIdentifier(what, "id", app.getPackageName()));
			// Returning false leaves the step in the queue, so it is tried again on the next
			// round.
			if (item == null || !item.isVisible() || !item.isEnabled())
				return false;
		}
		else if (step.equals("link") && !(activity instanceof DocumentImage))
			return false;
		// A tap or a text step waits until its view is shown; back and link need no view.
		if (!step.equals("back") && !step.equals("link") && (item == null && (view == null || !view.isShown())))
			return false;
		// Drawn before the action, so each PNG shows what the user saw when taking the step.
		shot(screen);
		System.out.println("  (the user: " + step + ")");
		if (view instanceof EditText && step.startsWith("type:"))
			((EditText) view).setText(what);
		else if (view != null)
			touch(view);
		else if (item != null)
			activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		else if (step.equals("back") && dialog != null)
			dialog.onBackPressed();
		else if (step.equals("back"))
			activity.onBackPressed();
		else
			launch(link.contains("://") ? new Intent(Intent.ACTION_VIEW, Uri.parse(link)) : new Intent(Intent.ACTION_VIEW)
					.setDataAndType(Uri.fromFile(new File(link).getAbsoluteFile()), "application/pdf"), -1);
		return true;
	}

	/** A tap in the middle of the view, through its window as a finger's. */
	private static void touch(View view)
	{
		// Dispatched to the root view at the view's centre, so hit testing picks whatever lies at
		// that point, as for a finger; up follows down 100 ms later at the same point, a tap and
		// not a long press.
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Whether the dialog shows over the activity's window (it was made with the activity's context). */
	private static boolean ownedBy(Dialog dialog, Activity activity)
	{
		Context context = dialog.getContext();
		// A dialog may wrap the activity in further contexts, such as a theme wrapper, so the
		// chain of base contexts is followed until the activity or a context that wraps nothing.
		while (context instanceof ContextWrapper && context != activity)
			context = ((ContextWrapper) context).getBaseContext();
		return context == activity;
	}

	/** The first shown view of the tree that is the one looked for. */
	private static View find(View view, Predicate<View> which)
	{
		// A hidden view hides its whole subtree; the search is depth first, in child order.
		if (!view.isShown())
			return null;
		if (which.test(view))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = find(((ViewGroup) view).getChildAt(i), which);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Prints what the user sees on the screen and draws it to target/start/<n>-<Activity>.png. */
	private void shot(Screen screen) throws Exception
	{
		screen.shown = true;
		Activity activity = screen.controller.get();
		// Numbered across the whole run, so the files sort in the order they were drawn.
		String name = ++shots + "-" + activity.getClass().getSimpleName();
		CharSequence title = activity.getTitle();
		// The action bar's title is taken when the bar shows, since that is the title on the
		// screen.
		if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
				&& ((AppCompatActivity) activity).getSupportActionBar().isShowing())
			title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
		System.out.println("== " + name + " (" + activity.getClass().getName() + "): title \"" + title + "\"");
		View decor = activity.getWindow().getDecorView();
		texts(decor, "  ");
		Menu menu = new MenuBuilder(activity);
		if (activity.onCreateOptionsMenu(menu) && activity.onPrepareOptionsMenu(menu))
			for (int i = 0; i < menu.size(); i++)
			{
				MenuItem item = menu.getItem(i);
				if (item.isVisible())
					System.out.println("  menu: " + item.getTitle());
			}
		activity.invalidateOptionsMenu();
		// createBitmap rejects a width or height of 0, which a decor view has before layout, so at
		// least 1 × 1 is used.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		for (Dialog dialog : new LinkedHashSet<>(ShadowDialog.getShownDialogs())) // once each, however often shown
			if (dialog.isShowing() && ownedBy(dialog, activity))
			{
				View dialogView = dialog.getWindow().getDecorView();
				System.out.println("  dialog:");
				texts(dialogView, "    ");
				canvas.save();
				// Centred over the activity as a dialog shows on a device; for example, a 600 ×
				// 400 dialog on a 1280 × 800 bitmap is drawn at (340, 200).
				canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
				dialogView.draw(canvas);
				canvas.restore();
			}
		try (OutputStream png = new FileOutputStream(new File(out, name + ".png")))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
	}

	/** The visible texts of a view tree: text views and buttons, the state of check boxes, the descriptions of images. */
	private static void texts(View view, String indent)
	{
		if (!view.isShown())
			return;
		// Check boxes are text views too, so one with a label prints its label; only one without
		// text prints its on or off state.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		else if (view instanceof Checkable)
			System.out.println(indent + view.getClass().getSimpleName() + (((Checkable) view).isChecked() ? " [on]" : " [off]"));
		else if (!(view instanceof ViewGroup) && view.getContentDescription() != null)
			System.out.println(indent + view.getClass().getSimpleName() + " [" + view.getContentDescription() + "]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), indent);
	}
}
