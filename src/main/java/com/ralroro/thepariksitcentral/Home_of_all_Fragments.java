/*
 * Hosts the app's main screen: a toolbar, a left drawer and a bottom navigation bar that each swap
 * one fragment at a time into a shared container, and each marks the matching item in the other
 * menu so both stay in step. onCreate picks the first fragment from an optional "goto" intent
 * extra, shows the stored student name and id, wires both menus, and starts a background update
 * check once per process. Both menus route through loadFragment; drawer entries that open other
 * screens, dialogs or network calls pass it null. Logout, feedback and the update check post the
 * stored uid and password to the server and act on the "success" field of the JSON reply. onResume
 * refreshes the profile picture and re-checks storage and internet permissions.
 */
package com.ralroro.thepariksitcentral;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.ralroro.thepariksitcentral.AdditionalStuffs.ExamTimeTableWebsite;
import com.ralroro.thepariksitcentral.AdditionalStuffs.OfficialWebsite;
import com.ralroro.thepariksitcentral.AdditionalStuffs.ProfileActivity;
import com.ralroro.thepariksitcentral.AdditionalStuffs.Wallet;
import com.ralroro.thepariksitcentral.AnalysisFragment.AnalysisFragment;
import com.ralroro.thepariksitcentral.HomeFragment.HomeFragment;
import com.ralroro.thepariksitcentral.ParsingTask.JSONParser;
import com.ralroro.thepariksitcentral.QuizFragment.QuizFragment;
import com.ralroro.thepariksitcentral.StudyFragment.StudyFragment;
import com.ralroro.thepariksitcentral.TestsFragment.ListExam.TestsFragment;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Home_of_all_Fragments extends AppCompatActivity implements View.OnClickListener {
    /**
     * Raw versionName from the package manager; shown in the drawer's version item and reduced to
     * digits for currentVersion.
     */
    String currentVersionName;

    /**
     * currentVersion holds versionName with its dots removed, so "2.1.0" becomes "210"; it keeps
     * "1000" if the package lookup fails. latestVersion receives the server's version string in
     * checkUpdates.
     */
    String currentVersion = "1000", latestVersion;
    /**
     * Loaded from preferences in onCreate; the logout and feedback handlers later overwrite
     * username with the stored uid, so after either runs this field no longer holds the display
     * name.
     */
    String password, uid, username, token;
    CircularImageView profilePic;
    SharedPreferences preferences;
    /**
     * Shared by onBackPressed and the student-id tap counter, so a tap on the id can shorten or
     * reset the back-press window and vice versa.
     */
    long lastPressTime;
    // cleared after the first update check so it runs only once per process
    private static boolean RUN_ONCE = true;
    /**
     * Created by the drawer's feedback entry and dismissed by handleSendFeedbackButton, which
     * assumes the dialog has already been shown.
     */
    Dialog details_dialog;
    /**
     * Held so anonymous listeners and the static fragment helpers can reach this activity as a
     * Context.
     */
    Activity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._1_activity_main);

/*
        for app updates
*/
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersionName = pInfo.versionName;
            // Strips the dots so the version can be parsed as one integer in
            // checkUpdates.onPostExecute; for example "1.4.2" becomes "142".
            currentVersion = currentVersionName.replace(".", "");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Toolbar toolbar = findViewById(R.id.toolbar1);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.app_name);

        /*
         * Attach the Home Fragment by default
         * */
        String gotoString = getIntent().getStringExtra("goto");
        // A "goto" extra of "analysis" or "tests" opens that fragment directly and checks the
        // matching bottom item; any other value or no extra opens HomeFragment. The bottom bar's
        // listener is attached only afterwards by setBottomNavBar, so checking an item here does
        // not trigger a second fragment load.
        if (gotoString != null && gotoString.equals("analysis")) {
            loadFragment(new AnalysisFragment());
            BottomNavigationView navigation = findViewById(R.id.navigation);
            Menu menu = navigation.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);
                if (menuItem.getItemId() == R.id.navigation_analysis && !menuItem.isChecked()) {
                    menuItem.setChecked(true);
                }
            }
        } else if (gotoString != null && gotoString.equals("tests")) {
            loadFragment(new TestsFragment());
            BottomNavigationView navigation = findViewById(R.id.navigation);
            Menu menu = navigation.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);
                if (menuItem.getItemId() == R.id.navigation_tests && !menuItem.isChecked()) {
                    menuItem.setChecked(true);
                }
            }
        } else {
            loadFragment(new HomeFragment());
        }

        /*
        handle bottom Navigation bar
        */
        setBottomNavBar();

/*
    handle the left sidebar
*/
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's hamburger icon to the drawer; syncState sets the icon to
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        final Home_of_all_Fragments host = this;
        // Must be assigned before updateProfilePic below, which reads the cached picture token
        // from these preferences.
        preferences = getSharedPreferences("RalroroCentral", Context.MODE_PRIVATE);
        NavigationView navigationView = findViewById(R.id.nav_view_2);
        Menu menu = navigationView.getMenu();
        MenuItem versionItem = menu.findItem(R.id.nav_version);
        versionItem.setTitle("VERSION - " + currentVersionName);

        View headerView = navigationView.getHeaderView(0);

        TextView name = headerView.findViewById(R.id.sidebar_student_name);
        TextView student_id = headerView.findViewById(R.id.sidebar_student_id);

        profilePic = headerView.findViewById(R.id.profilePic);
        RelativeLayout coverPic = headerView.findViewById(R.id.coverPic);

        coverPic.setOnClickListener(this);
        profilePic.setOnClickListener(this);

        // Defaults are what the header shows when nothing is stored, such as before login;
        // password defaults to the string "password".
        username = preferences.getString("uname", "Student Name");
        uid = preferences.getString("uid", "ID:");
        password = preferences.getString("pass", "password");

        name.setText(username);
        student_id.setText(uid);

        // Needs profilePic and uid set above, since the request URL and target view come from
        // them.
        updateProfilePic();

        runOnce();

        handleLeftNavBar(drawer, navigationView);

/*
        handle repeated quick taps on id
* */
        student_id.setOnClickListener(new View.OnClickListener() {
            // Per-listener tap count. The window is anchored at the tap that last reset it: taps
            // at 0, 500, 1000, 1500 and 1900 ms give counts 0, 1, 2, 3, 4, and the fifth tap opens
            // the password dialog. A tap 2000 ms or more after the anchor resets the count to 0
            // and starts a new window.
            Integer countTap = 0;

            @Override
            public void onClick(View v) {
                long pressTime = System.currentTimeMillis();
                if (pressTime - lastPressTime < 2000) {
                    countTap++;
                } else {
                    countTap = 0;
                    lastPressTime = pressTime;
                }
                Log.e("tap", countTap.toString());
                if (countTap >= 4) {
                    /*
                     * show a dialog to insert password
                     * */
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(host);
                    final EditText pass = new EditText(host);
                    pass.setHint("Password");
                    // Number class with the password variation gives a numeric keypad with masked
                    // input; the transformation method hides the typed digits.
                    pass.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    pass.setTransformationMethod(PasswordTransformationMethod.getInstance());

                    alertDialog.setView(pass)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    String specialPass = "KIOSK_PASSWORD_PLACEHOLDER";
                                    // Only an exact match with the fixed string ends lock task
                                    // mode; any other input just shows a toast and leaves the lock
                                    // as it is.
                                    if (pass.getText().toString().equals(specialPass)) {
                                        stopLockTask();
                                        Toast.makeText(host, "Kiosk Broken!", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(host, "Wrong Password!", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog
                                }
                            })
                            .show();
                }
            }
        });


    }

    /**
     * Called from every onResume, so a denied permission brings the settings dialog back each time
     * the screen returns to the front.
     */
    private void seekPermissions() {
        Dexter.withActivity(this).withPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // check if all permissions are granted
                if (!report.areAllPermissionsGranted()) {
                    Home_of_all_Fragments.this.showSettingsDialog();
                }

                // check for permanent denial of any permission
                else if (report.isAnyPermissionPermanentlyDenied()) {
                    Home_of_all_Fragments.this.showSettingsDialog();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Continues straight to the system prompt without showing a custom explanation
                // first.
                token.continuePermissionRequest();
            }
        }).onSameThread().check();
    }

    // navigating user to app settings
    private void showSettingsDialog() {
        // Not cancelable, so the user must pick one of the two actions: open this app's details
        // page in system settings, or close every activity in the task with finishAffinity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Need Permissions");
        builder.setCancelable(false);
        builder.setMessage("This app needs permission to use this feature. You can grant them in app settings.");
        builder.setPositiveButton("GOTO SETTINGS", (dialog, which) -> {
            dialog.cancel();
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        });
        builder.setNegativeButton("EXIT APP", (dialog, which) -> activity.finishAffinity());
        builder.show();
    }

    /*
    onbackPress functionality
    */
    @Override
    public void onBackPressed() {
        long pressTime = System.currentTimeMillis();
        // A second press within 2000 ms of the first sends the whole task to the background
        // instead of finishing the activity; the first press only records the time and shows the
        // hint.
        if (pressTime - lastPressTime < 2000) {
            moveTaskToBack(true);
        } else {
            Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT).show();
            lastPressTime = pressTime;
        }

    }


    /**
     * Returns true only when a fragment was committed. The navigation listeners return this value,
     * so a null fragment from the drawer tells NavigationView not to mark the tapped item as
     * selected.
     */
    private boolean loadFragment(Fragment fragment) {
        //switching fragment
        if (fragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
            return true;
        }
        return false;
    }

    private void setBottomNavBar() {
        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Defaults to HomeFragment so that an item id not matched below still loads the
                // home screen.
                Fragment fragment = new HomeFragment();

                NavigationView navigationView = findViewById(R.id.nav_view_2);
                Menu side_nav_bar_menu = navigationView.getMenu();

                int menu_id = item.getItemId();
                switch (menu_id) {
                    case R.id.navigation_home:
                        if (!(item.isChecked())) {
                            item.setChecked(true);
                            // Lock task mode is stopped only when Home is newly chosen, not when
                            // it is tapped while already checked.
                            stopLockTask();
                        }
                        // Checks the matching drawer item so the two menus show the same
                        // selection.
                        side_nav_bar_menu.findItem(R.id.nav_home).setChecked(true);
                        fragment = new HomeFragment();
                        break;
                    case R.id.navigation_study:
                        if (!(item.isChecked())) {
                            item.setChecked(true);
                        }
                        side_nav_bar_menu.findItem(R.id.nav_study).setChecked(true);
                        fragment = new StudyFragment();
                        break;
                    case R.id.navigation_quiz:
                        if (!(item.isChecked())) {
                            item.setChecked(true);
                        }
                        side_nav_bar_menu.findItem(R.id.nav_quiz).setChecked(true);
                        fragment = new QuizFragment();
                        break;
                    case R.id.navigation_tests:
                        if (!(item.isChecked())) {
                            item.setChecked(true);
                        }
                        side_nav_bar_menu.findItem(R.id.nav_tests).setChecked(true);
                        fragment = new TestsFragment();
                        break;
                    case R.id.navigation_analysis:
                        if (!(item.isChecked())) {
                            item.setChecked(true);
                        }
                        side_nav_bar_menu.findItem(R.id.nav_analysis).setChecked(true);
                        fragment = new AnalysisFragment();
                        break;
                }
                return loadFragment(fragment);
            }
        });
    }


    /*
        Handle the onclick event of the listener from the card view
    */
    public void handleDetailsButton(View view) {
        // Delegates to TestsFragment's static handler and passes this activity as the Context it
        // needs.
        TestsFragment.handleDetailsButton(view, activity);
    }

    /*
     * This is for the feature of analysis
     *
     * */
    public void handleAnalysisDetails(View view) {
        AnalysisFragment.handleAnalysisDetails(view, activity);
    }

    public void handleStartAnalysis(View view) {
        AnalysisFragment.handleStartAnalysis(view, activity);
    }

    public void handleAnalyzeDownload(View view) {
        // Also passes the uid and password loaded from preferences in onCreate.
        AnalysisFragment.handleAnalyzeDownload(view, activity, uid, password);
    }

/*
*
    Handle the profile picture click
*
*/

    public void onClick(View view) {
        // The cover and profile pictures share this listener; only a view whose tag reads
        // "profilePic" opens the profile screen, and any other tag does nothing.
        String preData = view.getTag().toString();
        if (preData.equals("profilePic")) {
            startActivity(new Intent(activity, ProfileActivity.class));
        }
    }


    /*
    * Handle details of the side navigation bar
    * */
    private void handleLeftNavBar(DrawerLayout drawer, NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                BottomNavigationView navigationbar = findViewById(R.id.navigation);
                Menu bottom_nav_bar_menu = navigationbar.getMenu();
                // Stays null for entries that open activities, share sheets or dialogs, so
                // loadFragment leaves the current fragment in place and returns false.
                Fragment fragment = null;
                switch (item.getItemId()) {
                    case R.id.nav_site:
                        startActivity(new Intent(activity, OfficialWebsite.class));
                        break;
                    case R.id.nav_home:
                        if (!(item.isChecked())) {
                            item.setChecked(true);
                            stopLockTask();
                        }
                        bottom_nav_bar_menu.findItem(R.id.navigation_home).setChecked(true);
                        fragment = new HomeFragment();
                        break;
                    case R.id.nav_study:
                        if (!(item.isChecked())) {
                            item.setChecked(true);
                        }
                        bottom_nav_bar_menu.findItem(R.id.navigation_study).setChecked(true);
                        fragment = new StudyFragment();
                        break;
                    case R.id.nav_analysis:
                        if (!(item.isChecked())) {
                            item.setChecked(true);
                        }
                        bottom_nav_bar_menu.findItem(R.id.navigation_analysis).setChecked(true);
                        fragment = new AnalysisFragment();
                        break;
                    case R.id.nav_quiz:
                        if (!(item.isChecked())) {
                            item.setChecked(true);
                        }
                        bottom_nav_bar_menu.findItem(R.id.navigation_quiz).setChecked(true);
                        fragment = new QuizFragment();
                        break;
                    case R.id.nav_tests:
                        if (!(item.isChecked())) {
                            item.setChecked(true);
                        }
                        bottom_nav_bar_menu.findItem(R.id.navigation_tests).setChecked(true);
                        fragment = new TestsFragment();
                        break;
                    case R.id.nav_share:
                        Intent share_intent = new Intent(Intent.ACTION_SEND);
                        share_intent.setType("text/plain");
                        String shareBody = "Wanna score better in exams. This one is for you. \n\n";
                        // The share text ends with a store listing link built from the literal
                        // package name rather than getPackageName.
                        shareBody += "https://play.google.com/store/apps/details?id=" + "com.ralroro.thepariksitcentral";

                        share_intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name_std));
                        share_intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        startActivity(Intent.createChooser(share_intent, "Share via"));
                        break;
                    case R.id.nav_logout:
                        new AlertDialog.Builder(activity)
                                .setTitle("LOGOUT..")
                                .setMessage("Are You Sure?")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Logout first needs a confirmation and a working
                                        // connection, and is skipped silently when no uid is
                                        // stored (the "false" default). The server must delete the
                                        // token and reply with success "1" before anything local
                                        // is cleared.
                                        CheckConnectivity connectivity = new CheckConnectivity(activity);
                                        if (connectivity.checkConnectivity()) {
                                            SharedPreferences preferences = getSharedPreferences("RalroroCentral", Context.MODE_PRIVATE);
                                            username = preferences.getString("uid", "false");
                                            password = preferences.getString("pass", "false");
                                            token = preferences.getString("firebase_token", "false");
                                            if (!username.equals("false")) {
                                                AndroidNetworking.initialize(getApplicationContext());
                                                AndroidNetworking.post("https://www.exam-portal.example/exam/androidApp/additionalStuff/406.LogoutDeleteToken.php")
                                                        .addBodyParameter("uid", username)
                                                        .addBodyParameter("pass", password)
                                                        .addBodyParameter("token", token)
                                                        .setTag("Logout")
                                                        .setPriority(Priority.MEDIUM)
                                                        .build()
                                                        .getAsJSONObject(new JSONObjectRequestListener() {
                                                            @Override
                                                            public void onResponse(JSONObject response) {
                                                                String success;
                                                                try {
                                                                    success = response.getString("success");
                                                                    if (success.equals("1")) {
                                                                        SharedPreferences.Editor editor = preferences.edit();
                                                                        editor.remove("uid");
                                                                        editor.remove("pass");
                                                                        editor.remove("uname");
                                                                        editor.remove("registeredby");
                                                                        // clear() removes every key in this file anyway, and
                                                                        // the editor applies a clear before any puts
                                                                        // regardless of call order. So after commit only
                                                                        // isAppAccessible remains, set to "false".
                                                                        editor.clear();
                                                                        editor.putString("isAppAccessible", "false");
                                                                        editor.commit();

                                                                        // Exam data lives in a separate preferences file and
                                                                        // is wiped too, so the next user starts with no
                                                                        // stored exam state.
                                                                        SharedPreferences.Editor exam_Shared_Editor = getSharedPreferences("RalroroExamManagement", Context.MODE_PRIVATE).edit();
                                                                        exam_Shared_Editor.clear();
                                                                        exam_Shared_Editor.commit();

                                                                        Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                                                                        startActivity(loginIntent);
                                                                        // finish closes this screen so going back from login
                                                                        // does not return to the signed-out home screen.
                                                                        finish();
                                                                    } else {
                                                                        Toast.makeText(activity, "Network Error. Try Again.", Toast.LENGTH_SHORT).show();
                                                                    }
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                    Toast.makeText(activity, "Network Error. Try Again.", Toast.LENGTH_SHORT).show();
                                                                }
                                                            }

                                                            @Override
                                                            public void onError(ANError error) {
                                                                Log.e("abcde", "here");
                                                                Log.e("abcde", "here3");
                                                                Toast.makeText(activity, "Network Error. Try Again.", Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                            }
                                        } else {
                                            Toast.makeText(activity, "Can't Signout. No Internet.", Toast.LENGTH_SHORT).show();
                                        }

                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // User cancelled the dialog
                                    }
                                }).show();
                        break;
                    case R.id.nav_rate:
                        String appPackageName = getPackageName();
                        // Opens the store app's listing for this package; if no app handles the
                        // market scheme, a toast is shown instead of crashing.
                        Uri uri = Uri.parse("market://details?id=" + appPackageName);
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(activity, "Cannot find the App", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case R.id.nav_feedback:
                        // The layout's send button is handled by handleSendFeedbackButton, which
                        // reads the text from this dialog's view tree.
                        details_dialog = new Dialog(activity);
                        details_dialog.setContentView(R.layout.z_5_feedback);
                        details_dialog.setCancelable(true);
                        details_dialog.setCanceledOnTouchOutside(true);
                        details_dialog.show();

                        break;
                    case R.id.exam_time_table:
                        startActivity(new Intent(activity, ExamTimeTableWebsite.class));
                        break;
                    case R.id.nav_wallet:
                        startActivity(new Intent(activity, Wallet.class));
                        break;
                    default:
                        break;
                }
                // Closes the drawer for every entry, including ones that open other activities,
                // before the fragment swap.
                drawer.closeDrawer(GravityCompat.START);
                return loadFragment(fragment);
            }
        });
    }

    /*
    * handle the send feedback button
    * */
    public void handleSendFeedbackButton(View view) {
        // Dismissing first does not lose the input; the views still exist and are read through the
        // clicked button's parent below.
        details_dialog.dismiss();
        AndroidNetworking.initialize(activity.getApplicationContext());
        // Expects the send button's direct parent to be a LinearLayout that also contains the
        // feedbackText field; another layout shape would fail this cast.
        LinearLayout feedbackWindow = (LinearLayout) view.getParent();
        EditText feedbackTextView = feedbackWindow.findViewById(R.id.feedbackText);
        String feedbackText = feedbackTextView.getText().toString();

        SharedPreferences preferences = activity.getSharedPreferences("RalroroCentral", MODE_PRIVATE);
        username = preferences.getString("uid", "false");
        password = preferences.getString("pass", "false");

        AndroidNetworking.post("https://www.exam-portal.example/exam/androidApp/additionalStuff/401.feedback.php")
                .addBodyParameter("uid", username)
                .addBodyParameter("pass", password)
                .addBodyParameter("feedback", feedbackText)
                .setTag("test")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Starts at "0" so a reply without a "success" key falls through to the
                        // failure toast.
                        String success = "0";
                        try {
                            success = response.getString("success");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (success.equals("1")) {
                            Toast.makeText(activity, "FeedBack Submitted Successfully!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, "Feedback Submission failed. Please try again!", Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onError(ANError error) {
                        Toast.makeText(activity, "Feedback Submission failed. Please try again!", Toast.LENGTH_SHORT).show();
                    }
                });
    }


    /*
     * Check for some things just once
     * **/

    private void runOnce() {
        // The static flag is cleared before the connectivity check, so a launch without internet
        // still uses up the one attempt; later onCreate calls, for example after rotation, skip
        // the check until the process restarts.
        if (RUN_ONCE) {
            RUN_ONCE = false;
            CheckConnectivity connectivity = new CheckConnectivity(getApplicationContext());
            if (connectivity.checkConnectivity()) {
                new checkUpdates().execute();
            } else {
                Toast.makeText(this, "Requires Internet Connection", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void checkUpdatesAndID(){
    }

    //Run all the necessary code on resume
    @Override
    protected void onResume() {
        updateProfilePic();
        seekPermissions();
        super.onResume();
    }

    /*
    * for updating profile picture
    * */
    private void updateProfilePic(){

        // The cached value is sent as the token query parameter. When it is missing, the parameter
        // is empty, and Glide shows the default drawable both while loading and on error.
        String imageLink = preferences.getString("userProfilePicCache", "");
        String imageUrl = "https://www.exam-portal.example/exam/androidApp/additionalStuff/804.getProfilePic.php" + "?uid=" +uid+"&token="+ imageLink;
        Glide.with(this).load(imageUrl).placeholder(R.drawable.man).error(R.drawable.man).into(profilePic);

    }

    /*
     * check for any updates in the apps from site
     * */
    public class checkUpdates extends AsyncTask<String, String, JSONObject> {
        JSONParser jsonParser = new JSONParser();


        @Override
        protected JSONObject doInBackground(String... strings) {

            // Runs on a background thread and reads the uid and password from preferences each
            // time instead of using the activity fields.
            Context context = activity.getApplicationContext();
            SharedPreferences preferences = context.getSharedPreferences("RalroroCentral", MODE_PRIVATE);
            HashMap<String, String> param = new LinkedHashMap<>();
            param.put("uid", preferences.getString("uid", "false"));
            param.put("pass", preferences.getString("pass", "false"));

            // The JSONParser call is synchronous here; a failed request yields null, which is
            // passed on to onPostExecute.
            JSONObject json = jsonParser.makeHttpRequest("https://www.exam-portal.example/exam/androidApp/additionalStuff/404.checkForUpdates.php", "POST", param);
            if (json != null) {
                return json;
            }
            return  null;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            try {
                // Needs success "1" and a numeric "version". For example, a reply with "211"
                // against an installed "2.1.0" (210) opens the update dialog; "210" or lower does
                // nothing. A null reply or a non-numeric version is caught below and ignored with
                // no message to the user.
                if (jsonObject.getString("success").equals("1")) {
                    latestVersion = jsonObject.getString("version");
                    int current = Integer.valueOf(latestVersion);
                    int newversion = Integer.valueOf(currentVersion);
                    if(current > newversion) {
                        // Uses the framework AlertDialog rather than the AppCompat one used
                        // elsewhere; OK opens this app's store listing via the market scheme.
                        new android.app.AlertDialog.Builder(Home_of_all_Fragments.this)
                                .setTitle("NEW VERSION")
                                .setMessage("A new version of this app was found in Playstore. Update?")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        String appPackageName = getPackageName();
                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                                        startActivity(i);
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                        // User cancelled the dialog
                                    }
                                }).show();
                    }
            }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            catch (NullPointerException | NumberFormatException e){

            }
        }
    }

}
