/*
 * Lists the study files of one subject, chapter and topic, and opens the one the user picks.
 * onCreate reads those three values from the launching intent and titles the toolbar with the
 * chapter and topic. When a connection exists and a login is stored, it posts the three values and
 * the stored credentials to the file-links endpoint. The response's "data" array becomes a list of
 * string maps that DisplayStudyContentAdapter renders. Tapping a row passes that row's JSON text
 * and the three values on to DisplayVideoPDF, and onDestroy cancels the request by its tag.
 */
package com.ralroro.thepariksitcentral.StudyFragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.ralroro.thepariksitcentral.CheckConnectivity;
import com.ralroro.thepariksitcentral.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayStudyContent extends AppCompatActivity {

    ListView list;
    DisplayStudyContentAdapter adapter;
    String username,password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b2_fragment_study_display_content);

        Toolbar tabbar = findViewById(R.id.toolbar1);
        setSupportActionBar(tabbar);
        tabbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // The back arrow finishes this activity, returning to whichever screen launched it.
        tabbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The launcher must supply "subject", "chapter" and "topic"; these extras are read again
        // when the request is built and on each row tap.
        final Bundle extras = getIntent().getExtras();
        getSupportActionBar().setTitle(extras.getString("chapter"));
        getSupportActionBar().setSubtitle(extras.getString("topic"));

        // Kept so the anonymous listeners below can pass the activity both as a Context and as the
        // adapter's Activity.
        final DisplayStudyContent thisClass = this;
        // Filled once, inside the response callback, and then handed to the adapter.
        final ArrayList<HashMap<String, String>> studyList = new ArrayList<HashMap<String,String>>();

        CheckConnectivity checkConnectivity = new CheckConnectivity(this);
        // Without a connection only a toast appears; no request is sent and the list stays empty.
        if (!checkConnectivity.checkConnectivity()) {
            Toast.makeText(this, "No Internet", Toast.LENGTH_SHORT).show();
        } else {
            SharedPreferences prefs = getSharedPreferences("RalroroCentral",MODE_PRIVATE);
            username = prefs.getString("uid", "false");
            password = prefs.getString("pass","false");
            // "false" is the fallback for a missing uid, so without a stored login nothing is
            // requested and the list stays empty.
            if (!username.equals("false")) {
                AndroidNetworking.initialize(getApplicationContext());

                // Sends the credentials and the three content keys as form fields; the tag set
                // below is the one onDestroy uses to cancel this call.
                AndroidNetworking.post("https://www.exam-portal.example/exam/androidApp/study/12.getFileLinks.php")
                        .addBodyParameter("uid",username)
                        .addBodyParameter("pass",password)
                        .addBodyParameter("subject",extras.getString("subject"))
                        .addBodyParameter("chapter",extras.getString("chapter"))
                        .addBodyParameter("topic",extras.getString("topic"))
                        .setTag("StudyContentLoad")
                        .setPriority(Priority.MEDIUM)
                        .build()
                        .getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // A missing "data" key, or an entry lacking any of the twelve
                                    // fields read below, throws JSONException. The catch then
                                    // skips the adapter setup, so the list shows nothing even if
                                    // earlier entries were parsed.
                                    JSONArray jsonArray = response.getJSONArray("data");

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject object = jsonArray.getJSONObject(i);
                                        HashMap<String, String> map = new HashMap<String, String>();
                                        map.put("id", object.getString("id"));
                                        map.put("type", object.getString("type"));
                                        map.put("link", object.getString("link"));
                                        map.put("link_priority", object.getString("link_priority"));
                                        map.put("length", object.getString("length"));
                                        map.put("title", object.getString("title"));
                                        map.put("thumbnail", object.getString("thumbnail"));
                                        map.put("author", object.getString("author"));
                                        map.put("uploadDate", object.getString("uploadDate"));
                                        map.put("allowDownload", object.getString("allowDownload"));
                                        map.put("active_till", object.getString("active_till"));
                                        map.put("watch", object.getString("watch"));
                                        studyList.add(map);
                                    }

                                    // The list view is bound and given its adapter only after
                                    // every entry has parsed.
                                    list = findViewById(R.id.list);
                                    adapter = new DisplayStudyContentAdapter(thisClass,studyList);
                                    list.setAdapter(adapter);
                                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            // The row's alldata text holds the whole entry as
                                            // JSON, written by the adapter. The tapped item is
                                            // therefore read back from the view rather than looked
                                            // up in studyList by position.
                                            TextView alldatatextview = view.findViewById(R.id.alldata);
                                            String alldata = alldatatextview.getText().toString();
                                            Intent intent = new Intent(thisClass, DisplayVideoPDF.class);
                                            intent.putExtra("alldata",alldata);
                                            intent.putExtra("chapter",extras.getString("chapter"));
                                            intent.putExtra("topic",extras.getString("topic"));
                                            intent.putExtra("subject",extras.getString("subject"));
                                            startActivity(intent);
                                        }
                                    });
                                    Log.e("DisplayStudyContent",response.toString());

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(ANError anError) {

                            }
                        });
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the pending content request by its tag so its callback does not fill the list
        // after the screen is closed; a pause only, from which the user returns, keeps it.
        AndroidNetworking.forceCancel("StudyContentLoad");
    }
}
