/*
 * Searches a remote Solr index for tracks and turns each result document into a MusicItem for the
 * calling fragment. onPreExecute checks the network and shows an indeterminate progress dialog.
 * doInBackground encodes the query and fetches and parses the response with jsoup. onPostExecute
 * then hands the list to searchComplete. A cancel from the dialog button, a missing network or a
 * fetch failure ends in onCancelled instead, so searchComplete is not called then, and only the
 * failure case shows an alert.
 */
package aldelio.company.freemusicdownloads.tasks;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import aldelio.company.freemusicdownloads.R;
import aldelio.company.freemusicdownloads.beans.MusicItem;
import aldelio.company.freemusicdownloads.fragments.SearchFragment;
import aldelio.company.freemusicdownloads.helpers.ApplicationAlertHelper;
import aldelio.company.freemusicdownloads.helpers.InternetConnectionHelper;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LoadSearchResultsTask extends AsyncTask<String, Void, List<MusicItem>> {

    /**
     * "{host}" is replaced with the jamendo.solr.host system property (by default the Jamendo Solr
     * server) and "{query}" with the encoded query. The fq filter keeps only results whose
     * license_cc is not nc.
     */
    private static final String URL = "{host}/solr/jamcom?q={query}&start=0&fq=license_cc:(-nc)";
    private SearchFragment caller;
    private ProgressDialog progressDialog;
    /**
     * Set only when fetching or parsing fails, so onCancelled can tell that case from a user
     * cancel.
     */
    private boolean hasError;

    public LoadSearchResultsTask(SearchFragment caller) {
        super();
        this.caller = caller;
    }

    @Override
    protected void onPreExecute() {
        if (!InternetConnectionHelper.hasNetworkConnection(caller.getActivity())) {
            InternetConnectionHelper.makeAlert(caller.getActivity());
            this.cancel(true);
        } else {
            progressDialog = new ProgressDialog(caller.getActivity());
            progressDialog.setTitle("Please wait...");
            progressDialog.setMessage("Searching for music...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            // The dialog cannot be dismissed by back-press, so this button is the way to stop a
            // running search.
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel(true);
                }
            });
            progressDialog.show();
        }
    }

    @Override
    protected List<MusicItem> doInBackground(String... params) {
        // Only the first parameter is used.
        String query = params[0];
        // For example, "rock & roll" is encoded as "rock+%26+roll" and then becomes
        // "rock%2B%26%2Broll".
        try {
            // encode the whole query; spaces still end up as %2B
            query = URLEncoder.encode(query, "UTF-8").replace("+", "%2B");
        } catch (UnsupportedEncodingException e) {
            // The fallback replaces only spaces and leaves all other characters unencoded.
            query = query.replace(" ", "%2B");
        }
        String url = URL.replace("{host}", System.getProperty("jamendo.solr.host", "https://solr.jamendo.com")).replace("{query}", query);
        List<MusicItem> items = new ArrayList<>();
        try {
            Document doc = Jsoup.connect(url).get();
            // Selects every doc element nested in a result element, one per match.
            Elements entries = doc.select("result doc");
            for (Element entry : entries) {
                if (entry != null) {
                    MusicItem item = new MusicItem();
                    // Each field comes from the child whose name attribute matches; a missing
                    // field gives an empty string, because text() of an empty selection is empty.
                    item.setName(entry.select("[name=name]").text());
                    item.setId(entry.select("[name=id]").text());
                    item.setArtistName(entry.select("[name=artist_name]").text());
                    item.setAlbum(entry.select("[name=album_name]").text());
                    item.setAlbumId(entry.select("[name=album_id]").text());
                    item.setArtistId(entry.select("[name=artist_id]").text());
                    item.setLicenceUrl(entry.select("[name=license_ccurl]").text());
                    items.add(item);
                }
            }
        } catch (IOException e) {
            // A network or parse failure cancels the task, so onCancelled shows the failure alert.
            e.printStackTrace();
            hasError = true;
            cancel(true);
        }
        return items;
    }

    @Override
    protected void onPostExecute(List<MusicItem> musicItems) {
        closeDialog();
        // Always passes a non-null list, empty when nothing was found.
        caller.searchComplete(musicItems);
    }

    private void closeDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCancelled() {
        closeDialog();
        // A user cancel or a missing network closes the dialog without this alert.
        if (hasError) {
            ApplicationAlertHelper.makeAlert(caller.getActivity(), caller.getActivity().getString(R.string.test_failed_to_load_results),
                    caller.getActivity().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //do nothing
                        }
                    });
        }
    }
}
