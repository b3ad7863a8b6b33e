/*
 * Collects a quiz code on the first quiz page and opens the play screen with it. onCreateView
 * inflates the layout, reads the stored login from the shared preferences file and registers the
 * fragment as the button's click listener. onClick then reads the code field, which onCreateView
 * must already have bound. It either warns about an empty code or starts PlayQuiz with the code as
 * the "quizid" extra.
 */
package com.ralroro.thepariksitcentral.QuizFragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ralroro.thepariksitcentral.R;

public class QuizFragment extends Fragment implements View.OnClickListener {

    View view;
    String TAG = "QuizFragment";
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    String username, password;
    EditText quizid;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.f1_fragment_quiz_first_page, null);
        prefs = getActivity().getSharedPreferences("RalroroCentral", Context.MODE_PRIVATE);
        editor = prefs.edit();
        // A missing key yields the string "false", the same value DisplayStudyContent checks to
        // tell that no login is stored.
        username = prefs.getString("uid", "false");
        password = prefs.getString("pass", "false");

        Button btn_startQuiz = view.findViewById(R.id.btn_getin);
        btn_startQuiz.setOnClickListener(this);

        quizid = view.findViewById(R.id.input_quiz_code);

        ProgressBar progressBar = view.findViewById(R.id.progressBarLogin);

        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_getin) {
            String quizCode = quizid.getText().toString();
            // Only an exactly empty field is rejected; a code made only of spaces passes through
            // unchanged.
            if (quizCode.equals("")) {
                Toast.makeText(getActivity(), "Enter Quiz Code First", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(getActivity(), PlayQuiz.class);
                intent.putExtra("quizid",quizCode);
                getActivity().startActivity(intent);
            }
        }
    }
}
