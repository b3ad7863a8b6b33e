/*
 * Fills the profile form from the copy kept on the device, or only the name from preferences when
 * none is kept yet, then on save posts every field with the stored uid and pass to the server. The
 * local copy and its stamp change only after the server answers success "1", so the device and
 * server stay in step. Any other answer, or a network error, re-enables the button for another
 * try. ProfileHelper and this screen read the same preferences file.
 */
package com.ralroro.thepariksitcentral.AdditionalStuffs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.ralroro.thepariksitcentral.Home_of_all_Fragments;
import com.ralroro.thepariksitcentral.R;
import com.ralroro.thepariksitcentral.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the locally kept profile and saves the edited one to the server; after the first login
 * ("cameFrom" = "loginActivity") it goes on to the home screen, otherwise it closes.
 */
public class ProfileActivity extends AppCompatActivity {
    final String TAG = "ProfileActivity";
    ProfileHelper profileHelper;
    /**
     * The shared app preferences: uid and pass are sent with each save, uname seeds the name, and
     * serverProfileUpdateStamp records the last confirmed save.
     */
    SharedPreferences prefs;
    EditText name, email, phone, address, school;
    Button save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.z_3_profile);

        Toolbar toolbar = findViewById(R.id.toolbar1);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        getSupportActionBar().setTitle("PROFILE");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        profileHelper = new ProfileHelper(this);
        prefs = getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);

        name = findViewById(R.id.profileName);
        email = findViewById(R.id.profileEmail);
        phone = findViewById(R.id.profilePhone);
        address = findViewById(R.id.profileAddress);
        school = findViewById(R.id.profileSchool);
        save = findViewById(R.id.profileSave);

        // Null means no profile has been stored yet, so only the name is filled from the uname
        // preference and the other fields stay empty.
        UserDetails user = profileHelper.getProfileLocal();
        if (user != null) {
            name.setText(user.getName());
            email.setText(user.getEmail());
            phone.setText(user.getPhone());
            address.setText(user.getAddress());
            school.setText(user.getSchool());
        } else {
            name.setText(prefs.getString("uname", ""));
        }

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveProfile();
            }
        });
    }

    private void saveProfile() {
        // The profile is built from the form's current text, so blank fields are sent as empty
        // strings; the stamp is taken at the moment of saving.
        final UserDetails user = new UserDetails();
        user.setName(name.getText().toString());
        user.setEmail(email.getText().toString());
        user.setPhone(phone.getText().toString());
        user.setAddress(address.getText().toString());
        user.setSchool(school.getText().toString());
        user.setStamp(Utils.getCurrentTimestamp());

        // Disabled until the reply arrives so repeated taps cannot send several requests; both
        // failure paths turn it back on.
        save.setEnabled(false);
        AndroidNetworking.initialize(getApplicationContext());
        // A missing uid or pass is sent as the text "false"; the tag names this request within
        // AndroidNetworking.
        AndroidNetworking.post(Utils.updateProfile)
                .addBodyParameter("uid", prefs.getString("uid", "false"))
                .addBodyParameter("pass", prefs.getString("pass", "false"))
                .addBodyParameter("name", user.getName())
                .addBodyParameter("email", user.getEmail())
                .addBodyParameter("phone", user.getPhone())
                .addBodyParameter("address", user.getAddress())
                .addBodyParameter("school", user.getSchool())
                .addBodyParameter("stamp", user.getStamp())
                .setTag("UpdateProfile")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Starts as "0" so a reply without a readable success value is treated as
                        // a failure rather than a crash.
                        String success = "0";
                        try {
                            success = response.getString("success");
                        } catch (JSONException e) {
                            Log.e(TAG, e.toString());
                        }
                        if (success.equals("1")) {
                            // Written only after the server accepts, and with commit so the stamp
                            // is on disk before this screen moves on.
                            profileHelper.updateProfileLocal(user);
                            prefs.edit().putString("serverProfileUpdateStamp", user.getStamp()).commit();
                            Toast.makeText(ProfileActivity.this, "Profile Updated", Toast.LENGTH_SHORT).show();
                            // Comparing from the constant side keeps a missing cameFrom extra,
                            // which is null, on the finish branch.
                            if ("loginActivity".equals(getIntent().getStringExtra("cameFrom"))) {
                                startActivity(new Intent(ProfileActivity.this, Home_of_all_Fragments.class));
                            } else {
                                finish();
                            }
                        } else {
                            save.setEnabled(true);
                            Toast.makeText(ProfileActivity.this, "Profile update failed. Please try again!", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Network failures leave the local profile untouched, and the form keeps
                        // its text so the user can retry.
                        save.setEnabled(true);
                        Log.e(TAG, anError.toString());
                        Toast.makeText(ProfileActivity.this, "Network Error. Try Again.", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
