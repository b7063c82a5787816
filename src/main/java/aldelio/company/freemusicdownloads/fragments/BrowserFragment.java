/*
 * Shows the files in the music download folder on external storage as a selectable list. A tapped
 * file is played through MainActivity, and a long-pressed file is deleted after a confirmation
 * dialog. The list is rebuilt from disk whenever the view is created or reload is called, and
 * currentPosition tracks the selected row across those rebuilds. The fragment also shows a status
 * message, which is kept across recreation in the saved-state bundle, and it drives the activity's
 * progress bar, forwarding only user drags.
 */
package aldelio.company.freemusicdownloads.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import aldelio.company.freemusicdownloads.MainActivity;
import aldelio.company.freemusicdownloads.R;
import aldelio.company.freemusicdownloads.adapters.FileItemsResultsAdapter;
import aldelio.company.freemusicdownloads.beans.FileItem;
import aldelio.company.freemusicdownloads.enums.BundleType;
import aldelio.company.freemusicdownloads.helpers.ActivityHelper;
import aldelio.company.freemusicdownloads.helpers.ApplicationAlertHelper;
import aldelio.company.freemusicdownloads.tasks.DownloadMusicItemTask;

import org.apache.commons.lang3.ArrayUtils;

public class BrowserFragment extends Fragment {

    public static final String NAME = "PLAYER_FRAGMENT";
    private TextView statusText;
    private SeekBar seekBar;
    private String status;
    /**
     * Index of the selected row: -1 until a row is tapped or setViewPosition is called, and
     * shifted when a row above it is deleted.
     */
    private int currentPosition = -1;
    private ListView downloadedFilesView;
    /**
     * Cleared and refilled on every populateItemsInFolder. The click handlers index into it by
     * list position, which matches the adapter because the adapter is built from it in the same
     * pass.
     */
    private final List<FileItem> existingFiles = new ArrayList<FileItem>();

    public BrowserFragment() {
        setArguments(new Bundle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restored here, before onViewCreated runs setScreenData, so the saved message is on
            // screen as soon as the view appears.
            status = savedInstanceState.getString(BundleType.STATUS.getName());
        }
        return inflater.inflate(R.layout.fragment_browser, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initAdmobAds();

        setScreenData();

        ActivityHelper.hideKeyboard(getActivity());

        populateItemsInFolder();
    }

    private void setScreenData() {
        statusText = (TextView) getView().findViewById(R.id.textCurrentStatus);
        statusText.setText(status);
        // The progress bar is in the activity's layout, not this fragment's view, so it is looked
        // up through the activity.
        seekBar = (SeekBar) getMainActivity().findViewById(R.id.seekBarSongProgress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean initiatedFromUser) {
                // setProgress in updateProgress also fires this callback, with initiatedFromUser
                // false; skipping those calls keeps playback updates from being sent back as
                // seeks.
                if (initiatedFromUser) {
                    getMainActivity().updateMusicProgress(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Admob ads settings
     */
    private void initAdmobAds() {
        AdView mAdView = (AdView) getActivity().findViewById(R.id.adView_browser);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    public void updateStatus(String receivedMessage) {
        this.status = receivedMessage;
        statusText.setText(receivedMessage);
    }

    public void startPlay() {
        // Simulates a tap on the first row, so the normal click handler sets currentPosition to 0
        // and starts playback. getChildAt(0) is null until the list has laid out its rows, and in
        // that case nothing happens.
        if (downloadedFilesView != null && downloadedFilesView.getCount() > 0 && downloadedFilesView.getChildAt(0) != null) {
            downloadedFilesView.performItemClick(
                    downloadedFilesView.getChildAt(0),
                    0,
                    downloadedFilesView.getItemIdAtPosition(0));
        }
    }

    public void updateProgress(int receivedDuration, int receivedProgress) {
        // A value of -1 means leave that part unchanged, so (-1, 3000) moves the thumb to 3000
        // without touching the maximum.
        if (receivedDuration > -1) {
            seekBar.setMax(receivedDuration);
        }
        if (receivedProgress > -1) {
            seekBar.setProgress(receivedProgress);
        }
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    private void populateItemsInFolder() {
        existingFiles.clear();
        File f = new File(Environment.getExternalStorageDirectory(), DownloadMusicItemTask.MUSIC_DOWNLOADS);
        // listFiles returns null when the folder does not exist or cannot be read.
        // ArrayUtils.isNotEmpty treats null and an empty array alike, so the list stays empty and
        // the empty view shows.
        File[] files = f.listFiles();
        if (ArrayUtils.isNotEmpty(files)) {
            // Every entry is listed, with no filter on type or extension, in the order listFiles
            // returns them.
            for (File file : files) {
                FileItem item = new FileItem();
                item.setName(file.getName());
                item.setPath(file.getAbsolutePath());
                item.setSize(file.length());
                existingFiles.add(item);
            }
        }

        if (existingFiles != null) {
            //create array adapter from list of existing files
            //display in ListView
            downloadedFilesView = (ListView) getActivity().findViewById(R.id.list_view_local_files);
            FileItemsResultsAdapter songAdt = new FileItemsResultsAdapter(getActivity(), existingFiles);
            downloadedFilesView.setAdapter(songAdt);
            downloadedFilesView.setEmptyView(getActivity().findViewById(android.R.id.empty));
            // Single-choice mode lets setViewPosition highlight exactly one row.
            downloadedFilesView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

            downloadedFilesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Recorded before playback starts, so a later reload checks this row again.
                    currentPosition = position;
                    getMainActivity().playSongFromList(existingFiles,position);
                }
            });

            downloadedFilesView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
                    final FileItem fileItem = existingFiles.get(position);
                    if (fileItem != null) {
                        ApplicationAlertHelper.makeAlert(
                                getActivity(),
                                String.format("Do you want to delete `%s`?", fileItem.getName()),
                                "Yes",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Playback is stopped before deleting, since the file
                                        // being removed may be the one playing.
                                        getMainActivity().stopSongPlayback();
                                        final File f = new File(fileItem.getPath());
                                        // If delete fails, nothing else happens: there is no
                                        // reload and no message.
                                        if (f.delete()) {
                                            // Rows below the deleted one move up by one.
                                            if (position < currentPosition) {
                                                // Example: with row 4 playing, deleting row 2 gives
                                                // 3, which is the same file after reload. Deleting
                                                // the playing row itself keeps the index, which then
                                                // points at the next file.
                                                currentPosition--;
                                            }
                                            // Rebuilds the list from disk, so the deleted file's
                                            // row disappears, and then checks currentPosition
                                            // again.
                                            reload();
                                            ApplicationAlertHelper.makeAlert(
                                                    getActivity(),
                                                    String.format("File `%s` was deleted.", fileItem.getName()),
                                                    "Ok",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {

                                                        }
                                                    });
                                        }
                                    }
                                },
                                "No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                });
                    }
                    // Returning true consumes the long press, so no ordinary click, and no
                    // playback, follows it.
                    return true;
                }
            });
        }
    }

    public void setViewPosition(int position) {
        currentPosition = position;
        downloadedFilesView.setItemChecked(position, true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(BundleType.STATUS.getName(), status);
    }

    public void reload() {
        // The list is rebuilt first, so the check mark goes onto the new adapter's rows.
        populateItemsInFolder();
        setViewPosition(currentPosition);
        ActivityHelper.hideKeyboard(getActivity());
    }
}
