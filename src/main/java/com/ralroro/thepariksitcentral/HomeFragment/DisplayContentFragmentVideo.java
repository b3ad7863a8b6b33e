/*
 * Fills the VIDEO tab in the same way the theory tab works. It reads the "video" object from the
 * JSON string in its "data" argument and lists each entry with its length as well. A tap downloads
 * the entry or plays the local copy as video/mp4. The file checked for an icon, used as the
 * download target and handed to the player is the same path. That path is made from the intent's
 * chapter and topic and the entry id under RALRORO-CENTRAL/Study Materials. Without storage
 * permission a tap only asks for it.
 */
package com.ralroro.thepariksitcentral.HomeFragment;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.ralroro.thepariksitcentral.AnalysisFragment.AnalysisFragment;
import com.ralroro.thepariksitcentral.HeightOfListViewSetter;
import com.ralroro.thepariksitcentral.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayContentFragmentVideo extends Fragment {

    /**
     * Rows for the SimpleAdapter. Every map holds string values under the keys listed in the
     * adapter's from array.
     */
    ArrayList<HashMap<String,String>> videoList = new ArrayList<>();
    /**
     * Root for the local file check; downloads land under RALRORO-CENTRAL/Study Materials in the
     * public external storage.
     */
    File extStore = Environment.getExternalStorageDirectory();

    /**
     * The caller sets the arguments; DisplayContent gives every tab the same bundle with "data" in
     * it.
     */
    public static DisplayContentFragmentVideo newInstance() {
        return(new DisplayContentFragmentVideo());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        final Activity activity = getActivity();
        Context context = activity.getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("RalroroCentral", Context.MODE_PRIVATE);
        // Stays "false" without a saved login and is put into the download URL unchanged.
        final String uid = sharedPreferences.getString("uid", "false");

        // Subject, chapter and topic come from the activity's intent, while the content list comes
        // from the fragment arguments.
        Bundle messageBundle = activity.getIntent().getExtras();
        final String subject = messageBundle.getString("subject");
        final String chapter = messageBundle.getString("chapter");
        final String topic = messageBundle.getString("topic");

        View view = inflater.inflate(R.layout.a3_fragment_home_display_content_video, container, false);

        // A fragment created without arguments throws here, because getArguments() returns null.
        String data = getArguments().getString("data");
        try {
            JSONObject jsonObject=new JSONObject(data);
            // A reply with no "video" object throws JSONException and the catch below skips all
            // list setup.
            jsonObject = jsonObject.getJSONObject("video");

            TextView textView = view.findViewById(R.id.hiddenempty);
            // An empty object only reveals the placeholder text; no adapter or tap handler is
            // installed.
            if (jsonObject.length() == 0) {
                textView.setVisibility(View.VISIBLE);
            } else {
                Iterator<?> keys = jsonObject.keys();
                // A view built again on the same fragment starts the list afresh.
                videoList.clear();
                // One-based serial shown in each row, counted in the order keys() yields the
                // entries.
                int i=1;
                while( keys.hasNext() ){
                    String key = ((String) keys.next());
                    JSONObject entry = (JSONObject) jsonObject.get(key);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("title", entry.getString("title"));
                    map.put("size", entry.getString("size"));
                    map.put("author", entry.getString("author"));
                    // Only video entries carry "length"; each of these getString calls throws if
                    // its field is absent.
                    map.put("length", entry.getString("length"));
                    map.put("id", entry.getString("id"));
                    map.put("sl", String.valueOf(i));
                    map.put("others", entry.getString("other"));

                    // The row icon shows whether this path exists. For example, chapter "Waves",
                    // topic "Sound" and id "12" give ".../Study Materials//Waves-Sound-12".
                    File existFile = new File(extStore.getAbsolutePath() + "/RALRORO-CENTRAL/Study Materials//" + chapter + "-" + topic + "-" + entry.getString("id"));
                    if (existFile.exists()) {
                        // The resource id is stored as text; SimpleAdapter parses it back to set
                        // the ImageView.
                        map.put("img", String.valueOf(R.drawable.checked));
                    } else {
                        map.put("img", String.valueOf(R.drawable.download));
                    }
                    videoList.add(map);
                    i++;
                }

                ListView lv = view.findViewById(R.id.listViewVideo);
                // The from and to arrays match by index, "length" to R.id.length and so on. Both
                // must change together.
                lv.setAdapter(new SimpleAdapter(getActivity(), videoList, R.layout.a3_fragment_home_display_content_view_for_videontheory,
                        new String[]{"sl", "title", "size", "author", "length", "id", "img", "others"}, new int[]{R.id.sl, R.id.title, R.id.size, R.id.author, R.id.length, R.id.downloadContentId, R.id.downloadContentImg, R.id.downloadOthers}));
                HeightOfListViewSetter.setDynamicHeight(lv);

                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {

                        // The values are taken from the tapped row's hidden views rather than from
                        // videoList.get(position).
                        TextView textViewID = view.findViewById(R.id.downloadContentId);
                        TextView textViewOthers = view.findViewById(R.id.downloadOthers);
                        // Same name the download is saved under
                        File existFile = new File(extStore.getAbsolutePath() + "/RALRORO-CENTRAL/Study Materials//" + chapter + "-" + topic + "-" + textViewID.getText());

                        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                        if (!AnalysisFragment.hasPermissions(activity, permissions)) {
                            // Asks for permission with request code 1; nothing more happens on
                            // this tap.
                            ActivityCompat.requestPermissions(activity, permissions, 1);
                        } else {
                            // Existence is checked fresh on each tap, so a download that has
                            // finished plays on the next tap even before the icon refreshes.
                            if (!existFile.exists()) {
                                // Each value is escaped with Uri.encode; basis=video is the only
                                // part that differs from the theory tab's URL.
                                String url = "https://www.studyportal.example/exam/androidApp/studyMaterial/13.downloadVideoNTheory.php?subject=" + Uri.encode(subject) + "&chapter=" + Uri.encode(chapter) + "&topic=" + Uri.encode(topic) + "&uid=" + Uri.encode(uid) + "&basis=video&id=" + Uri.encode(textViewID.getText().toString()) + "&other=" + Uri.encode(textViewOthers.getText().toString());
                                Uri uri = Uri.parse(url);
                                DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                                DownloadManager.Request request = new DownloadManager.Request(uri);
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                                request.setTitle(chapter + "-" + topic + "-" + textViewID.getText());
                                request.setDescription(activity.getString(R.string.downloading) + " " + textViewID.getText());
                                request.allowScanningByMediaScanner();
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                request.setMimeType("*/*");
                                // The destination is the very path tested above, which keeps the
                                // exists check and the saved file in agreement.
                                request.setDestinationUri(Uri.fromFile(existFile));
                                Toast.makeText(activity, "Downloading... \n See folder RALRORO-CENTRAL/Study Materials/", Toast.LENGTH_LONG).show();
                                downloadManager.enqueue(request);
                            } else {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // Needs a FileProvider with this authority in the manifest and
                                    // a path covering the folder; otherwise getUriForFile throws
                                    // IllegalArgumentException.
                                    Uri videoURI = FileProvider.getUriForFile(activity, "com.ralroro.thepariksitcentral" , existFile);
                                    intent.setDataAndType(videoURI, "video/mp4");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    // The player gets a content URI and can read it only through
                                    // the permission granted on the intent.
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    activity.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    // Shown when no installed app handles the video intent.
                                    Toast.makeText(activity, "It seems like you have no Video Player. \n Please install one.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                    }
                });
            }

        } catch (JSONException e) {
            // A parse failure is only logged, and the bare inflated view is returned.
            e.printStackTrace();
        }

        return view;
    }

}
