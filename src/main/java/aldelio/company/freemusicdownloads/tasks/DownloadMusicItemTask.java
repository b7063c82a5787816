/*
 * Downloads one track as an MP3 into a folder on external storage while a horizontal progress
 * dialog shows the share received. onPreExecute checks the network and shows the dialog.
 * doInBackground builds the URL and file name and copies the stream unless the file already
 * exists. Then either onPostExecute or onCancelled closes the dialog and reports back. Any cancel,
 * whether from the dialog button, a missing network or a failure, ends in onCancelled instead of
 * onPostExecute, so downloadFinished is called only for a task that was not cancelled.
 */
package aldelio.company.freemusicdownloads.tasks;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import aldelio.company.freemusicdownloads.R;
import aldelio.company.freemusicdownloads.beans.MusicItem;
import aldelio.company.freemusicdownloads.fragments.SearchFragment;
import aldelio.company.freemusicdownloads.helpers.ApplicationAlertHelper;
import aldelio.company.freemusicdownloads.helpers.InternetConnectionHelper;

public class DownloadMusicItemTask extends AsyncTask<MusicItem, Void, Void> {

    /**
     * "{host}" is replaced with the jamendo.storage.host system property, by default the Jamendo
     * storage server.
     */
    private static final String MUSIC_DOWNLOAD_URL = "{host}/download/track/{id}/mp32";
    public static final String MUSIC_DOWNLOADS = "FREE_MUSIC_DOWNLOADER";
    /**
     * Supplies the activity for every dialog and alert, and is notified through downloadFinished.
     */
    private SearchFragment caller;
    private ProgressDialog progressDialog;
    /**
     * Set only on a failure in doInBackground, so onCancelled can tell a failure from a user
     * cancel.
     */
    private boolean hasError;
    private File downloadedFile;
    private boolean fileExists;

    public DownloadMusicItemTask(SearchFragment caller) {
        super();
        this.caller = caller;
    }

    @Override
    protected void onPreExecute() {
        if (!InternetConnectionHelper.hasNetworkConnection(caller.getActivity())) {
            InternetConnectionHelper.makeAlert(caller.getActivity());
            // The task then ends in onCancelled with no progress dialog, and hasError stays false,
            // so no failure alert follows the network alert.
            this.cancel(true);
        } else {
            progressDialog = new ProgressDialog(caller.getActivity());
            progressDialog.setTitle("Please wait...");
            progressDialog.setMessage("Downloading song...");
            progressDialog.setCancelable(false);
            // A maximum of 100 matches the percentage computed in the copy loop.
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The task then ends in onCancelled, which removes any partial file.
                    cancel(true);
                }
            });
            progressDialog.show();
        }
    }

    @Override
    protected Void doInBackground(MusicItem... params) {
        MusicItem itemToDownload = params[0];
        String id = itemToDownload.getId();
        // The id is inserted unchanged, so id 123 gives a URL ending in /download/track/123/mp32.
        String downloadUrl = MUSIC_DOWNLOAD_URL.replace("{host}", System.getProperty("jamendo.storage.host", "https://storage-new.newjamendo.com")).replace("{id}", id);
        try {
            File downloadDir = new File(Environment.getExternalStorageDirectory(), MUSIC_DOWNLOADS);
            if (!downloadDir.exists()) {
                // mkdirs also creates any missing parent folders.
                downloadDir.mkdirs();
            }
            // The id keeps tracks with the same artist and title apart, as in "A - B (123).mp3".
            String fileName = itemToDownload.getArtistName() + " - " + itemToDownload.getName() + " (" + itemToDownload.getId() + ")";
            // names come from the server, so keep them from leaving the download directory
            fileName = fileName.replace(File.separatorChar, '_');
            downloadedFile = new File(downloadDir, fileName + ".mp3");
            // An existing file with this name is treated as already downloaded and is not fetched
            // or checked again.
            if (downloadedFile.exists() == false) {
                URL url = new URL(downloadUrl);
                URLConnection connection = url.openConnection();
                // getContentLength returns -1 when the server sends no length.
                int fileLength = connection.getContentLength();
                // download the file; both streams are closed even when reading or writing fails
                try (InputStream input = new BufferedInputStream(url.openStream());
                     OutputStream output = new FileOutputStream(downloadedFile)) {

                    // Copies in 1024-byte chunks; read returns -1 only at the end of the stream.
                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // total is a long, so total * 100 cannot overflow. For example, 512000 of
                        // 2048000 bytes gives 25. An unknown length (-1) leaves the progress at 0.
                        if (fileLength > 0) {
                            progressDialog.setProgress((int) ((total * 100) / fileLength));
                        }
                        output.write(data, 0, count);
                    }

                    output.flush();
                }
            } else {
                fileExists = true;
            }
        } catch (Exception ex) {
            // A failure cancels the task, so onCancelled deletes the partly written file and
            // shows the failure alert.
            ex.printStackTrace();
            hasError = true;
            cancel(true);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void results) {
        // Not reached when the task was cancelled; onCancelled closes the dialog then.
        closeDialog();
        if (fileExists) {
            ApplicationAlertHelper.makeAlert(caller.getActivity(), caller.getActivity().getString(R.string.message_file_already_exists),
                    caller.getActivity().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //do nothing
                        }
                    });
        }
        // Called whether the file was downloaded or already existed.
        caller.downloadFinished();
    }

    private void closeDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCancelled() {
        closeDialog();
        // Removes a partial file left by cancelling or failing mid-download. A task cancelled
        // before it ran has no file.
        if (downloadedFile != null && downloadedFile.exists()) {
            downloadedFile.delete();
        }
        // Only a failure shows this alert, not a user cancel or a missing network.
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
