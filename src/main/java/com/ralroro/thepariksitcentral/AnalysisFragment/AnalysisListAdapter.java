/*
 * Binds each AnalysisListData to a row of the d2 list item layout. It keeps the same list object
 * that the fragment fills, so the fragment's notifyDataSetChanged shows the new rows. The state
 * word and the full entry JSON are placed in row TextViews, which is where the fragment's static
 * click handlers read them back.
 */
package com.ralroro.thepariksitcentral.AnalysisFragment;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralroro.thepariksitcentral.R;

import java.util.List;

public class AnalysisListAdapter extends RecyclerView.Adapter<AnalysisListAdapter.MyViewHolder> {


    /**
     * The list is kept as given, not copied.
     */
    private List<AnalysisListData> analysisListData;

    public AnalysisListAdapter(List<AnalysisListData> analysisListData) {
        this.analysisListData = analysisListData;
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView analysisname, score, dated, detailJSON2;
        public ImageButton analyzeDownload;
        public TextView stateOfImg;


        public MyViewHolder(View view) {
            super(view);
            analysisname = view.findViewById(R.id.analysis_name);
            score = view.findViewById(R.id.score);
            dated = view.findViewById(R.id.dated);
            detailJSON2 = view.findViewById(R.id.detailJSON2);
            analyzeDownload = view.findViewById(R.id.analyze_download);
            stateOfImg = view.findViewById(R.id.stateofimg);


        }
    }


    @Override
    public AnalysisListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.d2_fragment_analysis_list_item, parent, false);

        return new AnalysisListAdapter.MyViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(AnalysisListAdapter.MyViewHolder holder, int position) {
        final AnalysisListData listData = analysisListData.get(position);
        holder.analysisname.setText(listData.getAnalysisname());
        holder.score.setText(listData.getScore());
        holder.dated.setText(listData.getDated());
        holder.detailJSON2.setText(listData.getDetailJSON2());
        holder.stateOfImg.setText(listData.getStateOfImg());
        // The icon was stored as the drawable ID in decimal text, so it is parsed back to an int
        // here.
        holder.analyzeDownload.setImageResource(Integer.valueOf(listData.getAnalyzeDownload()));
        // Rows whose examordpp is "exam" get a pink name (#FF4081); every other value gets gray.
        if (listData.getExamordpp().equals("exam"))
        holder.analysisname.setTextColor(Color.parseColor("#FF4081"));
        else
            holder.analysisname.setTextColor(Color.GRAY);
    }

    @Override
    public int getItemCount() {
        return analysisListData.size();
    }

    @Override
    public long getItemId(int position) {
        // The row's position is used as its ID.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position reports its own view type.
        return position;
    }

}
