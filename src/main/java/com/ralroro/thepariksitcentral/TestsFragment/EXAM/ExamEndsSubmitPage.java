/*
 * Final exam screen: it parses the exam JSON passed in the "extras" intent extra, shows the exam
 * name and posts that same raw string with the stored uid and pass when Submit is tapped. A reply
 * whose "success" is "1" removes the exam's preference entries and its row in the stored exam
 * list, deletes its saved files, then opens SeeResult with the reply's "data" and "dataExtra"
 * objects. A network error or a malformed reply brings the Submit button back so the user can try
 * again. Back opens the home activity with "goto" set to "tests".
 */
package com.ralroro.thepariksitcentral.TestsFragment.EXAM;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralroro.thepariksitcentral.AdditionalStuffs.DeleteFileAndDirectory;
import com.ralroro.thepariksitcentral.Home_of_all_Fragments;
import com.ralroro.thepariksitcentral.R;
import com.ralroro.thepariksitcentral.TestsFragment.ListExam.TestItem;
import com.ralroro.thepariksitcentral.TestsFragment.SeeResult;
import com.ralroro.thepariksitcentral.Utils;

import java.io.File;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ExamEndsSubmitPage extends AppCompatActivity {
    Gson gson;
    ExamObject examObject;
    /**
     * prefs holds the login values and the "listOfExams" JSON, and examPrefs holds per-exam
     * entries keyed by the exam id and by the id plus "status".
     */
    SharedPreferences prefs, examPrefs;
    SharedPreferences.Editor editor, examEditor;
    TextView textView;
    Button submit;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The networking library is initialised here, before any post can be made.
        AndroidNetworking.initialize(getApplicationContext());
        setContentView(R.layout.c60_exam_ends_submit_page);

        prefs = getSharedPreferences("RalroroCentral", MODE_PRIVATE);
        examPrefs = getSharedPreferences("RalroroExamManagement", MODE_PRIVATE);

        editor = prefs.edit();
        examEditor = examPrefs.edit();
        gson = new Gson();

        // Only the name and id are read from the parsed object; the request body is the unparsed
        // extra, so the server receives exactly what was passed in.
        examObject = gson.fromJson(getIntent().getStringExtra("extras"), ExamObject.class);
        Log.e("tag", Objects.requireNonNull(getIntent().getStringExtra("extras")));
        submit = findViewById(R.id.finalSubmit);

        progressBar = findViewById(R.id.progress);
        textView = findViewById(R.id.progress1);

        TextView examName = findViewById(R.id.examName);
        examName.setText(examObject.getExamName());

        submit.setOnClickListener((v) -> {

            // Hiding Submit while the request runs blocks a second tap; every failure path calls
            // setVisibility("button") to restore it.
            setVisibility("progress");

            AndroidNetworking.post("https://www.testcentral.example/exam/androidApp/exams/03.submitExamVersion2.php")
                    .addBodyParameter("data", getIntent().getStringExtra("extras"))
                    .addBodyParameter("uid", prefs.getString("uid", "12345"))
                    .addBodyParameter("pass", prefs.getString("pass", "password"))
                    .setTag("ExamSubmit")
                    .setPriority(Priority.MEDIUM)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            handleSubmissionResponse(response);
                        }

                        @Override
                        public void onError(ANError anError) {
                            setVisibility("button");
                            Log.e("tag", anError.toString());
                            Toast.makeText(ExamEndsSubmitPage.this, "Server Busy, Submission Failed. Please try after sometime.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });

        });

    }

    /**
     * Switches between two states, "progress" and "button"; any other string changes nothing.
     */
    private void setVisibility(String visible) {
        if (visible.equals("progress")) {
            submit.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);
        } else if (visible.equals("button")) {
            submit.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            textView.setVisibility(View.INVISIBLE);
        }
    }

    private void handleSubmissionResponse(JSONObject response) {
        try {
            // getString and getJSONObject throw JSONException when a key is missing, which lands
            // in the catch below.
            if (response.getString("success").equals("1")) {
                JSONObject responseData = response.getJSONObject("data");
                JSONObject dataExtra = response.getJSONObject("dataExtra");

                Toast.makeText(ExamEndsSubmitPage.this,
                        "Exam Completed. Submission Successful. Check Analysis", Toast.LENGTH_SHORT).show();

                // Storage is cleared before SeeResult starts, so the exam no longer appears in the
                // stored list once the result is shown.
                removeExamFromPrefrences();
                cleanSavedFiles();

                Intent i = new Intent(ExamEndsSubmitPage.this, SeeResult.class);
                i.putExtra("result", responseData.toString());
                i.putExtra("dataExtra", dataExtra.toString());
                startActivity(i);
            }

        } catch (JSONException e) {
            // Both catch paths bring Submit back and show the same message, so the user can
            // resubmit the unchanged extra.
            e.printStackTrace();
            setVisibility("button");
            Log.e("TAG1", e.toString());
            Toast.makeText(ExamEndsSubmitPage.this, "Server Busy, Submission Failed. Please try after sometime.",
                    Toast.LENGTH_SHORT).show();
        } catch (NullPointerException e) {
            Log.e("TAG", e.toString());
            setVisibility("button");
            Toast.makeText(ExamEndsSubmitPage.this, "Server Busy, Submission Failed. Please try after sometime.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void cleanSavedFiles() {
        DeleteFileAndDirectory deleteFileAndDirectory = new DeleteFileAndDirectory();
        // The folder comes from the exam id and is removed together with everything under it.
        File directoryForExams = Utils.getDirectoryForExams(ExamEndsSubmitPage.this, examObject.getExamId());

        deleteFileAndDirectory.deleteRecursive(directoryForExams);
    }

    private void removeExamFromPrefrences() {
        // Each of the two keys is removed only if present, and commit writes it synchronously.
        if (examPrefs.contains(examObject.getExamId())) {
            examEditor.remove(examObject.getExamId()).commit();
        }
        if (examPrefs.contains(examObject.getExamId() + "status")) {
            examEditor.remove(examObject.getExamId() + "status").commit();
        }

        if (prefs.contains("listOfExams")) {
            Gson gs = new Gson();
            String json = prefs.getString("listOfExams", "");
            // The anonymous TypeToken subclass keeps the List<TestItem> element type, so Gson can
            // rebuild TestItem objects.
            java.lang.reflect.Type type = new TypeToken<List<TestItem>>() {
            }.getType();

            List<TestItem> items = gs.fromJson(json, type);

            // itemsSize is fixed before the loop, so the loop must stop right after remove(i);
            // going on would index past the shortened list.
            for (int i = 0, itemsSize = items.size(); i < itemsSize; i++) {
                TestItem item = items.get(i);
                if (item.getId().equals(examObject.getExamId())) {
                    items.remove(i);
                    break;
                }
            }

            // The list is written back even when no id matched, re-encoding it unchanged.
            String listOfExams = gs.toJson(items);
            editor.putString("listOfExams", listOfExams).commit();

        }
    }

    @Override
    public void onBackPressed() {

        Intent intent = new Intent(ExamEndsSubmitPage.this, Home_of_all_Fragments.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing home activity in the task and drops the
        // activities above it instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("goto","tests");
        startActivity(intent);
    }
}
