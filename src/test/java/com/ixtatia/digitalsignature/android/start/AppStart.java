/*
 * The program's start (README, "Start"): Robolectric is the host of the app, as a device would be. It starts the
 * stand-in servers on 127.0.0.1 (signing server, legal-information host), points the app's settings at them,
 * starts the manifest's launcher (Robolectric creates the manifest's Application class first), runs the services
 * and activities that the app starts, and keeps the main looper going for start.seconds (default 30).
 * The host stands for a device that is not rooted, and for its user, who allows the permissions that the app
 * asks for and accepts the terms of use. Each screen is printed (title, visible texts, menu items, dialogs) and
 * drawn to target/start/<n>-<Activity>.png. start.link (a workstep link, default the server's sample workstep,
 * or a PDF path) reaches the app as a VIEW intent once its document screen is up.
 * Run: mvn -B -q verify -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.link=...]
 * Its name ends not in Test, so the normal build does not run it.
 */
package com.ixtatia.digitalsignature.android.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import ldssohost.LegalInfoHost;
import signingserver.SigningServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land") // a 10-inch tablet
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	/** The buttons that the user taps once each, when they show: show the terms of use, accept them. */
	private static final String[] TAPS = {"buttonShowTou", "buttonAcceptTou"};

	private static class Screen
	{
		ActivityController<? extends Activity> controller;
		int requestCode;
		boolean shown;
		Set<String> tapped = new HashSet<>();
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final Deque<Screen> stack = new ArrayDeque<>();
	private final File out = new File("target/start");
	private int shots;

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
			Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = crash[0] != null ? crash[0] : e);
			launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
			long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 30);
			long linkAt = 0; // when the link goes to the document screen: once it has been up for 5 s
			while (System.currentTimeMillis() < end && !stack.isEmpty())
			{
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
				if (crash[0] != null)
					throw new AssertionError("The app crashed", crash[0]);
				startServices();
				ShadowActivity top = shadowOf(stack.peek().controller.get());
				ShadowActivity.IntentForResult next = top.getNextStartedActivityForResult();
				if (next != null)
				{
					top.getNextStartedActivity();
					launch(next.intent, next.requestCode);
				}
				else if (stack.peek().controller.get().isFinishing())
					finish();
				else
					tap(stack.peek());
				if (stack.isEmpty())
					break;
				if (!link.isEmpty() && linkAt == 0 && stack.peek().controller.get() instanceof DocumentImage)
					linkAt = System.currentTimeMillis() + 5000;
				if (linkAt > 0 && System.currentTimeMillis() > linkAt)
				{
					linkAt = -1;
					shot(stack.peek());
					launch(link.contains("://") ? new Intent(Intent.ACTION_VIEW, Uri.parse(link)) : new Intent(Intent.ACTION_VIEW)
							.setDataAndType(Uri.fromFile(new File(link).getAbsoluteFile()), "application/pdf"), -1);
				}
			}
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
		for (Screen s : stack)
			if (info.launchMode != ActivityInfo.LAUNCH_MULTIPLE && type.isInstance(s.controller.get()))
			{
				s.controller.newIntent(intent);
				return;
			}
		if (top != null)
		{
			if (!top.shown && !top.controller.get().isFinishing())
				shot(top);
			top.controller.pause();
		}
		Screen screen = new Screen();
		screen.requestCode = requestCode;
		screen.controller = Robolectric.buildActivity(type, intent).setup();
		if (top != null)
		{
			top.controller.stop();
			if (top.controller.get().isFinishing())
			{
				top.controller.destroy();
				stack.remove(top);
			}
		}
		stack.push(screen);
	}

	/** The top activity has finished: the one below comes back, with the result if it asked for one. */
	private void finish()
	{
		Screen done = stack.pop();
		done.controller.pause();
		Screen below = stack.peek();
		if (below != null)
		{
			below.controller.restart();
			if (done.requestCode >= 0)
				shadowOf(below.controller.get()).callOnActivityResult(done.requestCode,
						shadowOf(done.controller.get()).getResultCode(), shadowOf(done.controller.get()).getResultIntent());
			below.controller.resume();
		}
		done.controller.stop().destroy();
	}

	/** Runs the services that the app started (Robolectric only records them). */
	private void startServices() throws Exception
	{
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
		{
			String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
			Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
		}
	}

	private void tap(Screen screen) throws Exception
	{
		for (String name : TAPS)
		{
			View view = screen.controller.get().findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
			if (view != null && view.isShown() && screen.tapped.add(name))
			{
				shot(screen);
				System.out.println("  (the user taps " + name + ")");
				view.performClick();
			}
		}
	}

	/** Prints what the user sees on the screen and draws it to target/start/<n>-<Activity>.png. */
	private void shot(Screen screen) throws Exception
	{
		screen.shown = true;
		Activity activity = screen.controller.get();
		String name = ++shots + "-" + activity.getClass().getSimpleName();
		CharSequence title = activity.getTitle();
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
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
			{
				View dialogView = dialog.getWindow().getDecorView();
				System.out.println("  dialog:");
				texts(dialogView, "    ");
				canvas.save();
				canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
				dialogView.draw(canvas);
				canvas.restore();
			}
		try (OutputStream png = new FileOutputStream(new File(out, name + ".png")))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
	}

	/** The visible texts of a view tree: text views and buttons, and the descriptions of images. */
	private static void texts(View view, String indent)
	{
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		else if (!(view instanceof ViewGroup) && view.getContentDescription() != null)
			System.out.println(indent + view.getClass().getSimpleName() + " [" + view.getContentDescription() + "]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), indent);
	}
}
