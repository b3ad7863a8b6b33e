/*
 * Result screen opened after a successful submission: it leaves lock task mode, turns each subject
 * in the "result" JSON extra into a list row, and fills the header from "dataExtra" and the stored
 * name and uid. Both buttons lead back to the home activity, with the analysis button also passing
 * "goto" set to "analysis".
 */
package com.ralroro.thepariksitcentral.TestsFragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralroro.thepariksitcentral.HeightOfListViewSetter;
import com.ralroro.thepariksitcentral.Home_of_all_Fragments;
import com.ralroro.thepariksitcentral.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SeeResult extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.c61_activity_exam_see_result);

        // Leaves lock task mode, which confines the user to this app's task, so normal navigation
        // works again.
        stopLockTask();


        List<HashMap<String, String>> subjectList = new ArrayList<>();

        // The header falls back to these empty strings if parsing fails before they are assigned.
        String ExamDate = "";
        String ExamId = "";

        try {
            JSONObject result = new JSONObject(getIntent().getStringExtra("result"));
            JSONObject dataExtra = new JSONObject(getIntent().getStringExtra("dataExtra"));

            // Each key of the result object is a subject name whose value holds that subject's
            // counts and mark.
            Iterator<String> iterator = result.keys();

            ExamDate = dataExtra.getString("examDate");
            ExamId = dataExtra.getString("topic");

            while (iterator.hasNext()) {
                String key = iterator.next();
                HashMap<String, String> hm = new HashMap<String, String>();
                JSONObject analysisArray;
                // Each subject value is parsed again from its text, and a missing count field
                // throws and abandons the whole list.
                analysisArray = new JSONObject(result.get(key).toString());
                hm.put("subject", key);
                hm.put("totalQues", analysisArray.getString("totalQues"));
                hm.put("attempted", analysisArray.getString("attempted"));
                hm.put("correct", analysisArray.getString("correct"));
                hm.put("incorrect", analysisArray.getString("incorrect"));
                hm.put("mark", analysisArray.getString("mark"));
                subjectList.add(hm);

            }

            ListView lv = findViewById(R.id.resultListView);

            // SimpleAdapter pairs the keys with the view ids by position; "attempted" is stored in
            // each row but never shown.
            ListAdapter adapter = new SimpleAdapter(
                    this, subjectList,
                    R.layout.c61_activity_exam_see_result_list_item,
                    new String[]{"subject", "totalQues", "correct", "incorrect", "mark"},
                    new int[]{R.id.subjectName, R.id.totalQues, R.id.correct, R.id.incorrect, R.id.mark});

            lv.setAdapter(adapter);

            HeightOfListViewSetter.setDynamicHeight(lv);


        }catch (JSONException e) {
            // An exception inside the loop leaves the list without an adapter, but the date and id
            // set before the loop still appear.
            e.printStackTrace();
        }

        TextView studentNM, studentID, date, testID;

        studentNM = findViewById(R.id.studentNAME);
        studentID = findViewById(R.id.studentID);
        date = findViewById(R.id.date);
        testID = findViewById(R.id.testID);

        SharedPreferences prefs = getSharedPreferences("RalroroCentral", MODE_PRIVATE);
        // The name and uid come from the same preference file used at login, with placeholder
        // defaults.
        studentNM.setText(prefs.getString("uname", "Student-NAME"));
        studentID.setText("ID- "+prefs.getString("uid", "Student-ID"));
        date.setText(ExamDate);
        testID.setText(ExamId);

    }

    public void handleExamAnalysisButton(View view) {
        Intent i = new Intent(SeeResult.this, Home_of_all_Fragments.class);
        // The "goto" extra set to "analysis" is passed for the home activity to act on.
        i.putExtra("goto", "analysis");
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // Unlike the analysis button, back starts home with no flags and no "goto" extra.
        Intent i = new Intent(SeeResult.this, Home_of_all_Fragments.class);
        startActivity(i);
    }

}
