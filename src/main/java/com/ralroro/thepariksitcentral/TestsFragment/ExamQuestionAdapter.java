/*
 * Adapter for a ViewPager that shows one question image per QASet. Each page inflates the
 * question-box layout and loads the set's question location into its TouchImageView with Picasso,
 * showing a loading image until done and a not-found image on failure. The page view itself is
 * returned as the page key, and the page count is the list size.
 */
package com.ralroro.thepariksitcentral.TestsFragment;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.ralroro.thepariksitcentral.ParsingTask.TouchImageView;
import com.ralroro.thepariksitcentral.R;
import com.ralroro.thepariksitcentral.TestsFragment.EXAM.QASet;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ExamQuestionAdapter extends PagerAdapter {
    private Activity _activity;
    private ArrayList<QASet> imagePaths;
    private LayoutInflater inflater;

    // constructor
    public ExamQuestionAdapter(Activity activity,
                               ArrayList<QASet> imagePaths) {
        this._activity = activity;
        // The list is kept by reference; the pager only sees changes to it after
        // notifyDataSetChanged.
        this.imagePaths = imagePaths;
    }

    @Override
    public int getCount() {
        return this.imagePaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key returned by instantiateItem is the view itself, so identity comparison is
        // enough. The root of the page layout must be a RelativeLayout, or the cast in destroyItem
        // fails.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        inflater = (LayoutInflater) _activity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching, so the single addView below is what puts the page into the
        // pager.
        View viewLayout = inflater.inflate(R.layout.c44_activity_exam_content_question_box, container,
                false);

        TouchImageView imgDisplay;

        imgDisplay = viewLayout.findViewById(R.id.exam_question2);
        QASet temp=imagePaths.get(position);
        // Picasso loads asynchronously, so the page is returned before its image arrives.
        Picasso.get().load(temp.getQuestionLocation())
                .placeholder(R.drawable.loading)
                .error(R.drawable.image_not_found)
                .into(imgDisplay);


        Log.e("TAG","pposition is "+position);
        container.addView(viewLayout);
        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((RelativeLayout) object);

    }
}
