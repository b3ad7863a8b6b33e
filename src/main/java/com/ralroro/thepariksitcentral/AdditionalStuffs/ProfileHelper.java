package com.ralroro.thepariksitcentral.AdditionalStuffs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.ralroro.thepariksitcentral.Utils;

/**
 * Keeps the student's profile on the device, as JSON under "profile" in the app's preferences.
 */
public class ProfileHelper {
    private static final String PROFILE_KEY = "profile";
    private SharedPreferences prefs;

    public ProfileHelper(Context context) {
        prefs = context.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The whole profile replaces the stored JSON, and commit writes it before returning. Gson
     * leaves null fields out of the JSON.
     */
    public void updateProfileLocal(UserDetails user) {
        prefs.edit().putString(PROFILE_KEY, new Gson().toJson(user)).commit();
    }

    /**
     * The kept profile, or null when none has been stored.
     */
    public UserDetails getProfileLocal() {
        String json = prefs.getString(PROFILE_KEY, null);
        if (json == null) {
            return null;
        }
        // A stored value that is not valid JSON makes Gson throw here instead of returning null.
        return new Gson().fromJson(json, UserDetails.class);
    }
}
