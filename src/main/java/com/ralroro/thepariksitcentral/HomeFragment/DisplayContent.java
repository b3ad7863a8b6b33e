/*
 * Shows one topic in two tabs. It posts the stored uid and pass, the app version, and the subject,
 * chapter and topic from the launching intent to the server. When the reply arrives, its "data"
 * object is saved as a string in the shared bundle and the loading overlay is hidden. Only then
 * are the tab and pager views looked up and the pager filled. Both tab fragments get that same
 * bundle as arguments and parse it themselves. If the request fails, a toast is shown and the tabs
 * are never built.
 */
package com.ralroro.thepariksitcentral.HomeFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.material.tabs.TabLayout;
import com.ralroro.thepariksitcentral.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayContent extends AppCompatActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Passed to both tab fragments as their arguments. It is empty until a reply arrives, and
     * "data" is put in before any fragment is made.
     */
    Bundle bundle = new Bundle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a3_fragment_home_display_content);

        // The extras must carry "topic", "subject" and "chapter". If the intent has no extras, the
        // title line below throws.
        Bundle messageBundle = getIntent().getExtras();

        Toolbar toolbar = findViewById(R.id.toolbar3);
        setSupportActionBar(toolbar);
        // The back arrow closes the activity.
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        getSupportActionBar().setTitle(messageBundle.getString("topic"));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        SharedPreferences sharedPreferences = this.getSharedPreferences("RalroroCentral", Context.MODE_PRIVATE);
        // With no saved login, both values fall back to the literal "false", which is sent to the
        // server unchanged.
        String uid = sharedPreferences.getString("uid", "false");
        String pass = sharedPreferences.getString("pass", "false");
        // Stays "1" only when the package lookup fails; otherwise it becomes the installed version
        // name.
        String version = "1";
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        AndroidNetworking.initialize(getApplicationContext());
        AndroidNetworking.post("https://www.studyportal.example/exam/androidApp/studyMaterial/12.getFolderContent.php")
                .addBodyParameter("uid", uid)
                .addBodyParameter("pass", pass)
                .addBodyParameter("subject", messageBundle.getString("subject"))
                .addBodyParameter("chapter", messageBundle.getString("chapter"))
                .addBodyParameter("topic", messageBundle.getString("topic"))
                .addBodyParameter("version", version)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A reply without a "data" object throws here, before the overlay is
                            // hidden, so the loading view stays and no tabs appear.
                            JSONObject jsonObject = response.getJSONObject("data");
                            bundle.putString("data", jsonObject.toString());
                            RelativeLayout progressBar = findViewById(R.id.progressbar2);
                            progressBar.setVisibility(View.GONE);

                            // The views must be looked up first, because setUpTabLayout uses
                            // tabLayout and viewPager directly.
                            initialiseViews();
                            setUpTabLayout();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // The loading overlay stays visible and the request is not retried.
                        Toast.makeText(DisplayContent.this, "Something's not good. Close the application and try again.", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    public void initialiseViews() {
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.view_pager);
    }

    /**
     * Pages take positions in the order they are added, so VIDEO is page 0 and THEORY is page 1.
     */
    private void setUpTabLayout() {
        ViewPagerAdapter adapter = new ViewPagerAdapter(
                getSupportFragmentManager(), bundle
        );

        Fragment videoFragment = DisplayContentFragmentVideo.newInstance();
        Fragment pdfFragment = DisplayContentFragmentPDF.newInstance();

        // Arguments are set before the pager attaches the fragments, since each one reads "data"
        // from them when it builds its view.
        videoFragment.setArguments(bundle);
        pdfFragment.setArguments(bundle);

        adapter.add(videoFragment, "VIDEO");
        adapter.add(pdfFragment, "THEORY");

        viewPager.setAdapter(adapter);
        viewPager.setPageMargin(2);
        viewPager.setPageMarginDrawable(R.color.white_greyish);
        // With only two pages, a limit of 2 keeps both pages' views alive when the user switches
        // tabs.
        viewPager.setOffscreenPageLimit(2);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Keeps fragments and titles in two parallel lists, so the same index gives a page and its tab
     * label.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragmentList = new ArrayList<>();
        private List<String> titleList = new ArrayList<>();
        private final Bundle fragmentBundle;

        private ViewPagerAdapter(FragmentManager manager, Bundle bundle) {
            super(manager);
            this.fragmentBundle = bundle;
        }

        void add(Fragment fragment, String title) {
            fragmentList.add(fragment);
            titleList.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titleList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as removed after
            // notifyDataSetChanged, so it rebuilds them all.
            return POSITION_NONE;
        }
    }

}
