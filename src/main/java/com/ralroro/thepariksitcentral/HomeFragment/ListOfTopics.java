/*
 * Reads the dataTopic JSON from the intent, takes the object for clickedBy, and flattens its
 * chapter-to-topics map into one row per topic. Three parallel lists share each row's position. A
 * tap looks up the chapter and topic by that index and forwards them, with the subject, to
 * DisplayStudyContent or DisplayContent, chosen by sentby.
 */
package com.ralroro.thepariksitcentral.HomeFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ralroro.thepariksitcentral.R;
import com.ralroro.thepariksitcentral.StudyFragment.DisplayStudyContent;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the chapters and topics of one subject. Extras: "dataTopic" (JSON of every subject's
 * {chapter: [topics]}), "clickedBy" (the subject to list), "subject", "sentby". A topic opens
 * DisplayStudyContent when sent by "studyFragment", else DisplayContent, with extras "subject",
 * "chapter" and "topic".
 */
public class ListOfTopics extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a2_list_of_topics);

        Bundle extras = getIntent().getExtras();
        // subject only sets the title; the chapter data is looked up by clickedBy.
        final String subject = extras.getString("subject");
        final String sentby = extras.getString("sentby");
        String clickedBy = extras.getString("clickedBy");

        Toolbar toolbar = findViewById(R.id.toolbar1);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        getSupportActionBar().setTitle(subject);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // chapters, topics and rows grow together, one entry each per topic, so index i in any of
        // them describes the same row.
        final ArrayList<String> chapters = new ArrayList<>();
        final ArrayList<String> topics = new ArrayList<>();
        ArrayList<String> rows = new ArrayList<>();
        try {
            // Example: {"Ch1":["A","B"],"Ch2":["C"]} gives rows "Ch1 - A", "Ch1 - B", "Ch2 - C",
            // and tapping position 2 sends chapter Ch2, topic C.
            JSONObject chapterMap = new JSONObject(extras.getString("dataTopic")).getJSONObject(clickedBy);
            Iterator<String> keys = chapterMap.keys();
            while (keys.hasNext()) {
                String chapter = keys.next();
                JSONArray topicArray = chapterMap.getJSONArray(chapter);
                for (int i = 0; i < topicArray.length(); i++) {
                    chapters.add(chapter);
                    topics.add(topicArray.getString(i));
                    rows.add(chapter + " - " + topicArray.getString(i));
                }
            }
        } catch (JSONException e) {
            // A malformed entry stops parsing there; the rows read before it are still listed and
            // stay aligned.
            e.printStackTrace();
        }

        ListView listView = findViewById(R.id.topicList);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent;
            // Any sentby other than studyFragment, including a missing one, opens DisplayContent.
            if ("studyFragment".equals(sentby)) {
                intent = new Intent(ListOfTopics.this, DisplayStudyContent.class);
            } else {
                intent = new Intent(ListOfTopics.this, DisplayContent.class);
            }
            intent.putExtra("subject", subject);
            intent.putExtra("chapter", chapters.get(position));
            intent.putExtra("topic", topics.get(position));
            startActivity(intent);
        });
    }
}
