/*
 * Turns a list of FileItem into list rows that show each file's name and a human-readable size.
 * The constructor copies the given items into its own list, so later changes to the caller's list
 * do not reach the adapter. Every getView call inflates a new row, fills the two text views, and
 * puts the FileItem in the row's tag so a click handler can read it back.
 */
package aldelio.company.freemusicdownloads.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import aldelio.company.freemusicdownloads.R;
import aldelio.company.freemusicdownloads.beans.FileItem;

public class FileItemsResultsAdapter extends BaseAdapter {

    /**
     * Filled once in the constructor, and getCount and getView index into it, so row positions
     * follow the order of the list passed in.
     */
    private final List<FileItem> fileItems = new ArrayList<FileItem>();
    private LayoutInflater inflater;

    public FileItemsResultsAdapter(Context context, List<FileItem> files) {
        inflater = LayoutInflater.from(context);
        fileItems.addAll(files);
    }

    @Override
    public int getCount() {
        return fileItems.size();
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

        // get single file item
        FileItem fileItem = fileItems.get(position);

        // add values
        titleText.setText(fileItem.getName());
        infoText.setText("Size: " + readableFileSize(fileItem.getSize()));

        // store item in tag
        rowLayout.setTag(fileItem);
        return rowLayout;
    }

    public static String readableFileSize(long size) {
        // Zero or negative sizes return "0" with no unit, which also keeps log10 away from zero.
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        // The unit comes from the base-1024 logarithm: 1536 gives 1.06, truncated to 1, so 1536 /
        // 1024 = 1.5 and the result is "1.5 kB". A size of 500 gives group 0 and "500 B".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}
