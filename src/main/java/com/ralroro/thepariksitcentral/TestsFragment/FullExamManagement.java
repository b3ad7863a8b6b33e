/*
 * Runs one timed exam screen for an ExamObject. startTask wires the views, lists the subjects in
 * the navigation drawer and opens a subject through populateSubjectQuestions, which rebuilds the
 * ViewPager and the answer listeners. Answers are stored as keys on the QASet entries of
 * examObject's question map: a letter or typed number, "Z" for cleared and "Y" for marked for
 * review. Palette buttons are recoloured to match each key. The countdown keeps timeLeft current,
 * and the host's onPause/onResume save the exam as JSON under its id and send it to the submit
 * page once it is COMPLETED or MALPRACTICE. startTimer, run from onResume, must come before
 * onPause, onDestroy or any submit, since each of these cancels countDown.
 */
package com.ralroro.thepariksitcentral.TestsFragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.androidnetworking.AndroidNetworking;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.ralroro.thepariksitcentral.R;
import com.ralroro.thepariksitcentral.TestsFragment.EXAM.DrawerButtonCookerClickable;
import com.ralroro.thepariksitcentral.TestsFragment.EXAM.ExamEndsSubmitPage;
import com.ralroro.thepariksitcentral.TestsFragment.EXAM.ExamObject;
import com.ralroro.thepariksitcentral.TestsFragment.EXAM.QASet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

class FullExamManagement {
    private RelativeLayout COMPREHENSION, INTEGER, MCQ;
    private String qtype;
    private ExamQuestionAdapter examQuestionAdapter;
    private String liveQuestion;
    private TextView logQuestionNo, tvforinteger;
    private String TAG = FullExamManagement.class.getSimpleName();
    /**
     * 1-based number of the question on screen; together with savingSubject it tells every answer
     * listener which QASet to write.
     */
    Integer savingQuestionNo = 1;
    private String savingAnswerKey;
    String savingSubject;
    private SharedPreferences prefs, examPrefs;
    private SharedPreferences.Editor editor, examEditor;
    private TextView timer, timerHidden;
    private CountDownTimer countDown;
    /**
     * Replaced by the exam's stored time in startTask and again in onResume, then updated by each
     * timer tick.
     */
    private Long timeLeft = Long.valueOf("3600000"); //in Milli Seconds, 3600000 = 1 Hr.
    private Activity activity;
    private Toolbar toolbar;
    private DrawerLayout drawer;
    private AppCompatImageView imgDisplay;
    private Gson gson = new Gson();
    private ExamObject examObject;
    private String examId;
    private Boolean isExam;
    /**
     * 1-based question to reopen after recreation; null leaves the pager on question 1.
     */
    private Integer prevQuestion;
    private String prevSubject;
    private ActionBar actionBar;

    FullExamManagement(Activity activity, Toolbar toolbar, DrawerLayout drawer, ActionBar actionBar, ExamObject examObject, String prevSubject, Integer prevQuestion) {
        this.toolbar = toolbar;
        this.drawer = drawer;
        this.activity = activity;
        this.examObject = examObject;
        this.prevQuestion = prevQuestion;
        this.prevSubject = prevSubject;

        AndroidNetworking.initialize(activity.getApplicationContext());
    }

    void startTask() {
        Log.e("TAG", "Task Started");

        imgDisplay = activity.findViewById(R.id.exam_question);
        logQuestionNo = activity.findViewById(R.id.logQuestionNo);
        // Both names point to the same layout, so hiding the MCQ panel also hides the
        // comprehension panel.
        COMPREHENSION = MCQ = activity.findViewById(R.id.relLay);
        INTEGER = activity.findViewById(R.id.forInteger);
        tvforinteger = activity.findViewById(R.id.forIntegerTextView);

        Button submitExam = activity.findViewById(R.id.btn_final_submit);
        submitExam.setOnClickListener(view -> {
            confirmSubmit();
        });

        FrameLayout f = activity.findViewById(R.id.image_frame);
        // The question frame fills the screen below the status bar and action bar, for example
        // 1920 - 63 - 168 = 1689 px.
        int height = getScreenHeight(activity) - getStatusBarHeight() - getActionBarHeight(activity.getApplicationContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        f.setLayoutParams(layoutParams);

        HashMap<String, ArrayList<QASet>> quesArray = examObject.getQuesArray();
        examId = examObject.getExamId();
        timeLeft = examObject.getTimeLeft();
        // True only when the type is exactly "exam"; any other value skips starting and stopping
        // the minimise notification service.
        isExam = "exam".equals(examObject.getExamOrDpp());
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        // Each subject becomes a drawer item whose title is that subject. The selection listener
        // looks the title up in quesArray, so titles must match the map keys.
        for (String subject : examObject.getSubjects()) {
            menu.add(R.id.subjects, 0, 0, subject);
        }

        timer = activity.findViewById(R.id.examTimer);
        timerHidden = activity.findViewById(R.id.examTimerHidden);
        examPrefs = activity.getSharedPreferences("RalroroExamManagement", Context.MODE_PRIVATE);
        examEditor = examPrefs.edit();
        prefs = activity.getApplicationContext().getSharedPreferences("RalroroCentral", Context.MODE_PRIVATE);
        editor = prefs.edit();

        ViewPager viewPager = activity.findViewById(R.id.questionPopulatorPager);
        DrawerLayout drawer_layout = activity.findViewById(R.id.drawer_layout);
        // Opens the saved subject and question after recreation, else the first listed subject at
        // question 1, so getSubjects() must not be empty.
        populateSubjectQuestions(prevSubject != null ? prevSubject : examObject.getSubjects().get(0), quesArray, viewPager, 1);
        // Converts to a 0-based page index; when this differs from the page on screen, the
        // listener registered in populateSubjectQuestions refreshes the label and the stored
        // answer.
        if (prevQuestion != null) {
            viewPager.setCurrentItem(prevQuestion - 1);
        }
        navigationView.setNavigationItemSelectedListener(
                menuItem -> {
                    // Tapping a subject always reopens it at question 1.
                    populateSubjectQuestions(menuItem.getTitle().toString(), quesArray, viewPager, 1);
                    // close drawer when item is tapped
                    drawer_layout.closeDrawer(Gravity.START);

                    return true;
                });
    }

    /**
     * YES sets COMPLETED before saving, so the stored JSON and the submit page carry the final
     * status.
     */
    private void confirmSubmit() {
        new AlertDialog.Builder(activity)
                .setTitle("Are you sure?")
                .setMessage("Are you sure?")
                .setPositiveButton("YES", (dialog, which) -> {
                    examObject.setStatus("COMPLETED");
                    startSubmitActivity();
                    dialog.dismiss();

                })
                .setNegativeButton("NO", (dialog, which) -> {
                    dialog.dismiss();
                })
                .create().show();
    }

    /**
     * Copies the last ticked time into the object and writes the JSON synchronously with commit,
     * then passes the same JSON as "extras". The timer is cancelled so its onFinish cannot submit
     * a second time, and lock task mode is left before the next activity starts.
     */
    private void startSubmitActivity() {
        examObject.setTimeLeft(timeLeft);
        String json = gson.toJson(examObject);
        examEditor.putString(examObject.getExamId(), json);
        examEditor.commit();

        Intent endsubmitintent = new Intent(activity, ExamEndsSubmitPage.class);
        endsubmitintent.putExtra("extras", json);
        countDown.cancel();
        activity.stopLockTask();
        activity.startActivity(endsubmitintent);
    }

    /**
     * quesno is the 0-based page index. The text before "- " is kept and index + 1 is appended, so
     * selecting page 4 turns "Physics- 3" into "Physics- 5".
     */
    private void manageQuesNoActionBar(Toolbar toolbar, Integer quesno) {
        String subject = Objects.requireNonNull(logQuestionNo.getText()).toString().split("- ")[0];
        logQuestionNo.setText(subject + "- " + (++quesno));
    }

    /**
     * Resets the label to question 1 of the newly opened subject.
     */
    private void manageQuesNoActionBar(Toolbar toolbar, CharSequence subject) {
        logQuestionNo.setText(subject + "- 1");
    }

    /**
     * num is 1-based. The key is written into examObject's QASet, and then the palette button is
     * recoloured. markQuestionPalette reads qtype, which follows the question last shown by
     * rePopulateAnswer.
     */
    private void saveAnsKeys(String subject, Integer num, String e) {
        ArrayList<QASet> qasets = examObject.getQuesArray().get(subject);
        QASet qaSet = qasets.get(num - 1);
        qaSet.setKey(e);
        markQuestionPalette(num, e);
    }

    /**
     * Reads the stored key and type of question num and sets qtype, which markQuestionPalette and
     * the clear and review buttons rely on. It then shows either the integer panel or the option
     * panel and restores the answer. An empty key is saved as "Z", so a question counts as
     * unanswered once it has been viewed.
     */
    private void rePopulateAnswer(String subject, Integer num) {
        String key = examObject.getQuesArray().get(subject).get(num - 1).getKey();
        qtype = examObject.getQuesArray().get(subject).get(num - 1).getType();
        if (qtype.equals("INTEGER")) {
            Toast.makeText(activity, "NUMERICAL TYPE", Toast.LENGTH_SHORT).show();
            MCQ.setVisibility(View.INVISIBLE);
            INTEGER.setVisibility(View.VISIBLE);

            // The local key is still "" after this save, so the next check shows the prompt text.
            if (key.equals("")) {
                saveAnsKeys(subject, num, "Z");
            }
            if (key.equals("") || key.equals("Z") || key.equals("Y"))
                tvforinteger.setText("Click to Answer");
            else
                tvforinteger.setText(key);

        } else if (qtype.equals("MULTIPLEOPTION") || qtype.equals("MATRIX")) {

        } else {
            INTEGER.setVisibility(View.INVISIBLE);
            MCQ.setVisibility(View.VISIBLE);
            RadioButton checkboxA = activity.findViewById(R.id.checkBoxA);
            RadioButton checkboxB = activity.findViewById(R.id.checkBoxB);
            RadioButton checkboxC = activity.findViewById(R.id.checkBoxC);
            RadioButton checkboxD = activity.findViewById(R.id.checkBoxD);
            RadioButton checkboxY = activity.findViewById(R.id.checkBoxY);
            RadioButton checkboxZ = activity.findViewById(R.id.checkBoxZ);


            // Checking a button here can fire the RadioGroup listener set in
            // populateSubjectQuestions, which saves the same key again.
            switch (key) {
                case "A":
                    checkboxA.setChecked(true);
                    break;
                case "B":
                    checkboxB.setChecked(true);
                    break;
                case "C":
                    checkboxC.setChecked(true);
                    break;
                case "D":
                    checkboxD.setChecked(true);
                    break;
                case "Z":
                    checkboxZ.setChecked(true);
                    break;
                // A question that was never opened has an empty key; it is shown as cleared and
                // saved as "Z".
                case "":
                    checkboxZ.setChecked(true);
                    saveAnsKeys(subject, num, "Z");
                    break;
                case "Y":
                    checkboxY.setChecked(true);
                    break;
                default:
                    Toast.makeText(activity, "Its Dangerous, Contact Ravi", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Finds the palette button tagged "button" + num. For integer questions, any non-empty key
     * other than "Z" or "Y" is green, for example "12.5". "Z" is red, "Y" is yellow and "" is
     * grey.
     */
    private void markQuestionPalette(Integer num, String key) {
        LinearLayout myLayout
                = activity.findViewById(R.id.questionPaletteFull);

        Button btn = myLayout.findViewWithTag("button" + num.toString());
        if (qtype.equals("INTEGER")) {
            if (key.equals("")) {
                btn.setBackground(activity.getResources().getDrawable(R.drawable.button_grey));
            } else if (key.equals("Z")) {
                btn.setBackground(activity.getResources().getDrawable(R.drawable.button_red));
            } else if (key.equals("Y")) {
                btn.setBackground(activity.getResources().getDrawable(R.drawable.button_yellow));
            } else {
                btn.setBackground(activity.getResources().getDrawable(R.drawable.button_green));
            }

        } else {
            // For the other types only A to D count as answered; any other key, including "",
            // falls to grey.
            switch (key) {

                case "A":
                case "B":
                case "C":
                case "D":
                    btn.setBackground(activity.getResources().getDrawable(R.drawable.button_green));
                    break;

                case "Z":
                    btn.setBackground(activity.getResources().getDrawable(R.drawable.button_red));
                    break;
                case "Y":
                    btn.setBackground(activity.getResources().getDrawable(R.drawable.button_yellow));
                    break;
                default:
                    btn.setBackground(activity.getResources().getDrawable(R.drawable.button_grey));
            }
        }
    }

    /**
     * Passes style resource 0 (a new TypedValue's data), so the size comes from the context's
     * theme; the result is 0 if the attribute is not set.
     */
    private static int getActionBarHeight(Context context) {
        final int[] ATTRS = new int[]{R.attr.actionBarSize};
        final TypedArray ta = context.obtainStyledAttributes(new TypedValue().data, ATTRS);
        final int toolBarHeight = ta.getDimensionPixelSize(0, 0);
        ta.recycle();
        return toolBarHeight;
    }

    /**
     * @param activity the activity
     * @return screen height in pixels
     */
    private static int getScreenHeight(Activity activity) {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * @return the status bar height in pixels
     */
    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension and falls back to 0 when it is not
        // found.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * i is the 1-based question number to open. Every call rebuilds the adapter and the palette
     * buttons and registers the listeners again, in place of the earlier ones.
     */
    private void populateSubjectQuestions(String subject, HashMap<String, ArrayList<QASet>> quesArray, ViewPager viewPager, Integer i) {

        // All listeners below read these two fields at event time, not the parameters, so they act
        // on whichever subject and page are on screen.
        savingSubject = subject;
        savingQuestionNo = i;
        DrawerButtonCookerClickable drawerButtonCookerClickable =
                new DrawerButtonCookerClickable(activity, viewPager, drawer, examObject, subject);
        drawerButtonCookerClickable.cookButton();

        // Clears any image left from the previous subject before the new adapter is set.
        imgDisplay.setImageDrawable(null);
        manageQuesNoActionBar(toolbar, subject);
        // Runs before the adapter is set, so qtype and the visible answer panel already match
        // question i.
        rePopulateAnswer(subject, i);
        viewPager.setAdapter(examQuestionAdapter = new ExamQuestionAdapter(activity, quesArray.get(subject)));
        // i is 1-based and the pager is 0-based.
        viewPager.setCurrentItem(i - 1);

        // The listener of the previous subject is removed first, so each page change runs once.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // i is the 0-based page; savingQuestionNo is set before rePopulateAnswer so later
                // saves go to this question.
                manageQuesNoActionBar(toolbar, i);
                savingQuestionNo = i + 1;
                rePopulateAnswer(savingSubject, savingQuestionNo);
            }


            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        RadioGroup radioGroup = activity.findViewById(R.id.abcd_option);
        // Each radio button's tag is its key. clearCheck reports id -1, which finds no view, so
        // nothing is saved for it.
        radioGroup.setOnCheckedChangeListener((radioGroup1, checkedId) -> {
            RadioButton radioButton1 = radioGroup1.findViewById(checkedId);
            if (null != radioButton1) {
                savingAnswerKey = String.valueOf(radioButton1.getTag());
                saveAnsKeys(savingSubject, savingQuestionNo, savingAnswerKey);
            }
        });

        //FOR THE INTEGER TYPE

        tvforinteger.setOnClickListener(view -> {
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            // Creating a new Edit Text
            final EditText edittext = new EditText(activity);
            edittext.setHint("Your Answer...");
            // Signed decimals are allowed. OK stores the raw text, so empty text becomes key ""
            // (grey), which rePopulateAnswer turns into "Z" on the next visit.
            edittext.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            alertDialog.setView(edittext);
            alertDialog.setPositiveButton("OK",
                    (dialog, which) -> {
                        String YouEditTextValue = edittext.getText().toString();
                        saveAnsKeys(savingSubject, savingQuestionNo, YouEditTextValue);
                        tvforinteger.setText(YouEditTextValue);
                    });

            alertDialog.setNegativeButton("Cancel",
                    (dialog, which) -> {

                    });

            alertDialog.show();
        });

        ImageButton button_clear_response = activity.findViewById(R.id.button_clear_response);
        ImageButton button_next = activity.findViewById(R.id.button_next);
        ImageButton button_previous = activity.findViewById(R.id.button_prev);
        ImageButton button_mark_review = activity.findViewById(R.id.button_mark_review);

        //If clear response then answer is Z
        button_clear_response.setOnClickListener(
                v -> {
                    if (qtype.equals("INTEGER"))
                        tvforinteger.setText("Click to Answer");
                    radioGroup.clearCheck();
                    saveAnsKeys(savingSubject, savingQuestionNo, "Z");
                }

        );

        // ViewPager clamps the index at either end. Each real page change goes through
        // onPageSelected, which updates the label and the answer.
        button_next.setOnClickListener(v ->
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true));

        button_previous.setOnClickListener(v ->
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true));

        //If Mark for review then answer is Y
        button_mark_review.setOnClickListener(v -> {
            if (qtype.equals("INTEGER"))
                tvforinteger.setText("Click to Answer");
            radioGroup.clearCheck();
            saveAnsKeys(savingSubject, savingQuestionNo, "Y");
                    Toast.makeText(activity, "You have marked this question for reviewing later.", Toast.LENGTH_SHORT).show();
                }
        );

    }

    public void onDestroy() {
        countDown.cancel();
    }


    /**
     * Every pause counts as one minimise. Once the count has reached 10, the next pause of a running
     * exam sets MALPRACTICE instead of counting again; a COMPLETED exam keeps its status.
     */
    public void onPause() {
        // Stopping the timer here means timeLeft keeps the value of the last tick while the app is
        // away.
        countDown.cancel();
        if (!"COMPLETED".equals(examObject.getStatus()) && !"MALPRACTICE".equals(examObject.getStatus()))
            examObject.setStatus("PAUSED");
        if (examObject.getNoOfTimesMinimised() >= 10 && !"COMPLETED".equals(examObject.getStatus())) {
            examObject.setStatus("MALPRACTICE");
        } else {
            examObject.setNoOfTimesMinimised(examObject.getNoOfTimesMinimised() + 1);
        }
        // The saved JSON carries the updated status, minimise count and time left, so onResume or
        // a later launch restarts from them.
        examObject.setTimeLeft(timeLeft);
        String json = gson.toJson(examObject);
        examEditor.putString(examObject.getExamId(), json);
        examEditor.commit();
        Intent notify_service = new Intent(activity, NotifyExamMinimised.class);
        notify_service.putExtra("eid", examId);
        notify_service.putExtra("ename", examObject.getExamName());
        // The notification service starts only for exams that are still PAUSED, not for ones just
        // set to MALPRACTICE.
        if (isExam && "PAUSED".equals(examObject.getStatus())) {
            activity.startService(notify_service);
        }
    }

    public void onResume() {

        // Restarts the countdown from the time saved at the last pause.
        timeLeft = examObject.getTimeLeft();
        startTimer();
        if (isExam)
            activity.stopService(new Intent(activity, NotifyExamMinimised.class));
        // Reads a separate entry, examId + "status", in the same store; the JSON entry saved by
        // this class does not set it.
        if ("MALPRACTICE".equals(examPrefs.getString(examId + "status", ""))) {
            examObject.setStatus("MALPRACTICE");
        }
        // A COMPLETED or MALPRACTICE exam is submitted as soon as it resumes; otherwise its status
        // becomes RESUMED.
        if ("COMPLETED".equals(examObject.getStatus()) || "MALPRACTICE".equals(examObject.getStatus())) {
            Toast.makeText(activity, "Exam Terminated due to Inappropriate action", Toast.LENGTH_LONG).show();
            startSubmitActivity();
        } else {
            examObject.setStatus("RESUMED");
        }
    }

    public void startTimer() {
        // Ticks once a second. The field takes the timer's own remaining time at each tick, so a
        // pause saves the time left at the last tick.
        countDown = new CountDownTimer(timeLeft, 1000) {
            public void onTick(long millisUntilFinished) {
                Time endTime = new Time();
                // Rounds the milliseconds to whole seconds and lets normalize carry them into
                // minutes and hours. For example, 3725400 ms gives 3725 s, shown as 1:02:05, while
                // anything under an hour shows only mm:ss, such as 59:59.
                endTime.second = (int) (Math.round((double) millisUntilFinished / 1000));
                endTime.normalize(true);
                String hour = String.valueOf(endTime.hour);
                String minute = String.valueOf(endTime.minute);
                String second = String.valueOf(endTime.second);
                if (second.length() < 2) {
                    second = "0" + second;
                }
                if (minute.length() < 2) {
                    minute = "0" + minute;
                }
                if (hour.equals("0"))
                    timer.setText(String.format("%s:%s", minute, second));
                else
                    timer.setText(String.format("%s:%s:%s", hour, minute, second));

                // The hidden view holds the raw milliseconds left.
                timerHidden.setText(String.valueOf(millisUntilFinished));
                timeLeft = millisUntilFinished;
            }

            // Running out of time submits the exam as COMPLETED.
            public void onFinish() {
                examObject.setStatus("COMPLETED");
                startSubmitActivity();
            }
        }.start();
    }
}
