/*
 * Login screen. On each resume it checks the preferences for a completed earlier login and, if one
 * is found, goes straight to the home screen. Otherwise the button posts the uid, password and
 * stored Firebase token to the credential endpoint. A successful reply's comma-separated "data"
 * string fills the preference keys that the resume check reads. Its "profileUpdated" field then
 * decides whether the user goes first to the profile screen or goes home with the server profile
 * saved locally.
 */
package com.ralroro.thepariksitcentral;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.ralroro.thepariksitcentral.AdditionalStuffs.ProfileActivity;
import com.ralroro.thepariksitcentral.AdditionalStuffs.ProfileHelper;
import com.ralroro.thepariksitcentral.AdditionalStuffs.UserDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    final String TAG = "Login Activity";
    /**
     * Holds this instance so the anonymous network listener can pass a context to Toast.
     */
    Activity activity;
    SharedPreferences prefs;
    ProgressBar progressBar;
    TextView incorrectText;
    ProfileHelper profileHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._0_activity_login);
        activity = this;
        profileHelper = new ProfileHelper(this);
        prefs = getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Typeface fontAwesomeFont = Typeface.createFromAsset( getAssets(), "fonts/fontawesome.ttf");
        Button btn_login = findViewById(R.id.btn_login);
        final EditText uid = findViewById(R.id.input_userid);
        final EditText password = findViewById(R.id.input_password);
        uid.setTypeface(fontAwesomeFont);
        // All three conditions must hold: isAppAccessible must be "true", the usertype key must
        // exist, and registeredby must not be the empty string. A missing registeredby reads as
        // "false" and therefore still passes.
        if(prefs.contains("isAppAccessible") && prefs.getString("isAppAccessible", "false").equals("true")
                && prefs.contains("usertype") && !prefs.getString("registeredby", "false").equals("")){
            startActivity(new Intent(LoginActivity.this, Home_of_all_Fragments.class));
            // Finishing keeps the login screen off the back stack, so Back from the home screen
            // does not return here.
            finish();
        }else {
            btn_login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String uidText = uid.getText().toString();
                    String passwordText = password.getText().toString();
                    // Only fully empty fields are rejected here; input made only of spaces is
                    // still sent to the server.
                    if (uidText.equals("") || passwordText.equals("")) {
                        Toast.makeText(LoginActivity.this, "Input Field cannot be empty", Toast.LENGTH_SHORT).show();
                    } else {
                        checkCredentials(uidText, passwordText);
                    }
                }
            });
        }

    }

    private void checkCredentials(final String userId, final String pass){
        // These views are looked up before the request starts, and the failure branch of
        // loginDoneNowDoTheNeedful later relies on incorrectText having been set here.
        progressBar = findViewById(R.id.progressBarLogin);
        progressBar.setVisibility(View.VISIBLE);
        incorrectText = findViewById(R.id.uidpassIncorrct);
        incorrectText.setVisibility(View.GONE);
        SharedPreferences prefs = getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
        // If no token refresh has been saved yet, the literal "false" is sent in its place.
        String firebaseToken = prefs.getString("firebase_token","false");
        AndroidNetworking.post(Utils.verifyCredentialURL)
                .addBodyParameter("uid", userId)
                .addBodyParameter("pass", pass)
                .addBodyParameter("firebase_token",firebaseToken)
                .setTag("CredentialVerification")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The bar is hidden before parsing, so it goes away on every outcome,
                        // including a malformed reply.
                        progressBar.setVisibility(View.GONE);
                        try {
                            // Only a "success" of "1" counts as a login. Any other value shows
                            // "Login Failed.", and a missing field throws and is only logged.
                            if (response.getString("success").equals("1")) {
                                String data = response.getString("data");
                                String profileUpdated = response.getString("profileUpdated");
                                Toast.makeText(activity, "Login Successful", Toast.LENGTH_LONG).show();
                                loginDoneNowDoTheNeedful(data,profileUpdated,userId,pass);
                            } else {
                                Toast.makeText(activity, "Login Failed.", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException jsonException){
                            Log.e(TAG,jsonException.toString());
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(activity, "Network Error. Try Again.", Toast.LENGTH_LONG).show();
                        Log.e(TAG,anError.toString());
                    }
                });

    }

    /**
     * serverData is expected to be comma-separated, with "true" first when the user is registered,
     * followed by name, registeredby and usertype. For example, "true,A,B,student" stores uname
     * "A", registeredby "B" and usertype "student", so at least four fields are needed on that
     * path.
     */
    private void loginDoneNowDoTheNeedful(String serverData,String profileUpdated,String uid,String pass){
        if (serverData.split(",")[0].equals("true")) {
            SharedPreferences prefs = getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
            Editor editor = prefs.edit();
            editor.putString("isAppAccessible", "true");
            editor.putString("uid",uid);
            editor.putString("pass", pass);
            editor.putString("uname", serverData.split(",")[1]);
            editor.putString("registeredby", serverData.split(",")[2]);
            editor.putString("usertype", serverData.split(",")[3]);
            // commit writes synchronously, so the values are on disk before the next activity
            // starts and runs its own checks.
            editor.commit();
            Log.e(TAG,"name="+serverData.split(",")[1]+"uid="+uid);
            // An empty or "false" value means the server has no profile, so the profile screen
            // opens with cameFrom marking the login path; this screen is not finished on that
            // path.
            if(profileUpdated.equals(false) || profileUpdated.equals("") || profileUpdated.equals("false")){
                Intent intent = new Intent(this, ProfileActivity.class);
                intent.putExtra("cameFrom", "loginActivity");
                startActivity(intent);
            }else{
                Log.e(TAG,profileUpdated);
                Gson gson = new Gson();
                // Otherwise profileUpdated holds a JSON object, which Gson maps onto UserDetails
                // before it is saved through ProfileHelper.
                UserDetails user = gson.fromJson(profileUpdated, UserDetails.class);
                profileHelper.updateProfileLocal(user);
                // The same stamp goes under both keys, so the server and Firebase update markers
                // start out equal after login; the reused editor needs a second commit.
                editor.putString("serverProfileUpdateStamp",user.getStamp());
                editor.putString("firebaseProfileUpdateStamp",user.getStamp());
                editor.commit();
                startActivity(new Intent(LoginActivity.this, Home_of_all_Fragments.class));
                finish();
            }

        } else {
            // A first field other than "true" means the account is not registered; the user stays
            // here with the incorrect-credentials text shown.
            incorrectText.setVisibility(View.VISIBLE);
            Toast.makeText(this, "Not Registered", Toast.LENGTH_SHORT).show();
            Log.d(TAG, serverData);
        }
    }

    /**
     * Each preference file is wiped once, when its update_required flag is true or absent, and the
     * flag is then left as false. On a first call with no flag, everything is cleared and false is
     * written; a later call changes nothing.
     */
    private void updatePreferences(){
        SharedPreferences prefs = getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences prefsEMS = getSharedPreferences(Utils.PREFS_EXAM_MANAGEMENT, Context.MODE_PRIVATE);
        if(prefs.getBoolean("update_required", true)){
            Editor editor = prefs.edit();
            editor.clear();
            editor.putBoolean("update_required", false).commit();
        }
        if(prefsEMS.getBoolean("update_required",true)){
            Editor editor = prefsEMS.edit();
            editor.clear();
            editor.putBoolean("update_required", false).commit();
        }
    }

}
