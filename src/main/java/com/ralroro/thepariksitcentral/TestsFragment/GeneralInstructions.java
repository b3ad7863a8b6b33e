/*
 * Shows the instructions for one test, whose TestItem arrives as JSON in the "testItem" extra. It
 * reads the test's own Instructions.txt from the exam directory, falls back to the bundled
 * GENERAL.txt asset when that file is missing, and renders the text as HTML. The start button asks
 * for an orientation and then opens ExamActivity with the same test JSON.
 */
package com.ralroro.thepariksitcentral.TestsFragment;

import android.content.Intent;
import android.graphics.text.LineBreaker;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.Gson;
import com.ralroro.thepariksitcentral.R;
import com.ralroro.thepariksitcentral.TestsFragment.ListExam.TestItem;
import com.ralroro.thepariksitcentral.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class GeneralInstructions extends AppCompatActivity {
    String details;
    TestItem item;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The image slides in again each time the window regains focus.
        if (hasFocus){
            YoYo.with(Techniques.SlideInLeft).duration(1000).playOn(findViewById(R.id.giimageView));
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c3_general_instructions);

        // The item's id picks the instructions file, and its name fills the title.
        item = new Gson().fromJson(getIntent().getStringExtra("testItem"), TestItem.class);
        TextView examName = findViewById(R.id.examName);
        examName.setText(item.getExamname());
        displayInstructions();
    }

    private void displayInstructions() {
        String id = item.getId();
        TextView textView = findViewById(R.id.genIns);
        StringBuilder returnString = new StringBuilder();
        InputStream fis = null;
        try {
            // A FileNotFoundException for the test's own file switches the reader to the shared
            // asset.
            fis = new FileInputStream(Utils.getDirectoryForExams(this, id + "/" + "Instructions.txt"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            try {
                fis = getAssets().open("ExamInstruction" + File.separator + "GENERAL.txt");
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        // Each line read is appended with a newline, and the whole text so far is rendered again,
        // after a leading " \n", until readLine returns null.
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        String line = "";
        while (true) {
            try {
                if ((line = br.readLine()) == null) break;
            } catch (IOException e) {
                e.printStackTrace();
            }
            returnString.append(line);
            returnString.append("\n");
            // Inter-word justification is applied only above API 25.
            if (Build.VERSION.SDK_INT > 25)
                textView.setJustificationMode(LineBreaker.JUSTIFICATION_MODE_INTER_WORD);
            textView.setText("");
            // API 24 and later use FROM_HTML_MODE_COMPACT; older versions use the one-argument
            // fromHtml.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                textView.append(" \n");
                textView.append(Html.fromHtml(returnString.toString(), Html.FROM_HTML_MODE_COMPACT)); // for 24 api and more
            } else {
                textView.append(" \n");
                textView.append(Html.fromHtml(returnString.toString())); // or for older api
            }
        }
        try {
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards the unparsed test JSON. The orientation extra is "Landscape" or "Potrait", exactly
     * as written here.
     */
    public void handleStartExamButton(View view) {
        Intent intent = new Intent(this, ExamActivity.class);
        intent.putExtra("testItem", getIntent().getStringExtra("testItem"));
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage("Select Exam Orientation");
        builder1.setCancelable(true);
        builder1.setPositiveButton("Landscape",
                (dialog, id) -> {
                    dialog.cancel();
                    intent.putExtra("orientation", "Landscape");
                    startActivity(intent);
                });
        builder1.setNegativeButton("Portrait",
                (dialog, id) -> {
                    dialog.cancel();
                    intent.putExtra("orientation", "Potrait");
                    startActivity(intent);
                });
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }
}
