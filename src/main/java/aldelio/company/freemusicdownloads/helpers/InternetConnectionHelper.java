/*
 * Checks whether the device has a connected active network, and shows the no-internet alert with
 * an OK button. The check asks ConnectivityManager for its active network, and the alert goes
 * through ApplicationAlertHelper using string resources.
 */
package aldelio.company.freemusicdownloads.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import aldelio.company.freemusicdownloads.R;

public class InternetConnectionHelper {

    /**
     * True when the active network is connected.
     */
    public static boolean hasNetworkConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, as
        // SearchAndDownloadTest.noNetwork arranges, so this yields false instead of throwing.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Tells the user that there is no internet connection.
     */
    public static void makeAlert(Activity activity) {
        ApplicationAlertHelper.makeAlert(activity, activity.getString(R.string.message_no_internet),
                activity.getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                    // The listener is empty, so OK does nothing beyond what the alert itself does
                    // on a click.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //do nothing
                    }
                });
    }
}
