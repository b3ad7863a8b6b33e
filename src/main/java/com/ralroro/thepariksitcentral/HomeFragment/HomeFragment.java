/*
 * Builds the home tab from two independent parts. A WebView loads the banner page for the user's
 * registeredby value. A subject list is fetched by POST with the stored uid and pass. The reply
 * holds the subject names and a dataTopic object covering every subject's chapters. On a tap the
 * whole object travels to ListOfTopics, which picks the tapped subject out of it. The request is
 * cancelled by tag in onPause, and a late reply is dropped once the fragment is detached.
 */
package com.ralroro.thepariksitcentral.HomeFragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.ralroro.thepariksitcentral.CheckConnectivity;
import com.ralroro.thepariksitcentral.HeightOfListViewSetter;
import com.ralroro.thepariksitcentral.R;
import com.ralroro.thepariksitcentral.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The default tab: the homepage banner and the study-material subjects fetched from the server; a
 * subject opens its topics in ListOfTopics.
 */
public class HomeFragment extends Fragment {
    View view;
    SharedPreferences prefs;
    String username, password;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.a1_fragment_home, container, false);
        // prefs must be set before loadUrl and loadSubjects run, as both read from it.
        prefs = getActivity().getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to the text "false"; loadSubjects skips the request entirely when no uid is
        // stored.
        username = prefs.getString("uid", "false");
        password = prefs.getString("pass", "false");
        loadUrl();
        loadSubjects();
        return view;
    }

    private void loadUrl() {
        String registeredby = prefs.getString("registeredby", "RALRORO");
        final WebView webView = view.findViewById(R.id.homeWebView);
        // Scale 1 with a wide viewport and overview mode makes the page fit the view's width; zoom
        // is turned off.
        webView.setInitialScale(1);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setJavaScriptEnabled(true);
        // On a reported load error the bundled defaultpic.png asset replaces the page, so the
        // banner area shows an image instead of an error page.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                webView.loadUrl("file:///android_asset/defaultpic.png");
            }
        });
        // The page is chosen by query: for=<registeredby>&askedby=home.
        webView.loadUrl(Utils.webViewUrl + "?for=" + registeredby + "&askedby=home");
    }

    private void loadSubjects() {
        // Without a connection or a stored uid nothing is requested and the list stays empty.
        if (new CheckConnectivity(getActivity()).checkConnectivity() && prefs.contains("uid")) {
            AndroidNetworking.initialize(getActivity().getApplicationContext());
            AndroidNetworking.post(Utils.smSubjects)
                    .addBodyParameter("uid", username)
                    .addBodyParameter("pass", password)
                    .setPriority(Priority.MEDIUM)
                    .setTag("HomeSubjectLoad")
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            updateList(response);
                        }

                        @Override
                        public void onError(ANError anError) {
                        }
                    });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling by the same tag set on the request stops a reply from arriving after the user
        // has left the tab.
        AndroidNetworking.forceCancel("HomeSubjectLoad");
    }

    /**
     * Lists the names in "data"; a tap passes the whole "dataTopic" object and the subject name to
     * ListOfTopics.
     */
    private void updateList(JSONObject response) {
        // The reply is asynchronous; once the fragment is detached getActivity would be null, so
        // the update is skipped.
        if (!isAdded()) {
            return;
        }
        try {
            // Expects e.g. {"data":["Physics"],"dataTopic":{"Physics":{"Ch1":["T1"]}}}; a missing
            // key throws and leaves the list unset.
            JSONArray dataArray = response.getJSONArray("data");
            final JSONObject dataTopic = response.getJSONObject("dataTopic");
            final ArrayList<String> subjects = new ArrayList<>();
            for (int i = 0; i < dataArray.length(); i++) {
                subjects.add(dataArray.getString(i));
            }
            ListView listView = view.findViewById(R.id.homeSubjectList);
            listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, subjects));
            // The list sits in a scrolling layout, so it is stretched to its rows' full height
            // after the adapter is set.
            HeightOfListViewSetter.setDynamicHeight(listView);
            listView.setOnItemClickListener((parent, v, position, id) -> {
                String subjName = subjects.get(position);
                Intent listOfTopic = new Intent(getActivity(), ListOfTopics.class);
                listOfTopic.putExtra("dataTopic", dataTopic.toString());
                // clickedBy selects the subject inside dataTopic and subject titles the next
                // screen; both carry the tapped name here, and sentby homeFragment makes
                // ListOfTopics open DisplayContent.
                listOfTopic.putExtra("clickedBy", subjName);
                listOfTopic.putExtra("subject", subjName);
                listOfTopic.putExtra("sentby", "homeFragment");
                startActivity(listOfTopic);
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
