/*
 * Checks the options-menu help pages, rating and contact intents, the premium features list
 * without a licence, and the local usage and error logs. Help items must start BrowserPage on a
 * bundled asset page, and help opened from a screen must move to that screen's anchor once the
 * page has finished. The log test fills the usage log until it rotates and checks which entries
 * survive in which file, then throws an uncaught exception on a thread to check the error log. The
 * small helpers pick menu items, open BrowserPage and read assets and files as UTF-8.
 */
package co.uk.synedex.android.phonetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Help pages, rating and contact from the options menus (J43-J45), the premium features list
 * (J33) and the local error and usage logs (J46).
 */
@RunWith(RobolectricTestRunner.class)
public class HelpAndLogsTest
{
	/** Picks an item of the activity's options menu, as the menu does. */
	private static Intent pick(Activity activity, int item)
	{
		// The shadow's options menu is the one the activity built; performIdentifierAction returns
		// true only if an item with this id handled it.
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertTrue(menu.performIdentifierAction(item, 0));
		// The intent the item started, or null if it started nothing.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Opens BrowserPage with the intent given and returns its web view after the page has loaded. */
	private static ShadowWebView browse(Intent intent, String page) throws Exception
	{
		assertEquals(BrowserPage.class.getName(), intent.getComponent().getClassName());
		WebView webView = Robolectric.buildActivity(BrowserPage.class, intent).setup().get().findViewById(R.id.webview);
		ShadowWebView shadow = shadowOf(webView);
		// The page must load its asset file, without an anchor, before it has finished.
		assertEquals("file:///android_asset/" + page, shadow.getLastLoadedUrl());
		// The page-finished step is run by hand, so whatever the client does after loading takes
		// effect before the caller checks.
		shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
		return shadow;
	}

	private static String asset(Activity activity, String name) throws Exception
	{
		// The stream is closed by try-with-resources even if reading fails.
		try (InputStream in = activity.getAssets().open(name))
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void mainMenuOpensHelpPagesRatingAndContact() throws Exception
	{
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Items and pages are parallel arrays: item i must open page i.
		int[] items = { R.id.GettingStartedMenuItem, R.id.FAQ_MenuItem, R.id.PrivacyMenuItem };
		String[] pages = { "gettingStarted.html", "commonTasksAndQuestions.html", "privacyPolicy.html" };
		for (int i = 0; i < items.length; i++)
		{
			browse(pick(main, items[i]), pages[i]);
			// Each page must exist as an asset with a heading.
			assertTrue(asset(main, pages[i]).contains("<h1>"));
		}

		Intent rate = pick(main, R.id.RateMenuItem);
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// The rate item views the store page for this package.
		assertEquals("market://details?id=co.uk.synedex.android.phonetrack", rate.getDataString());

		Intent chooser = pick(main, R.id.ContactUsMenuItem);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual email intent as its EXTRA_INTENT.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("contact@app-vendor.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("SyneDex Contact Message", email.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void helpFromAScreenScrollsToItsAnchor() throws Exception
	{
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.PlacesButton).performClick();
		Places places = Robolectric.buildActivity(Places.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ShadowWebView page = browse(pick(places, R.id.GettingStartedMenuItem), "gettingStarted.html");
		// Opened from Places, the finished page is reloaded at the places anchor, which the asset
		// must define.
		assertEquals("file:///android_asset/gettingStarted.html#places", page.getLastLoadedUrl());
		assertTrue(asset(places, "gettingStarted.html").contains("id=\"places\""));
	}

	@Test
	public void premiumFeaturesShowCrossesWithoutALicenceAndOfferTheUpgrade()
	{
		PreferencesPage settings = SettingsTest.openSettings().get();
		SettingsTest.clickRow(settings, PremiumFeaturesPreference.class);
		PremiumFeatures page = Robolectric.buildActivity(PremiumFeatures.class,
				SettingsTest.next(settings, PremiumFeatures.class)).setup().get();
		// Two features are listed, and without a licence each shows the cross with the tick
		// hidden.
		assertEquals(2, page._adapter.getCount());
		String[] names = { "Manual Entry/Edit", "Website Sync." };
		for (int i = 0; i < 2; i++)
		{
			View row = page._adapter.getView(i, null, page._listView);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.DescriptionText)).getText().toString());
			assertEquals(View.VISIBLE, row.findViewById(R.id.CrossImage).getVisibility());
			assertEquals(View.GONE, row.findViewById(R.id.TickImage).getVisibility());
		}

		// Tapping rows expands them, in any order, and a second tap collapses.
		page._adapter.getView(0, null, page._listView).performClick();
		page._adapter.getView(1, null, page._listView).performClick();
		TextView summary = page._adapter.getView(0, null, page._listView).findViewById(R.id.SummaryText);
		assertTrue(summary.getText().toString().startsWith("Adds the facility to enter legs and stops manually"));
		summary = page._adapter.getView(1, null, page._listView).findViewById(R.id.SummaryText);
		assertTrue(summary.getText().toString().startsWith("Synchronises changes to places and tags"));
		page._adapter.getView(1, null, page._listView).performClick();
		// A second tap collapses row 1, so its view no longer has a summary at all.
		assertEquals(null, page._adapter.getView(1, null, page._listView).findViewById(R.id.SummaryText));

		page.findViewById(R.id.UpgradeOrRefreshButton).performClick();
		Intent upgrade = SettingsTest.next(page, UpgradePage.class);
		// The upgrade page is opened with the "Subscribed" action.
		assertEquals("Subscribed", upgrade.getAction());
	}

	@Test
	public void logsRotateInTheFilesDirectory() throws Exception
	{
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		File dir = new File(main.getFilesDir(), "log");
		// listFiles returns null when the directory does not exist yet, which the loop condition
		// allows for.
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			files[i].delete();
		// With logUsername on, each new log file starts with a header that includes the username.
		new PreferencesAccessor(main).getEditor().putBoolean("logUsername", true).putString("username", "ann").commit();

		char[] filler = new char[1000];
		java.util.Arrays.fill(filler, '.');
		// 140 entries of over 1000 characters each force the usage log through several rotations.
		for (int i = 0; i < 140; i++)
			Logger.log("#" + i + " " + new String(filler), Logger.USAGE);
		for (int n = 1; n <= Logger.MAX_N_LOG_FILES; n++)
			assertTrue(new File(dir, "usage_" + n + ".log").length() < Logger.MAX_SIZE_OF_LOG_FILE);
		String oldest = read(new File(dir, "usage_1.log"));
		assertTrue(oldest.contains("Package version: 3.28\n"));
		assertTrue(oldest.contains("Username: ann\n"));
		// usage_1 is the oldest file still kept: it starts with the header, but entry #0 has
		// already been rotated out.
		assertFalse(oldest.contains("#0 "));
		// The latest entry, #139, is in usage_4.
		assertTrue(read(new File(dir, "usage_4.log")).contains("#139 "));

		Thread thread = new Thread()
		{
			public void run()
			{
				// Installs the logger as the handler for this thread's uncaught exceptions before
				// throwing.
				UncaughtExceptionLogger.use();
				throw new IllegalStateException("outer", new IllegalArgumentException("inner"));
			}
		};
		thread.start();
		// join waits until the thread has died, so the handler has finished writing the error log.
		thread.join();
		String errors = read(new File(dir, "error_1.log"));
		assertTrue(errors.contains("Uncaught Exception\nStack trace:\njava.lang.IllegalStateException: outer"));
		// The cause is logged after the main stack trace under its own heading.
		assertTrue(errors.contains("Cause:\njava.lang.IllegalArgumentException: inner"));
	}

	private static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
