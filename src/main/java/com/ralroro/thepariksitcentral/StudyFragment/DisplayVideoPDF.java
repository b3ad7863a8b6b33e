/*
 * Shows one study item, either a PDF page in a WebView or a video in a YouTube player, chosen by
 * the "type" in the JSON passed as the "alldata" extra, and tracks how it is used. Three per-item
 * totals live in the default SharedPreferences under keys ending in the item id: "watchFreq"
 * counts views, "watchActual" holds active milliseconds and "watchOverall" holds milliseconds on
 * screen. onCreate seeds each total from the server's "watch" values only when no local value
 * exists. Player and page callbacks then add to the totals, and every onPause folds in the open
 * spans and posts all three totals through sendToServer. playPauseStart links these steps: a
 * PLAYING event, or onResume for a PDF, opens a span, and playPauseStopped closes it.
 */
package com.ralroro.thepariksitcentral.StudyFragment;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;
import static android.content.res.Configuration.ORIENTATION_PORTRAIT;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.ralroro.thepariksitcentral.AnalysisFragment.AnalysisFragment;
import com.ralroro.thepariksitcentral.R;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.ui.PlayerUiController;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayVideoPDF extends AppCompatActivity {
    /**
     * Hidden in landscape and shown again in portrait by onConfigurationChanged.
     */
    Toolbar toolbar1;
    String subject;
    String chapter;
    String topic;
    String type;
    /**
     * Holds "Landscape" or "Potrait", written only by onConfigurationChanged and read by
     * onBackPressed; it starts as "Potrait" whatever the real orientation is at launch.
     */
    String orientation = "Potrait";
    YouTubePlayerView youTubePlayerView;
    String link;
    /**
     * itemId ends every preference key, so each item keeps its own totals; title and author also
     * form part of the downloaded file's name.
     */
    String author,title,itemId;
    JSONObject watch;
    /**
     * Server values are used only to seed missing preference entries and for the log line.
     */
    long watchActualServer,watchOverallServer;
    int watchFreqServer;
    /**
     * A single field shared by the forward and backward listeners, so the second tap within the
     * window can be on either button.
     */
    long lastPressTime;
    /**
     * Belongs to this activity instance, so a newly created instance counts the PDF again.
     */
    boolean pdfCounted;

    /**
     * playPauseStart is 0 when no span is open; playPauseStopped relies on that and adds nothing
     * in that case.
     */
    long startTime,playPauseStart, playPauseStop,endTime;
    /**
     * preferences holds the per-item totals and "currentSpan"; preferences2 is read only for
     * "uid".
     */
    SharedPreferences preferences,preferences2;
    SharedPreferences.Editor editor;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b2_fragment_study_display_content_view_pdf_video);
        // Must run before sendToServer posts anything.
        AndroidNetworking.initialize(getApplicationContext());
        // Also set again by onResume, which runs after onCreate, so the onResume value is the one
        // that counts.
        startTime=System.currentTimeMillis();
        playPauseStart=0;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences2 = getSharedPreferences("RalroroCentral", Context.MODE_PRIVATE);
        editor=preferences.edit();
        toolbar1 = findViewById(R.id.toolbar1);
        setSupportActionBar(toolbar1);
        toolbar1.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar1.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        Bundle bundle=getIntent().getExtras();
        subject=bundle.getString("subject");
        chapter=bundle.getString("chapter");
        topic=bundle.getString("topic");
        getSupportActionBar().setTitle(chapter);
        getSupportActionBar().setSubtitle(topic);
        // The item description as a JSON string; every field below is read from it.
        String alldata=bundle.getString("alldata");

        LinearLayout videoview=findViewById(R.id.videoview);
        RelativeLayout pdfView=findViewById(R.id.pdfview);
        try {
            // Any required key that is missing throws JSONException, which skips the rest of this
            // block, so neither view is shown nor set up.
            JSONObject jsonObject=new JSONObject(alldata);
            type=jsonObject.getString("type");
            author=jsonObject.getString("author");
            title=jsonObject.getString("title");
            itemId=jsonObject.getString("id");
            // "watch" arrives as a string that holds JSON, so it is parsed a second time.
            watch= new JSONObject(jsonObject.getString("watch"));
            if(watch.has("watchActual")){
                watchActualServer=Long.parseLong(watch.getString("watchActual"));
                // Seeds only when the key is absent, so a local total wins. With a server value of
                // 5000 and a local value of 8000, 8000 is kept.
                if(!preferences.contains("watchActual"+itemId)){
                    editor.putLong("watchActual"+itemId,watchActualServer);
                    editor.commit();
                }
            }else{
                watchActualServer=0;
            }
            if(watch.has("watchOverall")){
                watchOverallServer=Long.parseLong(watch.getString("watchOverall"));
                if(!preferences.contains("watchOverall"+itemId)){
                    editor.putLong("watchOverall"+itemId,watchOverallServer);
                    editor.commit();
                }
            }else{
                watchOverallServer=0;
            }
            if(watch.has("watchFreq")){
                watchFreqServer=Integer.valueOf(watch.getString("watchFreq"));
                if(!preferences.contains("watchFreq"+itemId)){
                    editor.putInt("watchFreq"+itemId,watchFreqServer);
                    editor.commit();
                }
            }else{
                watchFreqServer=0;
            }
            Log.e("TAG", "DATAFROMSERVER:"+watchFreqServer+":"+watchOverallServer+":"+watchActualServer  );

//BEING USED ONLY FOR PDF
            String allowDownload=jsonObject.getString("allowDownload");


            // allowDownload is read before the type check, so a video item without that key also
            // ends in the catch block.
            if("pdf".equals(type)){
                videoview.setVisibility(View.GONE);
                pdfView.setVisibility(View.VISIBLE);
                 link=jsonObject.getString("link");
                WebView pdfviewer = findViewById(R.id.pdfviewer);
                Button whitebk=findViewById(R.id.whitebk);
                ImageView download=findViewById(R.id.pdfDownload);
                // Only the exact string "yes" shows the download icon.
                if(allowDownload.equals("yes")){
                    download.setVisibility(View.VISIBLE);
                }else{
                    download.setVisibility(View.INVISIBLE);
                }
                // The text label takes the icon's visibility so both appear or hide together.
                findViewById(R.id.pdfDownloadWord).setVisibility(download.getVisibility());
                // JavaScript is enabled so the script in onPageFinished can run in the page.
                pdfviewer.getSettings().setJavaScriptEnabled(true);
                pdfviewer.getSettings().setBuiltInZoomControls(true);

                pdfviewer.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        // whitebk covers the page while it loads and is hidden again once loading
                        // finishes.
                        whitebk.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // Hides the first element with this class name in the loaded page. If no
                        // element has that name, the script fails inside the page and this method
                        // still goes on.
                        pdfviewer.evaluateJavascript("document.getElementsByClassName('ndfHFb-c4YZDc-Wrql6b')[0].style.visibility='hidden'",null);
                        whitebk.setVisibility(View.GONE);
                        // Counts one view for the first page that finishes loading; a redirect or
                        // reload inside the WebView is the same viewing.
                        if(pdfCounted){
                            return;
                        }
                        pdfCounted=true;
                        // Adds one to the stored count, or starts it at 1 when no count exists
                        // yet. The same pattern appears in the UNSTARTED branch below.
                        if(preferences.contains("watchFreq"+itemId)){
                            int freq=preferences.getInt("watchFreq"+itemId,0)+1;
                            editor.putInt("watchFreq"+itemId,freq);
                        }else{
                            editor.putInt("watchFreq"+itemId,1);
                        }
                        editor.commit();
                    }
                });
                // Opens the viewer page for the file id held in link. The download handler below
                // uses the same id.
                pdfviewer.loadUrl("https://drive.google.com/open?id="+link);
            }else if("video".equals(type)){
                pdfView.setVisibility(View.GONE);
                videoview.setVisibility(View.VISIBLE);
                String videoId=jsonObject.getString("link");
                TextView videotitle=findViewById(R.id.videotitle);
                TextView videoauthor=findViewById(R.id.videoauthor);
                TextView validtill=findViewById(R.id.validtill);
                videotitle.setText("Title: "+jsonObject.getString("title"));
                videoauthor.setText("Author: "+jsonObject.getString("author"));
                validtill.setText("Valid: "+jsonObject.getString("active_till"));
                youTubePlayerView = findViewById(R.id.youtube_player_view);
                // Observing the lifecycle lets the player view follow the activity's lifecycle
                // events.
                getLifecycle().addObserver(youTubePlayerView);

                final YouTubePlayerListener listener=new YouTubePlayerListener() {
                    @Override
                    public void onReady(@NonNull YouTubePlayer youTubePlayer) {
                        // Always starts at second 0, so playback does not resume from the stored
                        // "currentSpan".
                        youTubePlayer.loadVideo(videoId,0);
                    }

                    @Override
                    public void onStateChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerState state) {
                        // States are compared by the names that playerStateToString returns.
                        String stateString=playerStateToString(state);
                        if(stateString.equals("PLAYING")){
                            // Each PLAYING event restarts the span, so only time since the latest
                            // PLAYING is added at the next stop.
                            playPauseStart=System.currentTimeMillis();
                        }else if(stateString.equals("PAUSED") || stateString.equals("ENDED")){
                            // PAUSED and ENDED close the span and add it to "watchActual".
                            playPauseStopped();
                        }else if(stateString.equals("UNSTARTED")) {
                            // Each UNSTARTED report counts as one view.
                            if(preferences.contains("watchFreq"+itemId)){
                                int freq=preferences.getInt("watchFreq"+itemId,0)+1;
                                editor.putInt("watchFreq"+itemId,freq);
                            }else{
                                editor.putInt("watchFreq"+itemId,1);
                            }
                            editor.commit();
                        }
                    }

                    @Override
                    public void onPlaybackQualityChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlaybackQuality playbackQuality) {

                    }

                    @Override
                    public void onPlaybackRateChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlaybackRate playbackRate) {

                    }

                    @Override
                    public void onError(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerError playerError) {

                    }

                    @Override
                    public void onCurrentSecond(@NonNull YouTubePlayer youTubePlayer, float v) {
                        // Stores the latest position under a single key for all items. The seek
                        // buttons read it, and apply writes it without blocking.
                        editor.putFloat("currentSpan",v);
                        editor.apply();
                    }

                    @Override
                    public void onVideoDuration(@NonNull YouTubePlayer youTubePlayer, float v) {

                    }

                    @Override
                    public void onVideoLoadedFraction(@NonNull YouTubePlayer youTubePlayer, float v) {

                    }

                    @Override
                    public void onVideoId(@NonNull YouTubePlayer youTubePlayer, @NonNull String s) {

                    }

                    @Override
                    public void onApiChange(@NonNull YouTubePlayer youTubePlayer) {

                    }
                };

                youTubePlayerView.addYouTubePlayerListener(listener);









                final PlayerUiController playerUiController = youTubePlayerView.getPlayerUiController();

                Drawable backward = ContextCompat.getDrawable(this, R.drawable.ic_fast_backward);
                Drawable forward = ContextCompat.getDrawable(this, R.drawable.ic_fast_forward);
                // Seeks only on a second tap within one second of the first
                View.OnClickListener forwardbtn=new View.OnClickListener() {
                    Integer countTap=0;
                    @Override
                    public void onClick(View v) {
                        // On a first tap, or a tap more than a second after the stored time, only
                        // lastPressTime is set. A tap within the second seeks. lastPressTime is
                        // not moved on a seek, so taps at 0, 500 and 900 ms seek twice, and a tap
                        // at 1200 ms starts a new window.
                        long currentTimeMillis = System.currentTimeMillis();
                        long doubleDiff = currentTimeMillis - lastPressTime;
                        if (doubleDiff < 1000) {
                            countTap++;
                            playerUiController.showCustomAction2(true);
                            playerUiController.showCustomAction1(true);
                            // Target is the last reported second plus 10. For example, 37.5 gives
                            // 47.5.
                            final float toSpan=preferences.getFloat("currentSpan",0)+10;

                            youTubePlayerView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
                                @Override
                                public void onYouTubePlayer(@NonNull YouTubePlayer youTubePlayer) {
                                    // The target is stored before the seek, so a quick further tap
                                    // builds on it even before onCurrentSecond reports.
                                    editor.putFloat("currentSpan",toSpan);
                                    editor.apply();

                                    youTubePlayer.seekTo(toSpan);
                                }
                            });
                        } else {
                            // The first tap only opens the one-second window and does not seek.
                            lastPressTime=currentTimeMillis;
                            countTap=0;
                        }
                    }
                };
                View.OnClickListener backwardbtn=new View.OnClickListener() {
                    Integer countTap=0;
                    @Override
                    public void onClick(View v) {
                        long currentTimeMillis = System.currentTimeMillis();
                        long doubleDiff = currentTimeMillis - lastPressTime;
                        if (doubleDiff < 1000) {
                            // Same window logic as the forward listener, with the step reversed.
                            countTap++;
                            playerUiController.showCustomAction2(true);
                            playerUiController.showCustomAction1(true);
                            // Target is the last reported second minus 10, and not before the start.
                            // For example, 4.0 gives 0.0.
                            final float toSpan=Math.max(0,preferences.getFloat("currentSpan",0)-10);

                            youTubePlayerView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
                                @Override
                                public void onYouTubePlayer(@NonNull YouTubePlayer youTubePlayer) {
                                    editor.putFloat("currentSpan",toSpan);
                                    editor.apply();

                                    youTubePlayer.seekTo(toSpan);
                                }
                            });
                        } else {
                            lastPressTime=currentTimeMillis;
                            countTap=0;
                        }
                    }
                };

                // Action 1 is backward and action 2 is forward. Both are made visible just below.
                playerUiController.setCustomAction1(backward, backwardbtn);
                playerUiController.setCustomAction2(forward, forwardbtn);



                playerUiController.showCustomAction1(true);
                playerUiController.showCustomAction2(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Also used below as the context for toasts and the download service.
        Activity mActivity=this;//Is used to request permission
        ImageView down =findViewById(R.id.pdfDownload);
        down.setOnClickListener(v->{
            // The existence check uses the same folder and name as
            // setDestinationUri below, so a file that is already present is not
            // fetched again. Any "/" in the subject, chapter, topic, title or author would turn
            // into extra path segments.
            File pdfFile=new File(Environment.getExternalStorageDirectory()+"/RALRORO-CENTRAL/Study Materials/"+
                    "/"+subject+"-"+chapter+"-"+topic+"-"+title+"-"+author+"-"+itemId+".pdf");

            // Both storage permissions are checked together, and request code 1 covers them both.
            String[] PERMISSIONS = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            };

            // A tap without the permissions only asks for them. A later tap, once hasPermissions
            // passes, starts the download.
            if(!AnalysisFragment.hasPermissions(mActivity, PERMISSIONS)){
                ActivityCompat.requestPermissions(mActivity, PERMISSIONS, 1);
            }else {
                if (!pdfFile.exists()) {
                    // Builds a direct-download address from the same file id that the viewer uses.
                    Uri downUri = Uri.parse("https://drive.google.com/uc?export=download&id="+link);
                    DownloadManager downloadManager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Request request = new DownloadManager.Request(downUri);

                    // The download may use Wi-Fi or mobile data.
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                            .setTitle(title)
                            .setDescription(getString(R.string.downloading) + " " + chapter+"-"+topic+"-"+title);
                    request.allowScanningByMediaScanner();
                    // The notification stays after completion, and the file is written to the same
                    // path that the existence check used.
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                            .setMimeType("*/*")
                            .setDestinationUri(Uri.fromFile(pdfFile));


                    Toast.makeText(mActivity, "Downloading... \n See folder RALRORO-CENTRAL/Study Materials/", Toast.LENGTH_LONG).show();
                    downloadManager.enqueue(request);
                }else{
                    Toast.makeText(mActivity, "Looks, as if the file is already downloaded. Check RALRORO-CENTRAL/Study Materials/", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Adds the open span since the last PLAYING event to the stored "watchActual" total for this
     * item and closes it (playPauseStart 0), so onPause after a pause adds nothing. For a PDF, the
     * span opens when the screen is shown, so its whole time on screen is added.
     */
    private void playPauseStopped() {
        // For example, a span opened at 10,000 ms and closed at 25,000 ms adds 15,000 to
        // "watchActual". The span is reset to 0 before the add.
        playPauseStop=System.currentTimeMillis();
        long watchActual=playPauseStart==0?0:playPauseStop-playPauseStart;
        playPauseStart=0;
        if(preferences.contains("watchActual"+itemId)){
            watchActual=watchActual+preferences.getLong("watchActual"+itemId,0);
            editor.putLong("watchActual"+itemId,watchActual);
        }else{
            editor.putLong("watchActual"+itemId,watchActual);
        }
        editor.commit();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In landscape the toolbar is hidden, and for a video the player also goes full screen.
        if (newConfig.orientation == ORIENTATION_LANDSCAPE) {
            orientation="Landscape";
            if("video".equals(type)){
            youTubePlayerView.enterFullScreen();
            }
            toolbar1.setVisibility(View.GONE);
        }else if(newConfig.orientation == ORIENTATION_PORTRAIT){
            toolbar1.setVisibility(View.VISIBLE);
            orientation="Potrait";
        }
    }

    @Override
    public void onBackPressed() {
        // In landscape with a video, Back first enters full screen. Only a press while already in
        // full screen leaves the screen.
        if(orientation.equals("Landscape") && "video".equals(type)){
            if(!youTubePlayerView.isFullScreen()){
                youTubePlayerView.toggleFullScreen();
            }else{
                super.onBackPressed();
            }
        }else {
            super.onBackPressed();
        }
    }

    /**
     * Each stay on the screen starts here: a second stay is counted from its own start.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Resets the start of the stay that onPause measures.
        startTime=System.currentTimeMillis();
        if("pdf".equals(type)){
            // For a PDF, all time on screen counts as active time, so the span opens here.
            playPauseStart=startTime;
        }
    }

    /**
     * Every pause folds the time since the last onResume into "watchOverall".
     */
    @Override
    protected void onPause() {
        // Closes any open span first, so a video that is still playing adds its played time.
        playPauseStopped();
        endTime=System.currentTimeMillis();
        // For example, a resume at 1,000 ms and a pause at 61,000 ms add 60,000 to "watchOverall".
        long stay=endTime-startTime;
        if(preferences.contains("watchOverall"+itemId)){
            stay=stay+preferences.getLong("watchOverall"+itemId,0);
            editor.putLong("watchOverall"+itemId,stay);
        }else{
            editor.putLong("watchOverall"+itemId,stay);
        }
        editor.commit();

            // Runs after the commit so the posted values include this pause.
            sendToServer();

        super.onPause();

        long watchOverall=preferences.getLong("watchOverall"+itemId,0);
        long watchActual=preferences.getLong("watchActual"+itemId,0);
    }



    /**
     * Posts the stored totals for this item along with the "uid" from the "RalroroCentral"
     * preferences, or an empty string if that is absent. The response and errors are ignored, so a
     * failed send is not retried. Local totals stay, and the next send carries them again.
     */
    private void sendToServer() {
        // These are running totals, not amounts since the last send, so each post repeats
        // everything counted so far.
        long watchOverall=preferences.getLong("watchOverall"+itemId,0);
        long watchActual=preferences.getLong("watchActual"+itemId,0);
        int watchFreq=preferences.getInt("watchFreq"+itemId,0);
        String uid=preferences2.getString("uid","");
        String videoId=itemId;

        Log.e("DATASENT", watchOverall+":"+watchActual+":"+watchFreq);


        // Posts the values as form parameters with medium priority.
        AndroidNetworking.post("https://www.studyportal.example/exam/androidApp/study/13.trackStudy.php")
                .addBodyParameter("watchOverall",String.valueOf(watchOverall))
                .addBodyParameter("watchActual",String.valueOf(watchActual))
                .addBodyParameter("watchFreq",String.valueOf(watchFreq))
                .addBodyParameter("uid",uid)
                .addBodyParameter("videoId",videoId)
                .setTag("trackStudy")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                    @Override
                    public void onError(ANError anError) {
                    }
                });
    }

    /**
     * Turns each player state into its name, which onStateChange compares as a string.
     */
    private String playerStateToString(PlayerConstants.PlayerState state) {

        String playerStateString;
        switch (state) {
            case UNKNOWN:
                playerStateString = "UNKNOWN";
                break;
            case UNSTARTED:
                playerStateString = "UNSTARTED";
                break;
            case ENDED:
                playerStateString = "ENDED";
                break;
            case PLAYING:
                playerStateString = "PLAYING";
                break;
            case PAUSED:
                playerStateString = "PAUSED";
                break;
            case BUFFERING:
                playerStateString = "BUFFERING";
                break;
            case VIDEO_CUED:
                playerStateString = "VIDEO_CUED";
                break;
            // Any state not listed gets "status unknown", which onStateChange ignores.
            default:
                playerStateString= "status unknown";
        }
        return playerStateString;
    }

}
