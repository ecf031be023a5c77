/*
 * Starts Main through Robolectric's full activity lifecycle, then checks what a first start leaves
 * behind: two database columns, default preferences and a registration prompt that is scheduled
 * but not yet showing. It then sizes the window to an exact 480x800, prints every visible text
 * found by a recursive walk of the view tree, and draws the same tree into a PNG.
 */
package co.uk.synedex.android.phonetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does (the Application PhoneTrack, then the launcher activity Main), prints
 * the texts Main's screen shows and writes a screenshot to target/main-screen.png. It is the README's
 * start command and the test of a fresh install's start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
	@Test
	public void freshInstallReachesMainScreen() throws Exception
	{
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		DatabaseAccessor db = new DatabaseAccessor(main);
		assertTrue(db.columnExists("ObjectType", "id"));
		assertTrue(db.columnExists("PositionLog", "source"));
		db.close();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		assertEquals("mile", prefs.getString("distanceUnits", null));
		assertTrue(prefs.getBoolean("promptForRegistration", false));
		// The stored timestamp is in seconds, so the current time in milliseconds is divided by
		// 1000; a value later than now means the prompt is due in the future rather than at this
		// start.
		assertTrue(prefs.getLong("registrationPromptTimestamp", 0) > System.currentTimeMillis() / 1000L);
		assertFalse(main._registrationPromptActive);

		View root = main.getWindow().getDecorView();
		// An exact 480x800 measure and layout fixes the size the texts are read at and matches the
		// bitmap below, so the drawing fills the whole image.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		System.out.println("Main screen shows:" + texts);
		assertNotNull(main.findViewById(R.id.StartRecordingButton));

		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// Real pixels come out only because the class runs in native graphics mode.
		root.draw(new Canvas(bitmap));
		// The path is relative to the test run's working directory; if target does not exist,
		// FileOutputStream throws FileNotFoundException and the test fails.
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static void collectTexts(View view, StringBuilder texts)
	{
		// A hidden or gone view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.append("\n  ").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}
}
