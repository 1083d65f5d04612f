/*
 * Shows one information page picked by a key string: help, eula, acknowledge or about. The key
 * comes from the intent's data string or, when that is empty, from the "data" extra that
 * RemoteMore sends. The help, EULA and acknowledgement keys load bundled HTML assets into a
 * WebView, and about fills in a version line from the package info. Any other key sets no content
 * view.
 */
package com.galsario.remote.preference;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galsario.remote.R;
import com.galsario.remote.utils.Common;

public class MoreDetail extends Activity {
    public static final String TAG = "IRISView";

    /**
     * Static, so it is shared by all instances and refilled on each onCreate; if the lookup fails
     * it keeps its earlier value, which is null on the first launch.
     */
    private static PackageInfo packageInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String data = getIntent().getDataString();
        
        if (TextUtils.isEmpty(data)) {
        	try {
        		// Any exception here, such as an intent with no extras, is swallowed, and data
        		// stays empty.
        		data = getIntent().getExtras().getString("data");
        	} catch (Exception e) {
        	}
        }

        try {
            packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "MoreDetailActivity::onCreate " + e.getMessage());
        }

        if ("help".equals(data)) {
            setContentView(R.layout.help);
            setTitle(R.string.help);

            WebView myWebView = (WebView) findViewById(R.id.help);
            myWebView.getSettings().setDefaultFontSize(12);

            // The help page comes in two variants, chosen by whether internet discovery is
            // enabled.
            if (Common.isEnableInternetDiscovery()) {
                myWebView.loadUrl("file:///android_asset/help.html");
            } else {
                myWebView.loadUrl("file:///android_asset/help_no_xf.html");
            }
        } else if ("eula".equals(data)) {
            setContentView(R.layout.eula);
            setTitle(R.string.eula);

            WebView myWebView = (WebView) findViewById(R.id.eula);
            myWebView.getSettings().setDefaultFontSize(12);
            myWebView.loadUrl("file:///android_asset/V11_EULA_110503.html");

            // JavaScript is enabled only after the EULA page is requested; once the page has
            // loaded, the javascript: URL sets colorflag in it.
            myWebView.getSettings().setJavaScriptEnabled(true);
            myWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    view.loadUrl("javascript:colorflag=true;");
                }
            });
        } else if ("acknowledge".equals(data)) {
            setContentView(R.layout.acknowledgement);
            setTitle(R.string.acknowledge);

            WebView myWebView = (WebView) findViewById(R.id.acknowledgement);
            myWebView.getSettings().setDefaultFontSize(12);
            myWebView.loadUrl("file:///android_asset/Acknowledgements.htm");
        } else if ("about".equals(data)) {
        
            Resources res = getResources();
            // Free mode adds "F" to the version name; for example, name 1.2 and code 5 are passed
            // to version_info as "1.2F" and 5.
            String ver = Common.isFreeMode() ? "F" : "";
            setContentView(R.layout.about);
            setTitle(R.string.about);

            String versionInfo = String.format(res.getString(R.string.version_info), packageInfo.versionName + ver, packageInfo.versionCode);
            
            TextView versionInfoTextView = (TextView)findViewById(R.id.version_info);
            versionInfoTextView.setText(versionInfo);
        }

        
    }
}
