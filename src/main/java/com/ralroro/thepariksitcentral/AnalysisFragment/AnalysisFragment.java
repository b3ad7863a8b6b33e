package com.ralroro.thepariksitcentral.AnalysisFragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.common.io.Files;
import com.ralroro.thepariksitcentral.CheckConnectivity;
import com.ralroro.thepariksitcentral.HeightOfListViewSetter;
import com.ralroro.thepariksitcentral.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalysisFragment extends Fragment {
    /**
     * Assigned only when the list request succeeds; until then it stays null.
     */
    RecyclerView recyclerView;
    private String TAG = AnalysisFragment.class.getSimpleName();
    /**
     * Both credentials fall back to the text "false" when nothing is stored, but the request below
     * is only sent when "uid" exists.
     */
    String username;
    String password;
    /**
     * The adapter is given this same list object, so clearing and refilling it here and then
     * calling notifyDataSetChanged updates the rows.
     */
    List<AnalysisListData> analysisListDataList = new ArrayList<>();
    /**
     * Static, so the field is shared by every instance; it is replaced on each successful list
     * response.
     */
    static AnalysisListAdapter analysisListAdapter;
    /**
     * Last list response, kept so that listAdapterMaker can read it after onResponse stores it.
     */
    JSONObject response;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.d1_fragment_analysis, null);
        SharedPreferences sharedPref = getActivity().getSharedPreferences("RalroroCentral", Context.MODE_PRIVATE);
        username = sharedPref.getString("uid", "false");
        password = sharedPref.getString("pass", "false");
        // Without a connection or a stored uid, no request is made and the inflated layout is
        // returned with an empty list.
        if (new CheckConnectivity(getActivity()).checkConnectivity() && sharedPref.contains("uid")) {
            //Handle ANALYSIS
            AndroidNetworking.initialize(getActivity().getApplicationContext());
            // The tag "AnalysisLoad" must match the one cancelled in onPause.
            AndroidNetworking.post("https://www.exam-portal.example/exam/androidApp/exams/11.echoAllAnalysis.php")
                    .addBodyParameter("uid", username)
                    .addBodyParameter("pass", password)
                    .setTag("AnalysisLoad")
                    .setPriority(Priority.MEDIUM)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response1) {
                            // Views are looked up through the activity rather than rootView, so
                            // this needs the fragment's layout to be attached to the activity.
                            ProgressBar progressBarAnalysis = getActivity().findViewById(R.id.progressBar_analysis);
                            progressBarAnalysis.setVisibility(View.GONE);
                            recyclerView = getActivity().findViewById(R.id.analysis_lists);
                            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
                            recyclerView.setLayoutManager(mLayoutManager);
                            recyclerView.setItemAnimator(new DefaultItemAnimator());
                            // The adapter is attached while the list is still empty;
                            // listAdapterMaker fills it and calls notify.
                            analysisListAdapter = new AnalysisListAdapter(analysisListDataList);
                            recyclerView.setAdapter(analysisListAdapter);
                            response = response1;
                            listAdapterMaker();

                        }

                        @Override
                        public void onError(ANError anError) {
                            // the cancel in onPause also ends here: that is no failure to show
                            if (isResumed()) {
                                ProgressBar progressBarAnalysis = getActivity().findViewById(R.id.progressBar_analysis);
                                progressBarAnalysis.setVisibility(View.GONE);
                                Toast.makeText(getActivity(), "Network Error. Try Again.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
        return rootView;
    }

    /**
     * Rebuilds the row list from response's "data" array. Each entry needs isAnalysisPossible,
     * examid, examname, score, dated and examordpp as strings. A missing key throws JSONException,
     * which ends the loop; rows added before it stay in the list, but notifyDataSetChanged is
     * skipped.
     */
    private void listAdapterMaker() {
        try {
            JSONArray analysisList = response.getJSONArray("data");
            // Clears the list so that a repeated response replaces the rows instead of adding
            // duplicates.
            analysisListDataList.clear();
            for (int i = 0; i < analysisList.length(); i++) {
                JSONObject analysisDetail = analysisList.getJSONObject(i);
                String isAnalysisPossible=analysisDetail.getString("isAnalysisPossible");
                String examid = analysisDetail.getString("examid");

                String examname = analysisDetail.getString("examname");
                // Slashes are removed so that the name stays one path segment, for example "Unit
                // 1/2" becomes "Unit 12". The row itself still shows the unchanged name, because
                // it reads examname again below.
                examname=examname.replaceAll("/", "");
                File mTempFile;
                File analysisLocalFile;
                File path = Environment.getExternalStorageDirectory();
                // This temp path is where fileDownloadManagement saves a download. A file here
                // means a download started but was not moved yet.
                mTempFile = new File(path.getAbsolutePath() + "/RALRORO-CENTRAL/temp/" + examid + "-" + examname + ".pdf");
                analysisLocalFile = new File(path.getAbsolutePath() + "/RALRORO-CENTRAL/ANALYSIS/" + examid + "-" + examname + ".pdf");

                // The checks run in order: a final file beats a temp file, which beats the pending
                // flag. For example, isAnalysisPossible "0" with the final PDF present still gives
                // "downloaded".
                if (analysisLocalFile.exists()) {
                    AnalysisListData analysisListData = new AnalysisListData(analysisDetail.getString("examname"),
                            analysisDetail.getString("score"), analysisDetail.getString("dated"),
                            analysisDetail.toString(), "downloaded", Integer.toString(R.drawable.checked),analysisDetail.getString("examordpp"));
                    analysisListDataList.add(analysisListData);
                } else if (mTempFile.exists()) {
                    AnalysisListData analysisListData = new AnalysisListData(analysisDetail.getString("examname"),
                            analysisDetail.getString("score"), analysisDetail.getString("dated"),
                            analysisDetail.toString(), "downloading", Integer.toString(R.drawable.downloading),analysisDetail.getString("examordpp"));
                    analysisListDataList.add(analysisListData);
                }
                else if(isAnalysisPossible.equals("0")){
                    AnalysisListData analysisListData = new AnalysisListData(analysisDetail.getString("examname"),
                            analysisDetail.getString("score"), analysisDetail.getString("dated"),
                            analysisDetail.toString(), "pending", Integer.toString(R.drawable.hourglass),analysisDetail.getString("examordpp"));
                    analysisListDataList.add(analysisListData);
                }
                else {
                    AnalysisListData analysisListData = new AnalysisListData(analysisDetail.getString("examname"),
                            analysisDetail.getString("score"), analysisDetail.getString("dated"),
                            analysisDetail.toString(), "todownload", Integer.toString(R.drawable.download),analysisDetail.getString("examordpp"));
                    analysisListDataList.add(analysisListData);
                }
            }
            // Called once, after every entry has been added.
            analysisListAdapter.notifyDataSetChanged();
        } catch (JSONException el) {
            el.printStackTrace();
        }
        catch (NullPointerException np){

        }
    }

    /**
     * Shows a dialog with the row's exam name, topic, score, date and a per-subject table. The
     * table is built from the "mark" object, which maps each subject name to an object with
     * totalQues, attempted, correct, incorrect and mark. Rows follow the key order of that JSON
     * object.
     */
    public static void handleAnalysisDetails(View view, Activity activity) {
        final Dialog analysisDetailsDialog = new Dialog(activity);
        analysisDetailsDialog.setContentView(R.layout.d3_fragment_analysis_list_item_details_dialog_box);
        LinearLayout linearLayout = (LinearLayout) view.getParent();
        String detailJSON = ((TextView) linearLayout.findViewById(R.id.detailJSON2)).getText().toString();
        ArrayList<HashMap<String, String>> subjectList = new ArrayList<HashMap<String, String>>();
        try {
            JSONObject analysisDetail = new JSONObject(detailJSON);
            JSONObject marks = analysisDetail.getJSONObject("mark");
            Iterator<String> keys = marks.keys();
            while (keys.hasNext()) {
                String subject = keys.next();
                HashMap<String, String> subjectMap = new HashMap<String, String>();
                // The value is parsed again from its text form, so it works whether it is stored
                // as an object or as a string holding JSON.
                JSONObject subjectDetail = new JSONObject(marks.get(subject).toString());
                subjectMap.put("subject", subject);
                subjectMap.put("totalQues", subjectDetail.getString("totalQues"));
                subjectMap.put("attempted", subjectDetail.getString("attempted"));
                subjectMap.put("correct", subjectDetail.getString("correct"));
                subjectMap.put("incorrect", subjectDetail.getString("incorrect"));
                subjectMap.put("mark", subjectDetail.getString("mark"));
                subjectList.add(subjectMap);
            }
            ListView resultListViewAnalysis = analysisDetailsDialog.findViewById(R.id.resultListViewAnalysis);
            // The key array and the view ID array pair up by position, for example "subject" with
            // subjectName and "mark" with mark.
            ListAdapter listAdapter = new SimpleAdapter(
                    activity, subjectList, R.layout.c61_activity_exam_see_result_list_item,
                    new String[]{"subject", "totalQues", "correct", "incorrect", "mark"},
                    new int[]{R.id.subjectName, R.id.totalQues, R.id.correct, R.id.incorrect, R.id.mark});
            resultListViewAnalysis.setAdapter(listAdapter);
            HeightOfListViewSetter.setDynamicHeight(resultListViewAnalysis);

            ((TextView) analysisDetailsDialog.findViewById(R.id.analysisName1)).setText(analysisDetail.getString("examname"));
            ((TextView) analysisDetailsDialog.findViewById(R.id.forTopic1)).setText(analysisDetail.getString("topic"));
            ((TextView) analysisDetailsDialog.findViewById(R.id.score1)).setText(analysisDetail.getString("score"));
            ((TextView) analysisDetailsDialog.findViewById(R.id.dated1)).setText(analysisDetail.getString("dated"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The dialog can be closed with back or by touching outside it.
        analysisDetailsDialog.setCancelable(true);
        analysisDetailsDialog.setCanceledOnTouchOutside(true);
        analysisDetailsDialog.show();

    }

    /**
     * Opens the row's downloaded analysis PDF in an external viewer, or shows a toast if the file
     * isn't in the ANALYSIS folder.
     */
    public static void handleStartAnalysis(View view, Activity activity) {

        LinearLayout linearLayout = (LinearLayout) view.getParent();
        String detailJSON = ((TextView) linearLayout.findViewById(R.id.detailJSON2)).getText().toString();
        // If parsing fails, both stay empty and the path becomes ".../ANALYSIS/-.pdf".
        String examid = "";
        String examname = "";
        File path = Environment.getExternalStorageDirectory();
        try {

            JSONObject analysisDetail = new JSONObject(detailJSON);
            examid = analysisDetail.getString("examid");
            examname = analysisDetail.getString("examname");
            // Stripped the same way as in listAdapterMaker and fileDownloadManagement, so that all
            // three build the same file name.
            examname = examname.replaceAll("/", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        File analysisPDF = new File(path.getAbsolutePath() + "/RALRORO-CENTRAL/ANALYSIS/" + examid + "-" + examname + ".pdf");
        if (analysisPDF.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The authority must match the app's declared FileProvider. Other apps get a content
            // URI instead of a raw file path.
            Uri pdfUri = FileProvider.getUriForFile(
                    activity,
                    "com.ralroro.thepariksitcentral",
                    analysisPDF);
            intent.setDataAndType(pdfUri, "application/pdf");
            // setFlags replaces all flags, so the read grant has to be added after it. NO_HISTORY
            // keeps the viewer out of the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity,
                        "It seems like you have no PDF Reader installed. \n Please install one for exam analysis.",
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity, "File doesn't exist. \n Download file first.", Toast.LENGTH_SHORT).show();
        }
    }

    public static void handleAnalyzeDownload(View view, Activity activity, String username, String password) {
        LinearLayout linearLayout = (LinearLayout) view.getParent();
        String stateOfStateImg = ((TextView) linearLayout.findViewById(R.id.stateofimg)).getText().toString();
        if (stateOfStateImg.equals("downloaded")) {


            // show() does not block, so the "Already Downloaded" toast below appears while the
            // dialog is open.
            new AlertDialog.Builder(activity)
                    .setTitle("DELETE FILE")
                    .setMessage("Are You Sure to Delete file and download again?")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fileDownloadManagement(activity, linearLayout, username, password);

                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel leaves the row and its files as they are.
                            return;


                        }
                    })
                    .show();
            Toast.makeText(activity, "Already Downloaded", Toast.LENGTH_SHORT).show();

        } else if (stateOfStateImg.equals("pending")) {
            Toast.makeText(activity, "Solution not released yet \n Please wait", Toast.LENGTH_SHORT).show();

        } else if (stateOfStateImg.equals("downloading")) {

            new AlertDialog.Builder(activity)
                    .setTitle("DELETE FILE")
                    .setMessage("Are You Sure to Delete file and download again?")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fileDownloadManagement(activity, linearLayout, username, password);

                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            return;


                        }
                    })
                    .show();
        } else if (stateOfStateImg.equals("todownload")) {
            // No confirmation is needed, since no local file exists yet for this row.
            fileDownloadManagement(activity, linearLayout, username, password);
        }

    }

    /**
     * Returns false at the first permission that is not granted. A null context, null array or
     * empty list gives true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the list request is cancelled here; a row download started with the tag
        // "downloadTest" keeps running.
        AndroidNetworking.forceCancel("AnalysisLoad");
    }

    /**
     * Downloads the row's analysis PDF into the temp folder and moves it into ANALYSIS when done,
     * updating the row's button, state text and progress bar. If storage permissions are missing,
     * it asks for them and does not start a download in this call.
     */
    public static void fileDownloadManagement(Activity activity, LinearLayout linearLayout, String username, String password) {
        String detailJSON = ((TextView) linearLayout.findViewById(R.id.detailJSON2)).getText().toString();
        String examid = "";
        String examname = "";
        try {
            JSONObject analysisDetail = new JSONObject(detailJSON);
            examid = analysisDetail.getString("examid");
            examname = analysisDetail.getString("examname");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Final copies for the anonymous listener. If parsing failed, both are empty, the file is
        // named "-.pdf", and examid is empty in the query.
        final String finalExamid = examid;
        examname = examname.replaceAll("/", "");
        final String finalExamName = examname;

        String[] PERMISSIONS_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

        if (!hasPermissions(activity, PERMISSIONS_STORAGE)) {
            // Uses request code 1.
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, 1);

        } else {
            // uid and pass are URI-encoded; examid is added as is.
            Uri uri = Uri.parse("https://www.exam-portal.example/exam/androidApp/exams/15.pdfDownloadSolutionGenerator.php?uid=" + Uri.encode(username) + "&pass=" + Uri.encode(password) + "&examid=" + examid);
            final ImageButton analyze_download = linearLayout.findViewById(R.id.analyze_download);
            final TextView stateOfImg = linearLayout.findViewById(R.id.stateofimg);
            final ProgressBar progressBar = linearLayout.findViewById(R.id.pbar);
            final ImageButton stepNi = linearLayout.findViewById(R.id.stepni);

            // Resolves to the same temp folder that onDownloadComplete and listAdapterMaker build
            // from getExternalStorageDirectory.
            String dirPath = Environment.getExternalStoragePublicDirectory("RALRORO-CENTRAL/temp/").getAbsolutePath();

            Toast.makeText(activity, "Downloading File. Please Wait.", Toast.LENGTH_SHORT).show();

            analyze_download.setVisibility(View.GONE);
            // The state changes before the request, so a second tap during the download goes
            // through the confirmation branch.
            stateOfImg.setText("downloading");
            progressBar.setVisibility(View.VISIBLE);

            AndroidNetworking.download(uri.toString(), dirPath, examid + "-" + examname + ".pdf")
                    .setTag("downloadTest")
                    .setPriority(Priority.MEDIUM)
                    .build()
                    .setDownloadProgressListener(new DownloadProgressListener() {
                        @Override
                        public void onProgress(long bytesDownloaded, long totalBytes) {
                            Log.e("bytes down", String.valueOf(bytesDownloaded));
                        }
                    })
                    .startDownload(new DownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            File mSRCFile;
                            File mSetFile;
                            File path = Environment.getExternalStorageDirectory();
                            mSRCFile = new File(path.getAbsolutePath() + "/RALRORO-CENTRAL/temp/" + finalExamid + "-" + finalExamName + ".pdf");
                            mSetFile = new File(path.getAbsolutePath() + "/RALRORO-CENTRAL/ANALYSIS/" + finalExamid + "-" + finalExamName + ".pdf");
                            // Creates the ANALYSIS folder first, because a move into a folder that
                            // does not exist fails.
                            mSetFile.getParentFile().mkdirs();
                            try {
                                // If Guava's move throws, a plain renameTo is tried. Only when
                                // that also fails is the error path run and the success UI
                                // skipped.
                                Files.move(mSRCFile, mSetFile);
                            } catch (IOException e) {
                                if (!mSRCFile.renameTo(mSetFile)) {
                                    // Reuses the listener's own error handling, so the row resets
                                    // the same way as after a network failure.
                                    onError(new ANError(e));
                                    return;
                                }
                                e.printStackTrace();
                            }
                            analyze_download.setImageResource(R.drawable.checked);
                            analyze_download.setVisibility(View.VISIBLE);
                            // "downloaded" makes later taps ask before downloading again, and lets
                            // handleStartAnalysis find the file.
                            stateOfImg.setText("downloaded");
                            progressBar.setVisibility(View.GONE);
                            stepNi.setVisibility(View.VISIBLE);
                            Toast.makeText(activity, "Analysis Download Complete", Toast.LENGTH_SHORT).show();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                        }
                                    });
                                }
                            }, 5000);
                        }

                        @Override
                        public void onError(ANError error) {
                            // handle error
                            Log.e("errr", error.toString());
                            // The state text is left as "downloading", so the next tap shows the
                            // confirmation dialog.
                            analyze_download.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(activity, "Analysis Download Failed. Try Again.", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Streams src into dst in 1024-byte chunks, which truncates and overwrites any existing dst.
     * The finally blocks close the output and then the input, even when a read or write throws.
     * The loop ends when read returns -1 at end of file.
     */
    public static void copy(File src, File dst) throws IOException {
        FileInputStream in = new FileInputStream(src);
        try {
            FileOutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
