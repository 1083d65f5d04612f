/*
 * Checks the screens reached from the main menu's "more" entry and from the help buttons, each of
 * which starts MoreDetail. The page helper builds MoreDetail from the intent that was started and
 * asserts its class and title. It then reads the web view's last loaded URL, strips the asset
 * prefix and opens that asset, so a missing file fails the test. Where scripting is enabled it
 * fires onPageFinished and returns the URL loaded after that call instead, which is how the EULA's
 * script value is checked.
 */
package com.galsario.remote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.galsario.remote.preference.MoreDetail;
import com.galsario.remote.preference.RemoteMore;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MoreTest extends RemoteTestCase {
	/** Builds MoreDetail from the intent a screen sent; returns what its page view loaded last, an asset checked to exist (with script: what the loaded page is given). */
	private String page(Activity from, int viewId, String title) throws Exception {
		Intent i = nextStarted(from);
		assertEquals(MoreDetail.class.getName(), i.getComponent().getClassName());
		MoreDetail d = Robolectric.buildActivity(MoreDetail.class, i).setup().get();
		assertEquals(title, d.getTitle().toString());
		WebView web = d.findViewById(viewId);
		// The shadow records the full file URL; removing the prefix leaves a path relative to the
		// assets folder, e.g. "help.html", which AssetManager.open accepts.
		String url = shadowOf(web).getLastLoadedUrl().replace("file:///android_asset/", "");
		// Opening and closing at once is enough: open throws if the asset does not exist.
		app.getAssets().open(url).close();
		if (web.getSettings().getJavaScriptEnabled()) {
			// the host finishes loading the page; what the page's script is then given
			shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
			return shadowOf(web).getLastLoadedUrl();
		}
		return url;
	}

	@Test
	public void eulaAcknowledgementsAboutAndHelp() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_more);
		RemoteMore more = Robolectric.buildActivity(RemoteMore.class, nextStarted(main)).setup().get();
		ListView rows = more.getListView();
		// The indices clicked below depend on this row order: 0 leads to the EULA, 1 to the
		// acknowledgements, 2 to the version screen.
		assertEquals(3, rows.getAdapter().getCount());

		shadowOf(rows).performItemClick(0);
		assertEquals("javascript:colorflag=true;", page(more, R.id.eula, app.getString(R.string.eula)));
		shadowOf(rows).performItemClick(1);
		assertEquals("Acknowledgements.htm", page(more, R.id.acknowledgement, app.getString(R.string.acknowledge)));
		shadowOf(rows).performItemClick(2);
		// This row is not passed through page; its screen is checked by its version text instead.
		MoreDetail about = Robolectric.buildActivity(MoreDetail.class, nextStarted(more)).setup().get();
		assertEquals("Version 1.1F (build 11)", ((TextView) about.findViewById(R.id.version_info)).getText().toString());

		main.findViewById(R.id.help_layout_area).performClick();
		assertEquals("help.html", page(main, R.id.help, app.getString(R.string.help)));
		main.findViewById(R.id.b_add).performClick();
		// The add button starts the editor for a result, so its intent is taken from
		// getNextStartedActivityForResult rather than nextStarted.
		EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		editor.findViewById(R.id.helpbtn).performClick();
		assertEquals("help.html", page(editor, R.id.help, app.getString(R.string.help)));
	}
}
