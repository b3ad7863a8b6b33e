/*
 * Turns each string map from the study-content list into a row showing title, author, length,
 * validity, a video or PDF icon and a thumbnail. getView also writes the full map as JSON text
 * into the alldata field, which DisplayStudyContent reads back when a row is tapped. Row views are
 * reused through convertView.
 */
package com.ralroro.thepariksitcentral.StudyFragment;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralroro.thepariksitcentral.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class DisplayStudyContentAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    /**
     * The inflater of this adapter's activity.
     */
    private LayoutInflater inflater = null;

    public DisplayStudyContentAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        // Returns the position itself, not the map; a tapped entry's data is taken from the row's
        // alldata text instead.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        // A reused view keeps its layout, and the fields below are set again for the new position.
        if(convertView==null)
            vi = inflater.inflate(R.layout.b2_fragment_study_display_content_view, null);

        TextView title =  vi.findViewById(R.id.title);
        TextView artist =  vi.findViewById(R.id.artist);
        TextView duration =  vi.findViewById(R.id.duration);
        ImageView listImage = vi.findViewById(R.id.list_image);
        ImageView videopdf = vi.findViewById(R.id.pdfvideo);
        TextView length =  vi.findViewById(R.id.length);
        TextView alldata =  vi.findViewById(R.id.alldata);
        TextView validity = vi.findViewById(R.id.validity);

        HashMap<String, String> songs = data.get(position);

        // Builds a JSONObject from the map's keys and values, so alldata holds one entry such as
        // {"type":"video","title":"…"} with every value a string.
        JSONObject songsJSONObject = new JSONObject(songs);
        // Setting all values in listview
        title.setText(songs.get("title"));
        artist.setText(songs.get("author"));
        length.setText(songs.get("length"));
        alldata.setText(songsJSONObject.toString());

        // Only the exact strings "video" and "pdf" choose an icon; comparing from the literal side
        // keeps a missing type, read as null, from throwing.
        if("video".equals(songs.get("type"))){
            videopdf.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.video));
        } else if("pdf".equals(songs.get("type"))) {
            videopdf.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.pdf));
        }

        validity.setText(songs.get("active_till"));

        // Every row loads through the shared Picasso instance; a missing or broken thumbnail
        // shows image_not_found.
        Picasso.get()
                .load(songs.get("thumbnail"))
                .error(R.drawable.image_not_found)
                .into(listImage);

        return vi;
    }
}
