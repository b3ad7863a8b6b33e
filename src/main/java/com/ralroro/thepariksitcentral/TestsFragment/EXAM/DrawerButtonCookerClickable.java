/*
 * Builds the question palette for one subject: one numbered button per question, laid out five to
 * a row, coloured by each question's saved answer state. The constructor takes the question count
 * from the exam's per-subject list, and cookButton rebuilds the palette from that list. Tapping a
 * button moves the ViewPager to that question's page and closes the drawer, so the button numbers
 * must match the pager's page order.
 */
package com.ralroro.thepariksitcentral.TestsFragment.EXAM;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.ralroro.thepariksitcentral.R;

public class DrawerButtonCookerClickable {
    private Activity activity;
    /**
     * nosOfButton is fixed in the constructor, so a cookButton call after the subject's list
     * changes still uses the old count; slot is only the inner loop counter.
     */
    private Integer nosOfButton, slot;
    private ExamObject examObject;
    /**
     * qType is overwritten for each button and read only for that same button's colour.
     */
    private String subject, qType;
    private ViewPager pager;
    private DrawerLayout drawer;

    public DrawerButtonCookerClickable(Activity activity, ViewPager pager, DrawerLayout drawer, ExamObject examObject, String subject) {
        this.activity = activity;
        this.examObject = examObject;
        this.subject = subject;
        // Throws a NullPointerException if the subject is not a key of the question map, because
        // get then returns null.
        this.nosOfButton = examObject.getQuesArray().get(subject).size();
        this.pager = pager;
        this.drawer = drawer;
    }

    @SuppressLint("WrongConstant")
    public void cookButton() {

        // i is the 1-based question number used as label and view id, and iTh is the 0-based count
        // of buttons made; both step together, so i always equals iTh + 1.
        Integer i = 1, nosRow, iTh;

        // Ceiling division by five: 12 questions give 12 / 5 + 1 = 3 rows, 10 give exactly 2, and
        // 0 give no rows.
        nosRow = (nosOfButton % 5 == 0) ? nosOfButton / 5 : (nosOfButton / 5) + 1;

        LinearLayout questionPaletteFull;
        questionPaletteFull = activity.findViewById(R.id.questionPaletteFull);
        // Clearing first means a repeat call replaces the palette instead of appending a second
        // copy.
        questionPaletteFull.removeAllViews();

        iTh = 0;
        for (int r = 0; r < nosRow; r++) {

            @SuppressLint("ResourceType") LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            @SuppressLint("UseCompatLoadingForDrawables") LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setLayoutParams(linearLayoutParams);
            // With weightSum 5 and weight 1 per button, a short last row keeps its empty slots, so
            // its buttons line up with the full rows above.
            linearLayout.setWeightSum(5f);
            linearLayout.setPadding(0, 12, 0, 0);  //Row padding top
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            questionPaletteFull.addView(linearLayout);


            // Fills at most five slots; once every question has a button, the break ends the last
            // row early.
            for (slot = 0; slot < 5; slot++) {
                if (iTh < nosOfButton) {
                    // The list index is i - 1 because i counts from 1.
                    String ansState = examObject.getQuesArray().get(subject).get(i - 1).getKey();
                    qType = examObject.getQuesArray().get(subject).get(i - 1).getType();

                    Button button = new Button(activity);
                    button.setText(String.valueOf(i));
                    // The id carries the question number to the click handler; ids run 1..n within
                    // this palette.
                    button.setId(i);
                    button.setTag("button" + i.toString());

                    // 35 dp converted to pixels, e.g. 70 px at a display density of 2.0.
                    int btnSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, activity.getResources().getDisplayMetrics()));

                    @SuppressLint("ResourceType") LinearLayout.LayoutParams buttonParam = new LinearLayout.LayoutParams(btnSize, btnSize, 1.0f);
                    int buttonMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, activity.getResources().getDisplayMetrics()));
                    buttonParam.setMarginStart(buttonMargin);

                    button.setLayoutParams(buttonParam);
                    button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);  //Button Text Size

                    // A to D count as answered (green), Z is red, Y is yellow and an empty key is
                    // grey; a null key would throw here.
                    if (ansState.equals("A") || ansState.equals("B") || ansState.equals("C") || ansState.equals("D")) {
                        button.setBackground(activity.getResources().getDrawable(R.drawable.button_green));
                    } else if (ansState.equals("Z")) {
                        button.setBackground(activity.getResources().getDrawable(R.drawable.button_red));
                    } else if (ansState.equals("Y")) {
                        button.setBackground(activity.getResources().getDrawable(R.drawable.button_yellow));
                    } else if (ansState.equals("")) {
                        Log.e("TAG", "WOW");
                        button.setBackground(activity.getResources().getDrawable(R.drawable.button_grey));
                    } else {
                        // Any other non-empty key counts as answered only for INTEGER questions,
                        // such as a typed number; for other types it shows grey.
                        if (qType.equals("INTEGER")) {
                            button.setBackground(activity.getResources().getDrawable(R.drawable.button_green));
                        } else {
                            Log.e("TAG", "Imhere");
                            button.setBackground(activity.getResources().getDrawable(R.drawable.button_grey));
                        }

                    }

                    linearLayout.addView(button);
                    i += 1;
                    iTh += 1;

                    // i changes on every pass, so the lambda cannot capture it and reads the view
                    // id instead: button 7 opens page 6.
                    button.setOnClickListener(v -> {
                        Integer idOfButton = v.getId();
                        Integer qKey;
                        qKey = idOfButton - 1;
                        pager.setCurrentItem(qKey, true);
                        drawer.closeDrawer(Gravity.END);
                    });
                } else {
                    break;
                }
            }


        }
    }
}
