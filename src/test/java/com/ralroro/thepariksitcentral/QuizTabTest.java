/*
 * Checks the home screen's quiz tab: with no code the join button only shows a toast, and once a
 * code is typed it starts PlayQuiz carrying that code under quizid.
 */
package com.ralroro.thepariksitcentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ralroro.thepariksitcentral.QuizFragment.PlayQuiz;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuizTabTest {

    @Test
    public void quizCodeIsRequiredThenOpensPlayQuiz() {
        Home_of_all_Fragments home = HomeTabTest.home();
        ((BottomNavigationView) home.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_quiz);
        // Selecting a tab only queues the fragment swap; this finishes it so the quiz views can be
        // found.
        home.getSupportFragmentManager().executePendingTransactions();
        home.findViewById(R.id.btn_getin).performClick();
        assertEquals("Enter Quiz Code First", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity also removes the intent, so the later call sees only what the
        // second click started.
        assertNull(shadowOf(home).getNextStartedActivity());

        ((EditText) home.findViewById(R.id.input_quiz_code)).setText("QZ42");
        home.findViewById(R.id.btn_getin).performClick();
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayQuiz.class.getName(), play.getComponent().getClassName());
        assertEquals("QZ42", play.getStringExtra("quizid"));
        // Building PlayQuiz from that intent checks that it gets through setup with these extras
        // without throwing.
        Robolectric.buildActivity(PlayQuiz.class, play).setup();
    }
}
