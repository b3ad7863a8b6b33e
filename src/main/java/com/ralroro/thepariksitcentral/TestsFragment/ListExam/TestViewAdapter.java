/*
 * Shows each listed exam as a row whose single button's text is its state: DOWNLOAD, DOWNLOADING,
 * a countdown, START TEST, RESUME TEST or SUBMIT. onBindViewHolder picks that text from whether
 * the exam's folder exists, whether an attempt is saved under the exam id in the
 * RalroroExamManagement preferences, and the start time against SecureTimer's clock. The click
 * handler acts on whatever text the button shows when it is clicked. downloadZip fetches the zip,
 * unpacks it into a folder named by the exam id, deletes the zip and rebinds every row. The
 * downloading set and the button tag keep progress correct when rows are recycled.
 */
package com.ralroro.thepariksitcentral.TestsFragment.ListExam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.google.gson.Gson;
import com.krishna.securetimer.SecureTimer;
import com.ralroro.thepariksitcentral.AdditionalStuffs.DeleteFileAndDirectory;
import com.ralroro.thepariksitcentral.AdditionalStuffs.UnZip;
import com.ralroro.thepariksitcentral.R;
import com.ralroro.thepariksitcentral.TestsFragment.EXAM.ExamEndsSubmitPage;
import com.ralroro.thepariksitcentral.TestsFragment.EXAM.ExamObject;
import com.ralroro.thepariksitcentral.TestsFragment.GeneralInstructions;
import com.ralroro.thepariksitcentral.Utils;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TestViewAdapter extends RecyclerView.Adapter<TestViewAdapter.MyViewHolder> implements View.OnClickListener {

    private List<TestItem> testNodes;
    String TAG = "TestViewAdapter";
    private Activity activity;
    /**
     * Overwritten by each bind that finds a saved attempt, so it holds the attempt of the last
     * such row bound.
     */
    ExamObject examObject = new ExamObject();
    /** Ids of the exams whose zip is downloading, so a row bound again does not offer DOWNLOAD. */
    private Set<String> downloading = new HashSet<>();

    @Override
    public void onClick(View view) {
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView topic, duration, max_mark, detailsJSON;  // ids
        Button button;  // id

        MyViewHolder(View itemView) {
            super(itemView);
            topic = itemView.findViewById(R.id.test_topic);
            duration = itemView.findViewById(R.id.test_duration);
            max_mark = itemView.findViewById(R.id.max_mark);
            detailsJSON = itemView.findViewById(R.id.detailJSON);
            button = itemView.findViewById(R.id.button_test_start);
        }
    }

    TestViewAdapter(List<TestItem> nodes, Activity activity) {
        this.testNodes = nodes;
        this.activity = activity;
        // Initialised here because bind computes the countdown from SecureTimer's clock.
        SecureTimer.with(activity).initialize();
    }

    @Override
    public TestViewAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.c2_fragment_tests_list_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final TestViewAdapter.MyViewHolder holder, final int position) {
        TestItem node = testNodes.get(position);
        holder.topic.setText(node.getExamname());
        holder.duration.setText(node.getDuration() + " minutes");
        holder.max_mark.setText(node.getMaxMark());
        Gson gson = new Gson();
        // The whole item goes into a row view as JSON so handleDetailsButton in TestsFragment can
        // read it back for the details dialog.
        String json = gson.toJson(node);
        holder.detailsJSON.setText(json);
        Log.e(TAG, "Position:" + position + "Item:" + json);

        SharedPreferences prefs = activity.getSharedPreferences("RalroroExamManagement", Context.MODE_PRIVATE);
        String fileName = node.getId();
        // A download writes its progress only on a button still tagged with its exam.
        holder.button.setTag(fileName);

        // getExamordpp must not be null here, since equals is called on it.
        if (node.getExamordpp().equals("exam")) {
            holder.topic.setTextColor(Color.parseColor("#FF4081"));
        } else {
            holder.topic.setTextColor(Color.GRAY);
        }

        holder.button.setOnClickListener(view -> {
            // Text is read at click time rather than bind time, so a START TEST set by a finished
            // download is honoured without a rebind.
            String buttonText = holder.button.getText().toString();
            if (buttonText.equals("DOWNLOAD")) {
                Toast.makeText(activity, "Downloading", Toast.LENGTH_SHORT).show();
                String size = node.getZipsize();
                // A size of "false" is replaced by Utils.defaultZipSize so the progress division
                // in downloadZip gets a number.
                if (size.equals("false")) {
                    size = Utils.defaultZipSize;
                }
                holder.button.setText("DOWNLOADING");
                // Recorded before the download starts so a rebind during it shows DOWNLOADING
                // instead of offering a second download.
                downloading.add(fileName);
                downloadZip(fileName, size, holder.button);

            } else if (buttonText.equals("START TEST") || buttonText.equals("RESUME TEST")) {
                Intent intent = new Intent(activity, GeneralInstructions.class);
                // The activity receives the item as JSON, not the saved attempt.
                intent.putExtra("testItem", gson.toJson(node));
                activity.startActivity(intent);

            } else if (buttonText.equals("SUBMIT")) {
                // Read this item's own saved exam, not the one bound last
                ExamObject submitObject = gson.fromJson(prefs.getString(fileName, ""), ExamObject.class);
                Intent intent = new Intent(activity, ExamEndsSubmitPage.class);
                intent.putExtra("extras", gson.toJson(submitObject));
                activity.startActivity(intent);
            }
        });

        //--------------- Control to show the message ---------///
        if (!Utils.getDirectoryForExams(activity, fileName).exists()) {
            // No folder means not yet downloaded; an id in the downloading set keeps DOWNLOADING
            // on a row bound again mid-download.
            holder.button.setText(downloading.contains(fileName) ? "DOWNLOADING" : "DOWNLOAD");
        } else {
            // A saved attempt wins over the start time: COMPLETED or MALPRACTICE offers SUBMIT,
            // any other status offers RESUME TEST.
            if (prefs.contains(fileName)) {
                String message = prefs.getString(fileName, "");
                examObject = gson.fromJson(message, ExamObject.class);
                if ("COMPLETED".equals(examObject.getStatus()) || "MALPRACTICE".equals(examObject.getStatus())){
                    holder.button.setText("SUBMIT");
                } else {
                    holder.button.setText("RESUME TEST");
                }
            } else {
                // startsat is in seconds and the clock in milliseconds, so diff is the
                // milliseconds left until start; zero or more shows a countdown.
                Long diff = (1000 * node.getStartsat()) - SecureTimer.with(activity).getCurrentTimeInMillis();

                if (diff >= 0) {
                    Time time = new Time();
                    // Example: diff 5,430,000 gives 5430 s; normalize turns that into 1 h 30 m 30
                    // s, hour is 5430 / 3600 = 1, and the text reads After 1h 30m.
                    time.second = (int) Math.round(diff / 1000.0);
                    Log.e("Count", String.valueOf(time.second));
                    time.normalize(true);
                    String hour, minute, second;
                    // Whole hours come from the seconds themselves, since normalising moves whole
                    // days into the date.
                    hour = String.valueOf(Math.round(diff / 1000.0) / 3600);
                    minute = String.valueOf(time.minute);
                    second = String.valueOf(time.second);
                    // Under an hour the seconds are shown too, and under a minute only the
                    // seconds, e.g. 45 s reads After 45s.
                    if (hour.equals("0")) {
                        if (minute.equals("0")) {
                            holder.button.setText("After " + second + "s");
                        } else {
                            holder.button.setText("After " + minute + "m" + " " + second + "s");
                        }
                    } else {
                        holder.button.setText("After " + hour + "h" + " " + minute + "m");
                    }
                } else {
                    // Start time has passed and nothing is saved, so the exam is ready to begin.
                    holder.button.setText("START TEST");
                }
            }
        }
    }

    /**
     * Downloads one exam's zip as <id>.zip into the exams directory and, when it completes,
     * unpacks it into a folder named by the id beside it; button is the row's button at the moment
     * of the click.
     */
    private void downloadZip(final String examid, final String expectedSize, Button button) {
        final String examsDir;
        examsDir = Utils.getDirectoryForExams(activity, "").getAbsolutePath();
        String zipFileName = (examid + ".zip");
        File zipFile = Utils.getDirectoryForExams(activity, zipFileName);
        File direct = zipFile.getParentFile();
        // Creates the zip's parent directory so the download has a place to write.
        direct.mkdirs();

        AndroidNetworking.download("https://www.examportal.example/exam/androidApp/exams/01.downloadZip.php?examId=" + examid, examsDir, zipFileName).setTag("downloadExam").setPriority(Priority.MEDIUM).build().setDownloadProgressListener((bytesDownloaded, totalBytes) -> {
            // Percent is measured against expectedSize, not totalBytes: 2,500,000 of 10,000,000
            // gives 25. expectedSize must be a nonzero number for this division.
            long per = (bytesDownloaded * 100) / Long.valueOf(expectedSize);
                    String text = "Downloading " + "\n" + " (" + String.valueOf(per) + "%" + ")";
            // The holder may show another exam after recycling; the tag check keeps this exam's
            // progress off that row.
            if (examid.equals(button.getTag()))
                button.setText(text);
            Log.e("TAG", bytesDownloaded + "/" + totalBytes + "/" + expectedSize);
        }).startDownload(new DownloadListener() {

            DeleteFileAndDirectory deleteFileAndDirectory = new DeleteFileAndDirectory();

            @Override
            public void onDownloadComplete() {
                // Removed once the bytes have arrived so later binds stop showing DOWNLOADING.
                downloading.remove(examid);
                button.setText("UNZIPPING...");
                UnZip unZip = new UnZip();
                // Unzip reports its outcome as a string; any result other than "success" removes
                // the partly made folder so bind shows DOWNLOAD again.
                String result = unZip.unzip(zipFile.getAbsolutePath(), examsDir + File.separator  + examid);
                if (result.equals("success")) {
                    Toast.makeText(activity, "Exam Ready", Toast.LENGTH_SHORT).show();
                    button.setText("START TEST");
                } else {
                    Toast.makeText(activity, "Something went wrong. Please Redownload", Toast.LENGTH_SHORT).show();
                    deleteFileAndDirectory.deleteRecursive(new File(examsDir + File.separator + examid));
                    button.setText("DOWNLOAD");
                }
                // The zip is deleted on both outcomes; only the unpacked folder is kept.
                deleteFileAndDirectory.deleteRecursive(zipFile);
                // Rebinding every row recomputes each button from disk and preferences, replacing
                // the texts set just above.
                notifyDataSetChanged();
            }

            @Override
            public void onError(ANError anError) {
                // Removes both the partial folder and the zip so a retry starts from nothing and
                // bind finds no folder.
                deleteFileAndDirectory.deleteRecursive(new File(examsDir + File.separator + examid));
                deleteFileAndDirectory.deleteRecursive(zipFile);
                Toast.makeText(activity, "Download Failed...Pls Try Again", Toast.LENGTH_SHORT).show();
                button.setText("DOWNLOAD");
                Log.e("TAG", anError.toString());
                downloading.remove(examid);
                notifyDataSetChanged();
            }
        });
    }


    // Setting new items to the adapter:-
    public void setItems(List<TestItem> testNodes1) {
        // Replaces the list reference only; both callers call notifyDataSetChanged afterwards.
        this.testNodes = testNodes1;
    }


    @Override
    public int getItemCount() {
        return testNodes.size();
    }
}
