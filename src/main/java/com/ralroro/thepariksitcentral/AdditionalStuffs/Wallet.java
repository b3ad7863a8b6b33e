/*
 * Shows the wallet layout under a toolbar titled Wallet whose back arrow closes this activity,
 * returning to whatever screen opened it; it reads no data and keeps no state.
 */
package com.ralroro.thepariksitcentral.AdditionalStuffs;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ralroro.thepariksitcentral.R;

/**
 * The wallet screen opened from the drawer: a titled page with a back arrow.
 */
public class Wallet extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.z_4_wallet);
        Toolbar toolbar = findViewById(R.id.toolbar1);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        getSupportActionBar().setTitle("Wallet");
        // finish pops this activity, so the back arrow behaves like the system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
