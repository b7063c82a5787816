/*
 * Builds and shows modal alert dialogs for an activity, either with a message and an optional
 * positive button or with optional positive and negative buttons. Each button is added only when
 * its label is non-blank and its listener is non-null; otherwise the dialog is shown without that
 * button.
 */
package aldelio.company.freemusicdownloads.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.apache.commons.lang3.StringUtils;

public class ApplicationAlertHelper {

    public static  void makeAlert(Activity sourceActivity, String message, String positiveLabel, DialogInterface.OnClickListener positiveHandler ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(sourceActivity);
        // setCancelable(false) means back-press and outside taps do not close the dialog, so a
        // dialog with no button added stays open until code dismisses it.
        builder.setMessage(message).setCancelable(false);
        if (StringUtils.isNotBlank(positiveLabel) && positiveHandler != null) {
            builder.setPositiveButton(positiveLabel, positiveHandler);
        }
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void makeAlert(Activity sourceActivity, String mainText,  String positiveButtonText,
                              DialogInterface.OnClickListener positiveButtonListener, String negativeButtonText,
                              DialogInterface.OnClickListener negativeButtonListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(sourceActivity);
        builder.setMessage(mainText).setCancelable(false);
        if (StringUtils.isNoneBlank(negativeButtonText) && negativeButtonListener != null) {
            builder.setNegativeButton(negativeButtonText, negativeButtonListener);
        }
        if (StringUtils.isNoneBlank(positiveButtonText) && positiveButtonListener != null) {
            builder.setPositiveButton(positiveButtonText, positiveButtonListener);
        }
        AlertDialog alert = builder.create();
        alert.show();
    }

}
