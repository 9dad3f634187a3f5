/*
 * Starts the app the way its launcher does. It builds InitActivity, waits for the activity it
 * starts and builds that from the same intent. When that screen shows a list with rows, it prints
 * the visible texts and saves a PNG of the window. NATIVE graphics mode makes the draw produce
 * real pixels.
 */
package com.ellavel.yl;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.ellavel.yl.ui.InitActivity;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import stubs.PushServer;

/** The start command's launcher (not part of the test run): starts the app as its host does and shows part 1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		TestSupport.cms();
		// The app's push service connects to this port, as in PushTest.
		PushServer push = PushServer.start(21114);
		Activity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		Intent[] next = new Intent[1];
		// The lambda stores the intent in an array because captured locals must be effectively
		// final; polling ends at the first started activity.
		TestSupport.waitFor(() -> (next[0] = shadowOf(init).getNextStartedActivity()) != null);
		assertNotNull("the launcher did not move on", next[0]);
		Activity main = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName())
				.asSubclass(Activity.class), next[0]).setup().get();
		View decor = main.getWindow().getDecorView();
		TestSupport.waitFor(() -> TestSupport.filledList(decor) != null);
		System.out.println("== " + main.getClass().getSimpleName());
		print(decor);
		Bitmap bm = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bm));
		// The path is relative to the working directory, so "target" must already exist there.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/screen.png");
		push.stop();
	}

	/**
	 * Prints, depth-first in child order, every shown TextView with non-empty text.
	 */
	private static void print(View v) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
		}
	}
}
