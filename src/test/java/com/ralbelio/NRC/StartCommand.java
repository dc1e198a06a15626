package com.ralbelio.NRC;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.Ed824Reader;
import standin.StandInServer;
import standin.swipe.SwipeReader;

/**
 * The start command (not a test: surefire's default includes skip it). It runs StartUp in
 * Robolectric as the phone does, with the stand-in servers, follows the screens it opens and
 * prints the one that ends on top, its texts, the dialog showing and the toasts.
 *
 *     mvn -q test -Dtest=StartCommand [-Dlink='nrc://...'] [-Dscreen=480x800]
 */
@RunWith(RobolectricTestRunner.class)
public class StartCommand {

	private final PrintStream out = System.out;
	private final PrintStream err = System.err;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

	@Test
	public void start() throws Exception {
		String[] screen = System.getProperty("screen", "480x800").split("x");
		RuntimeEnvironment.setQualifiers("w" + screen[0] + "dp-h" + screen[1] + "dp-mdpi");
		// the app's own logging and stack traces stay out of the report
		PrintStream sink = new PrintStream(OutputStream.nullOutputStream());
		System.setOut(sink);
		System.setErr(sink);
		StandInServer.start();
		// the stand-in readers are in the headset jack
		SwipeReader.plug();
		Ed824Reader.plug();

		String link = System.getProperty("link", "");
		Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setPackage(app.getPackageName());
		open(intent);
		// until the screens stay put for a while and no loading dialog is waiting on the network
		long end = System.currentTimeMillis() + 60000;
		for (int quiet = 0; System.currentTimeMillis() < end && (quiet < 3 || loading());) {
			quiet = follow() ? 0 : quiet + 1;
		}
		System.setOut(out);
		System.setErr(err);
		print(stack.get(stack.size() - 1).get());
	}

	private static boolean loading() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof ProgressDialog && dialog.isShowing();
	}

	/** Lets the main looper and the network run for a while. */
	private void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(30);
		}
	}

	/** Starts the activity the intent resolves to on top of the stack, as the system would. */
	private boolean open(Intent intent) {
		ResolveInfo found = app.getPackageManager().resolveActivity(intent, 0);
		if (found == null || !app.getPackageName().equals(found.activityInfo.packageName)) {
			out.println("opened outside the app: " + intent.getAction() + " " + intent.getData());
			return false;
		}
		if (!stack.isEmpty()) {
			Activity below = stack.get(stack.size() - 1).pause().stop().get();
			// a screen kept out of the history (android:noHistory) finishes once another starts over it
			if ((activityInfo(below).flags & ActivityInfo.FLAG_NO_HISTORY) != 0) {
				below.finish();
			}
		}
		try {
			Class<? extends Activity> screen = Class.forName(found.activityInfo.name).asSubclass(Activity.class);
			stack.add(Robolectric.buildActivity(screen, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		return true;
	}

	private ActivityInfo activityInfo(Activity screen) {
		try {
			return app.getPackageManager().getActivityInfo(screen.getComponentName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Opens the screens started meanwhile and drops the finished ones; false when nothing moved. */
	private boolean follow() throws InterruptedException {
		settle();
		boolean moved = false;
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;) {
			moved |= open(next);
		}
		for (int i = stack.size() - 1; i >= 0 && stack.size() > 1; i--) {
			if (stack.get(i).get().isFinishing()) {
				ActivityController<? extends Activity> gone = stack.remove(i);
				if (i == stack.size()) {
					gone.pause().stop();
					stack.get(i - 1).restart().resume();
				}
				gone.destroy();
				moved = true;
			}
		}
		return moved;
	}

	private void print(Activity top) {
		out.println("screen: " + top.getClass().getSimpleName() + (top.isFinishing() ? " (finishing)" : ""));
		texts(top.getWindow().getDecorView(), "  ");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.println("dialog:");
			if (dialog instanceof AlertDialog) {
				ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
				out.println("  title: " + alert.getTitle());
				out.println("  message: " + alert.getMessage());
				if (((AlertDialog) dialog).getListView() != null && alert.getItems() != null) {
					for (CharSequence item : alert.getItems()) {
						out.println("  item: " + item);
					}
				}
				for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
					Button button = ((AlertDialog) dialog).getButton(which);
					if (button != null && button.getVisibility() == View.VISIBLE) {
						out.println("  button: " + button.getText());
					}
				}
			}
		}
		for (Toast toast : shadowOf(app).getShownToasts()) {
			out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
		}
	}

	private void texts(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? app.getResources().getResourceEntryName(view.getId()) + ": " : "";
		if (view instanceof TextView) {
			TextView t = (TextView) view;
			CharSequence text = t.getText().length() > 0 ? t.getText() : t.getHint();
			if ((text != null && text.length() > 0) || !id.isEmpty()) {
				out.println(indent + id + (text == null ? "" : text));
			}
		} else if (view instanceof Spinner) {
			out.println(indent + id + ((Spinner) view).getSelectedItem());
		} else if (view instanceof WebView) {
			out.println(indent + id + shadowOf((WebView) view).getLastLoadedUrl());
		} else if (view instanceof ImageView && !id.isEmpty() && ((ImageView) view).getDrawable() != null) {
			int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			out.println(indent + id + (res > 0 ? app.getResources().getResourceEntryName(res) : "(image)"));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
