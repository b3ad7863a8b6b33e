/*
 * Lists the exams the user can take by combining a server fetch with a cached copy under
 * listOfExams in the RalroroCentral preferences. onCreateView wires the RecyclerView to a
 * TestViewAdapter, then, if online and a uid is stored, starts the fetch and shows the cached list
 * at once; onResume shows the cache again every time. A successful fetch replaces the adapter's
 * list and rewrites the cache. Loading from the cache first drops expired exams, except those
 * whose saved attempt in RalroroExamManagement is COMPLETED or MALPRACTICE. handleDetailsButton
 * builds a details dialog from the JSON the adapter stores in each row.
 */
package com.ralroro.thepariksitcentral.TestsFragment.ListExam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.ParsedRequestListener;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.krishna.securetimer.SecureTimer;
import com.ralroro.thepariksitcentral.CheckConnectivity;
import com.ralroro.thepariksitcentral.R;
import com.ralroro.thepariksitcentral.TestsFragment.EXAM.ExamObject;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TestsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    String TAG = "TestFragment";

    View view;
    List<TestItem> testNodeList;

    TestViewAdapter testViewAdapter;
    RecyclerView testRV;

    //=====Swipe Layout and....=====
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView.LayoutManager layoutManager1;
    SharedPreferences.Editor editor;

    String uid, password;
    SharedPreferences prefs;
    Boolean nullptrexcep = false;

    /**
     * currentVer is the version name and currentVersion the same with its dots removed, e.g.
     * "1.2.3" gives "123", which the fetch sends as the version parameter.
     */
    String currentVer = "0", currentVersion = "0";
    Gson gson = new Gson();
                    ArrayList<HashMap<String, String>> examList = new ArrayList<>();
                    private Dialog pDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.c1_fragment_tests, null);
        // Initialised before feedPresavedData reads SecureTimer's clock.
        SecureTimer.with(getActivity()).initialize();
        prefs = getActivity().getSharedPreferences("RalroroCentral", Context.MODE_PRIVATE);
        editor = prefs.edit();
        swipeRefreshLayout = view.findViewById(R.id.swipeTestContainer);     // id
        swipeRefreshLayout.setOnRefreshListener(this);

        testNodeList = new ArrayList<>();
        testViewAdapter = new TestViewAdapter(testNodeList, getActivity());
        testRV = view.findViewById(R.id.test_lists);              //id    // RECYCLER VIEW !!
        layoutManager1 = new LinearLayoutManager(getActivity().getApplicationContext());
        testRV.setLayoutManager(layoutManager1);
        testRV.setItemAnimator(new DefaultItemAnimator());
        testRV.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        testRV.setAdapter(testViewAdapter);

        // "false" fills in when nothing is stored, though the fetch below runs only when a uid
        // exists.
        uid = prefs.getString("uid", "false");
        password = prefs.getString("pass", "false");

        try {
            currentVer = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            currentVersion = currentVer.replace(".", "");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        boolean conn = new CheckConnectivity(getActivity()).checkConnectivity();

        // Offline or with no stored uid, neither the fetch nor the cache load runs here; onResume
        // still loads the cache.
        if (conn && prefs.contains("uid")) {
            fetchRefreshedData();
            // The fetch answers asynchronously, so this cached list is shown until updateList
            // replaces it.
            feedPresavedData();
        }

        return view;
    }

    /**
     * Loads the cached exam list, drops expired entries, writes the pruned list back and hands it
     * to the adapter; does nothing when no cache exists.
     */
    private void feedPresavedData(){
        // Seconds, to match the units of expiresat.
        long currSec = (SecureTimer.with(getActivity()).getCurrentTimeInMillis()) / 1000;
        SharedPreferences examPrefs = getActivity().getSharedPreferences("RalroroExamManagement", Context.MODE_PRIVATE);

        if (prefs.contains("listOfExams")) {
            String cachedJson = prefs.getString("listOfExams","");
            Type type = new TypeToken<List<TestItem>>() {}.getType();
            List<TestItem> cachedList = gson.fromJson(cachedJson, type);

            // After a removal, i-- makes the next pass check the element that slid into slot i;
            // e.g. removing index 2 of 5 moves old index 3 to index 2, which is then visited.
            for (int i = 0; i < cachedList.size();  i++) {
                TestItem item = cachedList.get(i);
                long exp = item.getExpiresat();
                String id = item.getId();

                Log.e("TAG", (exp)+"--"+(currSec));

                // An exam with a saved COMPLETED or MALPRACTICE attempt is kept after expiry, so
                // its row can still offer SUBMIT; any other exam is dropped once exp < currSec.
                if(examPrefs.contains(id)){
                    ExamObject examObject = gson.fromJson(examPrefs.getString(id,""), ExamObject.class);
                    if (!"COMPLETED".equals(examObject.getStatus()) && !"MALPRACTICE".equals(examObject.getStatus())){
                        if ((exp) < (currSec)) {
                            cachedList.remove(item);
                            i--;
                        }
                    }
                } else {
                    if ((exp) < (currSec)) {
                        cachedList.remove(item);
                        i--;
                    }
                }
            }
            String jo = gson.toJson(cachedList);
            // The pruned list overwrites the cache, so expired exams stay out of it until a fetch
            // stores them again.
            prefs.edit().putString("listOfExams",jo).apply();
            testViewAdapter.setItems(cachedList);
            testViewAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Posts the stored uid, password, short app name and version, and parses the answer as a list
     * of TestItem objects; the swipe spinner stays on until the answer or an error arrives.
     */
    private void fetchRefreshedData() {
        swipeRefreshLayout.setRefreshing(true);
        String fromApp = getActivity().getResources().getString(R.string.app_name_micro);

        AndroidNetworking.post("https://www.examportal.example/exam/androidApp/exams/01.echoAllExam.php").addBodyParameter("uid", uid).addBodyParameter("pass", password).addBodyParameter("fromApp", fromApp).addBodyParameter("version", currentVersion).setTag("SyncExam").setPriority(Priority.MEDIUM).build().getAsObjectList(TestItem.class,new ParsedRequestListener<List<TestItem>>() {
            @Override
            public void onResponse(List<TestItem> testItems) {
                // updateList also turns off the spinner on this path.
                updateList(testItems);
            }
            @Override
            public void onError(ANError e) {
                Log.e(TAG,e.toString());
                swipeRefreshLayout.setRefreshing(false);
                // The screen may have been left before the answer came; then there is no toast.
                if (getActivity() != null)
                    Toast.makeText(getActivity(),"Failed, Refresh Again", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the fresh list, then caches it under listOfExams, the key feedPresavedData reads;
     * commit writes synchronously, unlike the apply used there.
     */
    private void updateList(List<TestItem> list) {

        testViewAdapter.setItems(list);
        testViewAdapter.notifyDataSetChanged();

        String json = gson.toJson(list);
        editor.putString("listOfExams", json);
        editor.commit();
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        // A swipe only fetches; the cached list is not reloaded here.
        fetchRefreshedData();
    }
    /**
     * Static click handler: takes the hidden detailJSON text from the clicked view's row, which
     * holds that TestItem as Gson JSON, and fills a dialog from its keys, which therefore match
     * TestItem's field names.
     */
    public static void handleDetailsButton(View v, Activity activity){
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.c2_activity_exam_list_details_dialog);
        // The clicked view's direct parent must be a LinearLayout that contains detailJSON, or the
        // cast or the lookup fails.
        LinearLayout linearLayout = (LinearLayout) v.getParent();
        TextView textView = linearLayout.findViewById(R.id.detailJSON);
        String js = textView.getText().toString();
        Log.e("the", js);
        JSONObject jo;
        try {
            jo = new JSONObject(js);

            String subjects = jo.getString("subjects");
            JSONObject multipleObject;
            StringBuilder forSubjects = new StringBuilder();
            // subjects is JSON text inside the item and is parsed a second time; e.g.
            // {"Physics":"20","Chemistry":"15"} gives the lines "Physics: 20" and "Chemistry: 15".
            multipleObject = new JSONObject(subjects);
            Iterator<String> keys = multipleObject.keys();
            while (keys.hasNext()) {
                String subName = keys.next();
                forSubjects.append(subName).append(": ").append(multipleObject.getString(subName));
                // A newline goes only between entries, so there is no trailing blank line.
                if (keys.hasNext())
                    forSubjects.append("\n");
            }
            TextView examName = dialog.findViewById(R.id.examName1);
            examName.setText(jo.getString("examname"));

            TextView test_duration = dialog.findViewById(R.id.test_duration);
            test_duration.setText(jo.getString("duration") + " minutes");
            TextView max_mark = dialog.findViewById(R.id.max_mark);
            max_mark.setText(jo.getString("maxMark"));

            TextView fortSubject = dialog.findViewById(R.id.forSubject);
            fortSubject.setText(forSubjects.toString());

            TextView forTopic = dialog.findViewById(R.id.forTopic);
            String s = "Topics- " + jo.getString("topic");
            SpannableStringBuilder text = new SpannableStringBuilder(s);
            // Bolds the first 7 characters, exactly "Topics-".
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            forTopic.setText(text);

            // release is in seconds; appending "000" multiplies it by 1000 as text, e.g. "86400"
            // becomes "86400000" milliseconds.
            String tRel = timestampConverter(jo.getString("release")+"000");
            TextView forRelDate = dialog.findViewById(R.id.forRelDate);
            forRelDate.setText(tRel+"\n (Release)");

            String tDue = timestampConverter(jo.getString("duedate")+"000");
            TextView forDueDate = dialog.findViewById(R.id.forDueDate);
            forDueDate.setText(tDue+"\n (Due)");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public void onDestroy() {
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Runs on every return to the screen, so exams that expired meanwhile drop out and every
        // row is bound again.
        feedPresavedData();
        super.onResume();
    }

    /**
     * Formats epoch milliseconds as day, short month name and year in the device's default time
     * zone and locale.
     */
    public static String timestampConverter(String timeStampMilSec){

        java.text.DateFormat sdf = new java.text.SimpleDateFormat("dd-MMM-yyyy");
        // A string that is not a number throws NumberFormatException.
        long l = Long.parseLong(timeStampMilSec) ;
        return sdf.format(new Date(l));
    }

}
