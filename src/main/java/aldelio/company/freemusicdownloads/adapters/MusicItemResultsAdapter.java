/*
 * Turns a list of MusicItem search results into list rows that show the title and the artist name.
 * Items are copied into the adapter's own list at construction. Each getView call inflates a fresh
 * row from the same row layout the file list uses, and stores the MusicItem in the row's tag,
 * which SearchFragment's click handler reads back.
 */
package aldelio.company.freemusicdownloads.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import aldelio.company.freemusicdownloads.R;
import aldelio.company.freemusicdownloads.beans.MusicItem;

public class MusicItemResultsAdapter extends BaseAdapter {

    /**
     * The adapter's own copy of the results; getView indexes it by position, so rows keep the
     * order given.
     */
    private final List<MusicItem> musicItems = new ArrayList<MusicItem>();
    private LayoutInflater inflater;

    public MusicItemResultsAdapter(Context context,List<MusicItem> items) {
        inflater = LayoutInflater.from(context);
        musicItems.addAll(items);
    }

    @Override
    public int getCount() {
        return musicItems.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout rowLayout = (LinearLayout) inflater.inflate(R.layout.layout_radio_station_row, parent,
                false);

        // grab view areas
        TextView titleText = (TextView) rowLayout.findViewById(R.id.radio_station_title);
        TextView infoText = (TextView) rowLayout.findViewById(R.id.radio_station_info);

        // get single music item
        MusicItem musicItem = musicItems.get(position);

        // add values
        titleText.setText(musicItem.getName());
        infoText.setText("Artist: " + musicItem.getArtistName());

        // store item in tag
        rowLayout.setTag(musicItem);
        return rowLayout;
    }
}
