/*
 * Shows the site page in a full-screen WebView under a toolbar whose back arrow closes the
 * activity. JavaScript and built-in zoom are enabled, and the page is requested with query
 * parameters that name the app as the source and carry the stored uid, or "false" when none is
 * stored.
 */
package com.ralroro.thepariksitcentral.AdditionalStuffs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ralroro.thepariksitcentral.R;
import com.ralroro.thepariksitcentral.Utils;

public class OfficialWebsite extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.z_2_official_website);
        Toolbar toolbar = findViewById(R.id.toolbar1);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        getSupportActionBar().setTitle("WEBSITE");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        WebView webViewOfficialPage = findViewById(R.id.webViewOfficialPage);
        webViewOfficialPage.getSettings().setJavaScriptEnabled(true);
        webViewOfficialPage.getSettings().setBuiltInZoomControls(true);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to a browser app.
        webViewOfficialPage.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
            }
        });

        // A WebChromeClient is needed for JavaScript alert() calls to show a dialog; this override
        // keeps the default handling.
        webViewOfficialPage.setWebChromeClient(new WebChromeClient() {
            public boolean onJsAlert(WebView view, String url, String message, final JsResult jsResult) {
                return super.onJsAlert(view, url, message, jsResult);
            }
        });
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
        String login = prefs.getString("uid", "false");
        // For a stored uid of 42 the request is pageUrl() followed by
        // "?source=ralroroAndroidApp&uid=42".
        webViewOfficialPage.loadUrl(pageUrl()+"?source=ralroroAndroidApp"+"&uid="+login);

    }

    String pageUrl() {
        return Utils.officialWebsite;
    }
}
