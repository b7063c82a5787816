/*
 * Runs music searches and offers a download of the chosen result. Submitting the search box starts
 * a LoadSearchResultsTask for the query, and searchComplete then stores the results and rebuilds
 * the list. Tapping a row reads the MusicItem from the row's tag and shows a licence dialog, whose
 * Download button starts a DownloadMusicItemTask. Results survive recreation by being saved in the
 * bundle as an array and restored in onViewCreated before the list is filled.
 */
package aldelio.company.freemusicdownloads.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Arrays;
import java.util.List;

import aldelio.company.freemusicdownloads.MainActivity;
import aldelio.company.freemusicdownloads.R;
import aldelio.company.freemusicdownloads.adapters.MusicItemResultsAdapter;
import aldelio.company.freemusicdownloads.beans.MusicItem;
import aldelio.company.freemusicdownloads.enums.BundleType;
import aldelio.company.freemusicdownloads.helpers.ActivityHelper;
import aldelio.company.freemusicdownloads.tasks.DownloadMusicItemTask;
import aldelio.company.freemusicdownloads.tasks.LoadSearchResultsTask;

import org.springframework.util.CollectionUtils;

public class SearchFragment extends Fragment {

    public static final String NAME = "SEARCH_RADIO_STATION_FRAGMENT";
    private String searchPhrase;
    private List<MusicItem> songs;
    /**
     * Stays false until the first submit, so the empty placeholder is not attached to a list that
     * has never been searched.
     */
    private boolean queryExecuted = false;

    public SearchFragment() {
        setArguments(new Bundle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initAdMobAds();
        if (savedInstanceState != null) {
            Object[] savedSongs = (Object[]) savedInstanceState.getSerializable(BundleType.SONGS.getName());
            if (savedSongs != null) {
                // The saved value is read as Object[] and copied into a MusicItem[] so the list
                // has the right element type; Arrays.asList makes the list fixed-size.
                songs = Arrays.asList(Arrays.copyOf(savedSongs, savedSongs.length, MusicItem[].class));
            }
        }
        // When songs is null, populateSearchResults does nothing.
        populateSearchResults(songs);
        final SearchView searchView = (SearchView) super.getView().findViewById(R.id.searchViewText);
        // searchPhrase is set only on submit and is not saved in the bundle, so it is null on a
        // freshly created fragment.
        searchView.setQuery(searchPhrase, false);
        searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(final String query) {
                        // Set before the task starts, so the empty view is attached when its
                        // results arrive.
                        queryExecuted = true;
                        searchPhrase = query;
                        new LoadSearchResultsTask(SearchFragment.this)
                                .execute(query);
                        searchView.clearFocus();
                        // clearFocus hides the keyboard; returning false leaves the SearchView's
                        // own submit handling in place.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(final String newText) {
                        return false;
                    }
                }
        );
        searchView.setOnQueryTextFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(final View view, final boolean hasFocus) {
                        // The keyboard is raised only while there are no results, so refocusing
                        // the box does not cover a filled list.
                        if (hasFocus && CollectionUtils.isEmpty(songs)) {
                            ActivityHelper.showInputMethod(
                                    view.findFocus(),
                                    getActivity());
                        }
                    }
                }
        );
        ActivityHelper.showInputMethod(getView(), getActivity());
    }

    private void initAdMobAds() {
        AdView mAdView = (AdView) getActivity().findViewById(R.id.adView_search);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    public void searchComplete(final List<MusicItem> results) {
        // Kept in songs so that onSaveInstanceState can save the results and the focus listener
        // can see whether any exist.
        this.songs = results;
        populateSearchResults(results);
    }

    private void populateSearchResults(List<MusicItem> results) {
        // A null result leaves the current list as it is. An empty list replaces it and, once a
        // query has run, shows the empty view.
        if (results != null) {
            ListView searchResultsView = (ListView) getActivity().findViewById(R.id.list_view_search_results);

            MusicItemResultsAdapter songAdt = new MusicItemResultsAdapter(getActivity(), results);
            searchResultsView.setAdapter(songAdt);

            if (queryExecuted) {
                searchResultsView.setEmptyView(getActivity().findViewById(android.R.id.empty));
            }
            searchResultsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item comes from the row tag that MusicItemResultsAdapter.getView sets,
                    // not from the adapter's getItem.
                    musicItemSelected((MusicItem) view.getTag());
                }
            });
        }
    }

    public void musicItemSelected(MusicItem item) {
        showDownloadDialog(getActivity(), item);
    }

    public void showDownloadDialog(Context context, final MusicItem item) {
        // The licence URL is appended as plain text, and Linkify below turns it into a link.
        final String infoText = context.getText(R.string.dialog_before_download) + " " + item.getLicenceUrl();

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_before_download_title)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(
                        "Download",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Each press starts a new task, which is given this fragment.
                                new DownloadMusicItemTask(SearchFragment.this).execute(item);
                            }
                        }
                )
                .setNegativeButton(
                        "Cancel",
                        null
                )
                .setMessage(infoText)
                .create();

        dialog.show();
        // The message TextView exists only once the dialog is shown, so Linkify must run after
        // show().
        Linkify.addLinks((TextView) dialog.findViewById(android.R.id.message), Linkify.ALL);
    }

    public void downloadFinished() {
        getMainActivity().stopSongPlayback();
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (songs != null) {
            // Stored as an array, since the list itself need not be Serializable. Skipped until a
            // search or a restore has set songs.
            outState.putSerializable(BundleType.SONGS.getName(), songs.toArray(new MusicItem[songs.size()]));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void reload() {
        // Only hides the keyboard; the results list is not reloaded.
        ActivityHelper.hideKeyboard(getActivity());
    }
}
