/*
 * Shows the study tab: a banner web page on top and one card per subject below, built from a JSON
 * object holding a "data" array of subject names and a "dataTopic" object. onCreateView reads the
 * stored credentials, loads the banner, and redraws the cards from the cached response under
 * "listOfStudyItems". It then calls onRefresh to fetch fresh data. A successful fetch overwrites
 * that cache and redraws through updatelist, which also ends the refresh spinner. Errors, no
 * connection or no stored uid end the spinner directly, and onPause cancels the pending request by
 * its tag. Tapping a card opens ListOfTopics with the whole topic object and that subject's name.
 */
package com.ralroro.thepariksitcentral.StudyFragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.ralroro.thepariksitcentral.CheckConnectivity;
import com.ralroro.thepariksitcentral.HomeFragment.ListOfTopics;
import com.ralroro.thepariksitcentral.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class StudyFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Root of the inflated layout; loadUrl and updatelist look up their views in it, so it must be
     * set before either runs.
     */
    View view;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    /**
     * Read only in onCreateView, with "false" as the default, and sent as the uid and pass body
     * fields of each refresh; a later change to the stored values is not picked up until the view
     * is recreated.
     */
    String username,password;
    SwipeRefreshLayout swipeRefreshLayout;
    String TAG="StudyFragment";
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.b1_fragment_study,null);
        prefs=getActivity().getSharedPreferences("RalroroCentral",Context.MODE_PRIVATE);
        editor=prefs.edit();
        username=prefs.getString("uid","false");
        password=prefs.getString("pass","false");
        loadUrl();
        // The swipe layout must be found before the cached redraw and onRefresh below, because
        // both end by calling setRefreshing on it.
        swipeRefreshLayout=view.findViewById(R.id.swipeForStudy);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Redraws the last saved server response first, so the cards show even offline or before
        // the fetch returns.
        if(prefs.contains("listOfStudyItems"))
        {
            String temp=prefs.getString("listOfStudyItems","");

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(temp);
                updatelist(jsonObject);
            } catch (JSONException e) {
                // A cache that doesn't parse is only logged; the list stays empty until a fetch
                // succeeds.
                e.printStackTrace();
            }


        }
        // Called directly to start the first fetch; it turns the spinner on until the fetch ends,
        // or off at once when there is no connection or no stored user.
        onRefresh();
        return view;
    }

    /**
     * Loads the homepage banner, with the stored "registeredby" value (default "RALRORO") as the
     * "for" query parameter.
     */
    private void loadUrl(){
        String registeredby = prefs.getString("registeredby", "RALRORO");
        WebView webView=view.findViewById(R.id.mainWebView);
        webView.loadUrl("https://www.quizhub.example/exam/androidApp/homepage/index.php?for="+registeredby+"&askedby=study");
        // Scale 1 together with the wide viewport and overview mode starts the page zoomed out to
        // fit its full width in the view, and zoom is then turned off.
        webView.setInitialScale(1);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This form of the callback reports errors for any resource of the page, not only
                // the main document, so one failing sub-resource also swaps the banner for the
                // bundled default picture.
                super.onReceivedError(view, request, error);
                webView.loadUrl("file:///android_asset/defaultpic.png");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the subject request by its tag so its callback does not rebuild cards after the
        // fragment is paused; the spinner of that request stops with it.
        AndroidNetworking.forceCancel("SubjectPageLoad");
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        // The spinner goes on first, so every branch below has to turn it off: the response path
        // through updatelist, the error path, and both early exits.
        swipeRefreshLayout.setRefreshing(true);
        CheckConnectivity checkConnectivity=new CheckConnectivity(getActivity());
        if(checkConnectivity.checkConnectivity())
        {
            // Only the presence of the uid key is checked; the pass value is sent as read in
            // onCreateView, "false" if it was absent.
            if(prefs.contains("uid")) {
                // The networking library is initialised with the application context on every
                // refresh, before the request is built.
                AndroidNetworking.initialize(getActivity().getApplicationContext());
                // Posts uid and pass as form fields and expects a JSON object back; the tag lets
                // onPause cancel this request.
                AndroidNetworking.post("https://www.quizhub.example/exam/androidApp/study/11.returnSubjects.php")
                        .addBodyParameter("uid", username)
                        .addBodyParameter("pass", password)
                        .setPriority(Priority.MEDIUM)
                        .setTag("SubjectPageLoad")
                        .build()
                        .getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // The raw response is saved under listOfStudyItems before drawing,
                                // so the next onCreateView can redraw it from the cache; commit
                                // writes synchronously.
                                String dataResponse = response.toString();
                                editor.putString("listOfStudyItems",dataResponse);
                                editor.commit();
                                updatelist(response);

                            }


                            @Override
                            public void onError(ANError anError) {
                                swipeRefreshLayout.setRefreshing(false);
                                // The toast is shown only while the fragment is resumed, so an
                                // error arriving after it has left the screen stays silent.
                                if(isResumed()) {
                                    Toast.makeText(getActivity(), "Couldn't load the subjects. Swipe down to try again.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            } else {
                swipeRefreshLayout.setRefreshing(false);
            }
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Replaces the cards in subjectPopulatorHome with one card per name in "data". Both "data" and
     * "dataTopic" are read before removeAllViews, so a response missing either key throws
     * JSONException there and the old cards stay. JSONException and NullPointerException, such as
     * getContext returning null once the fragment is detached, are only logged.
     */
    private void updatelist(JSONObject response){
        try {
            Log.e("data",response.toString());
            JSONArray dataArray = response.getJSONArray("data");
            JSONObject dataTopic = response.getJSONObject("dataTopic");
            LinearLayout outerLay=view.findViewById(R.id.subjectPopulatorHome);
            outerLay.removeAllViews();
            for(int i=0;i<dataArray.length();i++)
            {
                final String subjName=dataArray.getString(i);

                Resources r = getContext().getResources();
                // Dimensions in dp converted to whole pixels: at density 1.5, 5 dp is 7.5 px,
                // truncated to 7, and 10 dp is 15 px.
                int border = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());


                LinearLayout cardv = new LinearLayout(getActivity());
                LinearLayout.LayoutParams cardvparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                cardvparams.setMargins(padding, padding, padding, padding);
                cardv.setLayoutParams(cardvparams);
                cardv.setBackgroundResource(R.drawable.card_subjects);
                cardv.setClipToPadding(false);
                cardv.setElevation(border);
                cardv.setPadding(padding, padding, padding, padding);
                // The subject name is also stored as the card's tag.
                cardv.setTag(dataArray.getString(i));

                // Final copies for the click lambda; finalSubjName and subjName hold the same
                // string, so the clickedBy and subject extras carry the same value.
                final JSONObject finalDataTopic = dataTopic;
                final String finalSubjName = dataArray.getString(i);
                // Opens ListOfTopics with the whole dataTopic object as a JSON string, the subject
                // name and the sender marker studyFragment.
                cardv.setOnClickListener(v -> {
                    Intent listOfTopic=new Intent(getActivity(), ListOfTopics.class);
                    listOfTopic.putExtra("dataTopic",finalDataTopic.toString());
                    listOfTopic.putExtra("clickedBy",finalSubjName);
                    listOfTopic.putExtra("subject",subjName);
                    listOfTopic.putExtra("sentby","studyFragment");
                    startActivity(listOfTopic);
                });


                ImageView subjectImage=new ImageView(getActivity());
                // A square of 5 × padding, that is 50 dp, with a left margin of 2 × border, 10 dp;
                // at density 1.5 that is 75 px and 14 px.
                LinearLayout.LayoutParams subjectImagecardvparams = new LinearLayout.LayoutParams(padding*5, padding*5);
                subjectImagecardvparams.setMargins(border*2, 0, 0, 0);
                subjectImage.setLayoutParams(subjectImagecardvparams);
                subjectImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                subjectImage.setImageResource(R.drawable.books);



                View divider=new View(getActivity());
                // Width is border / 5 in integer pixels: at density 1.5, 7 / 5 gives a 1 px line;
                // at density 3, 15 / 5 gives 3 px.
                LinearLayout.LayoutParams dividercardvparams = new LinearLayout.LayoutParams(border/5, MATCH_PARENT);
                dividercardvparams.setMargins(border*3, 0, 0, 0);
                divider.setLayoutParams(dividercardvparams);
                divider.setBackgroundColor(getActivity().getResources().getColor(R.color.darkGrey));



                TextView subjectName=new TextView(getActivity());
                LinearLayout.LayoutParams subjectNamecardvparams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                subjectNamecardvparams.gravity= Gravity.CENTER;
                subjectName.setLayoutParams(subjectNamecardvparams);
                subjectName.setGravity(Gravity.CENTER_HORIZONTAL);
                subjectName.setTextSize(TypedValue.COMPLEX_UNIT_DIP,22);


                // Exact, case-sensitive matches pick a subject icon; MATH and MATHEMATICS share
                // one, and any other name, such as "Physics", gets the generic books image.
                if(dataArray.getString(i).equals("PHYSICS")){
                    subjectImage.setImageResource(R.drawable.physics);
                }
                else if(dataArray.getString(i).equals("CHEMISTRY")){
                    subjectImage.setImageResource(R.drawable.chem);
                }
                else if(dataArray.getString(i).equals("BIOLOGY")){
                    subjectImage.setImageResource(R.drawable.bio);
                }
                else if(dataArray.getString(i).equals("MATH") || dataArray.getString(i).equals("MATHEMATICS")){
                    subjectImage.setImageResource(R.drawable.math);
                }
                else
                {
                    subjectImage.setImageResource(R.drawable.books);
                }
                subjectName.setText(dataArray.getString(i));

                // Added in the order icon, divider, name; the card is a LinearLayout with its
                // default horizontal orientation, so they sit left to right.
                cardv.addView(subjectImage);
                cardv.addView(divider);
                cardv.addView(subjectName);

                outerLay.addView(cardv);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            Log.e(TAG+ "Error:",e.toString());
        }
        // Runs whether the cards were built or a JSON or null error was caught, so the spinner
        // started in onRefresh stops here in those cases.
        swipeRefreshLayout.setRefreshing(false);
    }
}
