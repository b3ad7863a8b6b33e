/*
 * Runs one test or exam full screen. onCreate reads the TestItem from the "testItem" extra, sets
 * the orientation from the "orientation" extra, and fills the drawer header with the stored
 * student name, id and profile picture. It then loads or creates the ExamObject kept in
 * "RalroroExamManagement" under the exam id. That object, the toolbar, the drawer and any saved
 * subject and question go to FullExamManagement, to which the activity forwards its resume, pause,
 * destroy and saved-state steps. Items marked "exam" enter lock task mode on API 23 and above;
 * while it is locked or pinned, back is refused, and rapid taps on the student id open a password
 * dialog that can stop it.
 */
package com.ralroro.thepariksitcentral.TestsFragment;

import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.ralroro.thepariksitcentral.R;
import com.ralroro.thepariksitcentral.TestsFragment.EXAM.ExamObject;
import com.ralroro.thepariksitcentral.TestsFragment.EXAM.MakeTestItemToExamObject;
import com.ralroro.thepariksitcentral.TestsFragment.ListExam.TestItem;

import java.util.Objects;

public class ExamActivity extends AppCompatActivity implements LifecycleObserver {
    String TAG="ExamActivity";
    /**
     * Defaults until onCreate copies the id and name from the TestItem; examId is also the
     * preference key of the stored ExamObject.
     */
    String examId="GEN";
    String examName="RALRORO";
    TestItem item;
    Gson gson;
    SharedPreferences examPref;
    SharedPreferences.Editor examPrefEditor;
    String orientation="Potrait";
    /**
     * Start time of the current tap window in manageKioskUnlock; it begins at 0, so the first tap
     * always opens a new window.
     */
    long lastPressTime;
    ExamObject examObject;
    FullExamManagement fullExamManagement;
    /**
     * Subject and question restored from the saved state and passed to FullExamManagement; both
     * stay null on a fresh start.
     */
    String prevSubject;
    Integer prevQuestion;
    TextView studntId;
    boolean isExam=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any running NotifyExamMinimised service is stopped as soon as the exam screen is
        // created.
        stopService(new Intent(getBaseContext(), NotifyExamMinimised.class));
        // Registers for app-wide lifecycle events; onDestroy removes the observer again.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        if(savedInstanceState!=null) {
            prevSubject=savedInstanceState.getString("savesubject");
            // getInt would give 0 for a missing key, but onSaveInstanceState always writes both
            // keys together.
            prevQuestion=savedInstanceState.getInt("saveques");

        }
        gson=new Gson();
        // The testItem extra must hold a TestItem as JSON; a missing or empty extra leaves item
        // null, and onCreate then fails when the item's fields are read.
        item=gson.fromJson(getIntent().getStringExtra("testItem"),TestItem.class);
        Log.e(TAG,getIntent().getStringExtra("testItem"));
        // A missing orientation extra makes equals throw NullPointerException, which falls back to
        // portrait, as does any value other than Landscape.
        orientation=getIntent().getStringExtra("orientation");
        try {
            if (orientation.equals("Landscape")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        catch(NullPointerException ne){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        examPref=getSharedPreferences("RalroroExamManagement",MODE_PRIVATE);
        examPrefEditor=examPref.edit();
        // Window features must be requested before setContentView, so this call and the fullscreen
        // flags come before the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.c40_activity_exam);
        SharedPreferences prefs = getSharedPreferences("RalroroCentral", MODE_PRIVATE);

        final String username=prefs.getString("uid","ID:");
        prefs.getString("pass","Pass");
        String sUserName=prefs.getString("uname","Student Name");
        NavigationView navigationView = findViewById(R.id.nav_view);
        View navHeaderView=navigationView.getHeaderView(0);
        TextView studentName=navHeaderView.findViewById(R.id.sidebar_student_name);
        studntId=navHeaderView.findViewById(R.id.sidebar_student_id);
        CircularImageView profileImage = navHeaderView.findViewById(R.id.imageView);

        //Set the student Name
        studentName.setText(sUserName);
        studntId.setText(username);


        //Set image To profile Pic
        String profilePicUrl = "https://www.quizhub.example/exam/androidApp/additionalStuff/804.getProfilePic.php?uid="+username+"&token="+prefs.getString("userProfilePicCache","");
        Glide.with(this)
                .load(profilePicUrl)
                .placeholder(R.drawable.man)
                .error(R.drawable.man)
                .into(profileImage);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // requireNonNull makes a missing action bar fail here rather than later.
        Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.app_name_micro);

        ActionBar actionBar=getSupportActionBar();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState matches the toolbar's drawer icon to the drawer's current open or closed
        // state.
        toggle.syncState();

        // Order matters from here: examId must be set before getExamObject uses it as the key,
        // studntId was found above for manageKioskUnlock, and fullExamManagement comes last
        // because onResume, onPause, onDestroy and onSaveInstanceState call it without a null
        // check.
        examId=item.getId();
        examName=item.getExamname();
        if("exam".equals(item.getExamordpp())) {
            isExam = true;
        }
        examObject=getExamObject();
        manageKioskUnlock();
        beginLockTask();
        fullExamManagement=new FullExamManagement(ExamActivity.this,toolbar,drawer,actionBar,examObject,prevSubject,prevQuestion);
        fullExamManagement.startTask();
    }


    /**
     * A missing entry reads as "false" and counts as the first time: the TestItem is converted and
     * the result saved as Gson JSON under examId. Otherwise the saved JSON is parsed back, so
     * later launches with the same id skip the conversion and get whatever is stored there.
     */
    private ExamObject getExamObject() {
        ExamObject loadedExamObject;
        if("false".equals(examPref.getString(examId,"false"))) {//If first time
            MakeTestItemToExamObject converter=new MakeTestItemToExamObject(item,ExamActivity.this);
            loadedExamObject=converter.convert();
            String convertedJSON=gson.toJson(loadedExamObject);
            examPrefEditor.putString(examId,convertedJSON);
            examPrefEditor.commit();
        }
        else{ //else extract data from pref editor
            String retrived_String=examPref.getString(examId,"");
            loadedExamObject=gson.fromJson(retrived_String,ExamObject.class);
        }
        return loadedExamObject;
    }

    /**
     * Lock task starts only for items whose examordpp is "exam", and only on API 23 and above;
     * other items never lock.
     */
    private void beginLockTask() {
        if("exam".equals(item.getExamordpp())) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startLockTask();
            }
        }
    }

    /**
     * A tap more than 2 s after lastPressTime resets the count to 0 and starts a new window;
     * counted taps don't move lastPressTime, so the window is timed from its first tap. Taps at 0,
     * 0.3, 0.6, 0.9 and 1.2 s give counts 0, 1, 2, 3 and 4, and that fifth tap opens the dialog.
     */
    private void manageKioskUnlock() {
        final AppCompatActivity activity=ExamActivity.this;
        studntId.setOnClickListener(new View.OnClickListener() {
            Integer countTap=0;
            @Override
            public void onClick(View view) {
                long currentTime = System.currentTimeMillis();
                if(currentTime - lastPressTime <2000){
                    countTap++;
                }
                else{
                    countTap=0;
                    lastPressTime=currentTime;
                }
                Log.e("tap",countTap.toString());
                if(countTap>=4){
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    final EditText pass=new EditText(activity);
                    pass.setHint("Password");
                    // Numeric keypad with the typed digits masked.
                    pass.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    builder.setView(pass)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Only an exact match ends lock task mode; any other text just
                                    // shows a toast, and Cancel does nothing.
                                    if(pass.getText().toString().equals("KIOSK_UNLOCK_PASSWORD")) {
                                        stopLockTask();
                                        Toast.makeText(ExamActivity.this,"Kiosk Broken!",Toast.LENGTH_SHORT).show();
                                    }
                                    else{
                                        Toast.makeText(ExamActivity.this,"Wrong Password!",Toast.LENGTH_SHORT).show();
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            })
                            .show();
                }
            }
        });
    }

    /**
     * Back first closes an open start drawer, then an open end drawer, and only with both closed
     * does it consider leaving; on API 23 and above it refuses while the task is locked or pinned,
     * and below that it always goes back.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if(drawer.isDrawerOpen(GravityCompat.END)){
            drawer.closeDrawer(GravityCompat.END);
        }
        else {
            ActivityManager activityManager=(ActivityManager)getSystemService(ACTIVITY_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(activityManager.getLockTaskModeState()== ActivityManager.LOCK_TASK_MODE_LOCKED ||activityManager.getLockTaskModeState()== ActivityManager.LOCK_TASK_MODE_PINNED){
                    Toast.makeText(ExamActivity.this,"Unpin screen first",Toast.LENGTH_SHORT).show();
                }
                else{
                    super.onBackPressed();
                }
            } else{
                super.onBackPressed();
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.exam_toolbar_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // The toolbar's settings item opens the end-side drawer.
        if (id == R.id.action_settings) {
            drawer.openDrawer(GravityCompat.END);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        fullExamManagement.onResume();
    }

    @Override
    public void onDestroy() {
        // The manager is notified before the process observer is removed and before
        // super.onDestroy runs.
        fullExamManagement.onDestroy();
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        fullExamManagement.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The subject and question on screen, read back in onCreate after recreation.
        outState.putString("savesubject", fullExamManagement.savingSubject);
        outState.putInt("saveques", fullExamManagement.savingQuestionNo);
    }
}
