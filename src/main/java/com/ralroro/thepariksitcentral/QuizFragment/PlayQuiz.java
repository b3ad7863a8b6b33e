/*
 * Shows the quiz play screen: an activity that, when created, only inflates its layout and does
 * nothing more.
 */
package com.ralroro.thepariksitcentral.QuizFragment;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ralroro.thepariksitcentral.R;

public class PlayQuiz extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f2_fragment_play_quiz);
    }
}
