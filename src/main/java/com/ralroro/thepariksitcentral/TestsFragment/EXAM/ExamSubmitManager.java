/*
 * Submits a finished exam without a screen, using the uid and pass read from preferences when it
 * is built. submitExam records the exam, then posts it if the device is online; otherwise it marks
 * the exam "complete" in memory and in preferences. A reply whose "success" is "1" removes the
 * exam's main entry and its row in the stored exam list, while an error or a malformed reply
 * writes the same "complete" status. The callbacks read the exam and examId fields, so each
 * instance should carry one submission at a time.
 */
package com.ralroro.thepariksitcentral.TestsFragment.EXAM;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.ralroro.thepariksitcentral.CheckConnectivity;
import com.ralroro.thepariksitcentral.TestsFragment.ListExam.TestItem;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background submission helper using stored credentials. When offline, or when the post fails, it
 * marks the exam "complete" so it can be submitted later.
 */
public class ExamSubmitManager {
    /**
     * exam and examId are null until submitExam runs, and the private post and reply handlers
     * depend on them.
     */
    Context context;
    SharedPreferences prefs, examPrefs;
    SharedPreferences.Editor editor, examEditor;
    ExamObject exam;
    String username, password, examId;

    public ExamSubmitManager(Context context){
        this.context = context;
        prefs = context.getSharedPreferences("RalroroCentral", Context.MODE_PRIVATE);
        editor = prefs.edit();

        examPrefs = context.getSharedPreferences("RalroroExamManagement", Context.MODE_PRIVATE);
        examEditor = examPrefs.edit();

        // These defaults are posted as the credentials when nothing is stored.
        username = prefs.getString("uid", "false");
        password = prefs.getString("pass", "false");
    }

    public void submitExam(ExamObject exam){
        // Both fields are set before the network check because the asynchronous callbacks read
        // them later.
        this.exam = exam;
        this.examId = exam.getExamId();

        if (new CheckConnectivity(context).checkConnectivity()) {
            submitExam2();
        } else {
            Toast.makeText(context, "No Internet Connection.", Toast.LENGTH_SHORT).show();
            // The status goes both on the object and under the exam id plus "status", the same key
            // NotifyExamMinimised writes.
            exam.setStatus("complete");
            examEditor.putString(examId + "status", "complete");
            examEditor.commit();
        }
    }

    private void submitExam2(){
        AndroidNetworking.post("https://www.testcentral.example/exam/androidApp/exams/03.submitExam.php")
                .addBodyParameter("uid", username)
                .addBodyParameter("pass", password)
                .addBodyParameter(exam)
                .setTag("submitting")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleSubmitResponse(response);
                    }

                    @Override
                    public void onError(ANError anError) {
                        // A failed post is recorded like the offline case: the status becomes
                        // "complete" and nothing is removed.
                        Toast.makeText(context, "Submission Failed! Try Again..", Toast.LENGTH_SHORT).show();
                        examEditor.putString(examId + "status", "complete");
                        examEditor.commit();
                    }
                });
    }


    private void handleSubmitResponse(JSONObject response) {
        try {
            if (response.getString("success").equals("1")) {
                // These two lookups bring no values into use, but a missing object throws and
                // sends a success reply into the failure path.
                JSONObject responseData = response.getJSONObject("data");
                JSONObject dataExtra = response.getJSONObject("dataExtra");
                Toast.makeText(context, "Hooray! Exam Completed. Check Analysis", Toast.LENGTH_SHORT).show();
                // Only the exam-id key is removed here; the id plus "status" key is left as it is.
                examEditor.remove(examId);
                examEditor.commit();

                removeExamFromListInFirstPage();
            } else if (response.getString("success").equals("2")) {
            }
        } catch (JSONException | NullPointerException e) {
            // A NullPointerException, such as when the reply has no usable data, is handled
            // exactly like a JSON error.
            e.printStackTrace();
            Toast.makeText(context, "Submission Failed! Try Again..", Toast.LENGTH_SHORT).show();
            examEditor.putString(examId + "status", "complete");
            examEditor.commit();
        }
    }

    private void removeExamFromListInFirstPage() {
        if(prefs.contains("listOfExams")){
            Gson gson = new Gson();
            String json = prefs.getString("listOfExams", "");
            // This TypeToken comes from Guava, and its getType gives a java.lang.reflect.Type that
            // Gson accepts for the generic list.
            java.lang.reflect.Type type = new TypeToken<List<TestItem>>(){}.getType();

            List<TestItem> items = gson.fromJson(json, type);

            // itemsSize is taken before the loop, so the break after remove(i) stops indexing past
            // the shortened list.
            for(int i=0, itemsSize = items.size(); i<itemsSize; i++) {
                TestItem item = items.get(i);
                if (item.getId().equals(examId)) {
                    items.remove(i);
                    break;
                }
            }

            String listOfExams = gson.toJson(items);
            editor.putString("listOfExams", listOfExams);
            editor.commit();

        }

    }


}
