/*
 * Sends the connection dialog's analytics events through the Analytics singleton, all under the
 * "Connection Flow Dialog" category, and keeps no state of its own. Most methods send a labeled
 * timing whose numeric value is always 0, so the action and label carry the information. The one
 * exception reports the raw time before dismissal as a bucketed timing. trackViewClicks wires tap
 * listeners that report touches on non-interactive views as "UX Mistake" events.
 * logRedundantUsername checks the stored identities before it reports anything.
 */
package com.server.auditor.ssh.client.analytics;

import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.utils.analytics.Analytics;

import java.util.List;

public class ConnectionFlowDialogTracker {

    /**
     * Only children found by id inside the given view get a listener; a missing progress or
     * message view is skipped without error. A view holds one click listener, so calling this
     * again replaces the listeners set earlier.
     */
    public static void trackViewClicks(View view) {
        View progress = view.findViewById(R.id.progress);
        if (progress != null) {
            progress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    trackInteraction("Progress");
                }
            });
        }
        View message = view.findViewById(R.id.message);
        if (message != null) {
            message.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    trackInteraction("Message Text");
                }
            });
        }
    }

    /**
     * Package-private, so other code in this package can report an interaction under the same "UX
     * Mistake" action.
     */
    static void trackInteraction(String viewName) {
        logUxMistake(viewName);
    }

    private static void logUxMistake(String viewName) {
        // The label is built from the view name, e.g. "Message Text" gives "Interaction with
        // Message Text".
        Analytics.getInstance().sendLabeledTiming("Connection Flow Dialog",
                "UX Mistake",
                String.format("Interaction with %s", viewName),
                0);
    }

    public static void logTimeBeforeDialogDismissed(long timeMillis) {
        // The raw milliseconds are passed as they are; grouping into buckets is left to Analytics.
        Analytics.getInstance().sendBucketedTiming("Connection Flow Dialog", "Time Before Dialog Dismissed", timeMillis);
    }

    /**
     * String.valueOf turns the flag into the label "true" or "false".
     */
    public static void logPasswordSaved(boolean isPasswordSaved) {
        Analytics.getInstance().sendLabeledTiming("Connection Flow Dialog",
                "Password Saved",
                String.valueOf(isPasswordSaved),
                0);
    }

    public static void logUsernameSaved(boolean isUserNameSaved) {
        Analytics.getInstance().sendLabeledTiming("Connection Flow Dialog",
                "Username Saved",
                String.valueOf(isUserNameSaved),
                0);
    }

    public static void logDialogCanceled(String stepName) {
        Analytics.getInstance().sendLabeledTiming("Connection Flow Dialog",
                "Dialog Canceled",
                stepName,
                0);
    }

    public static void logItemActionClicked(String dialogStep) {
        Analytics.getInstance().sendLabeledTiming("Connection Flow Dialog",
                "Item Action Clicked",
                dialogStep,
                0);
    }

    public static void logIdentitySelectedFromList() {
        Analytics.getInstance().sendLabeledTiming("Connection Flow Dialog",
                "Identity Selected",
                "Select identity from list",
                0);
    }

    /**
     * Reports at most one event, and only when the typed username equals some stored identity's
     * username with case ignored. For example, "Root" matches "root". The return after sending
     * stops the scan, so several matching identities still produce one event. The username must
     * not be null, because equalsIgnoreCase is called on it.
     */
    public static void logRedundantUsername(@NonNull String username) {
        List<Identity> identityRepository = AppComponent.getInstance()
                .getIdentityDBAdapter()
                .getItemsForBaseAdapter();

        // A null list sends nothing. An identity with a null username never matches.
        if (identityRepository != null) {

            for (Identity identity : identityRepository) {
                if (username.equalsIgnoreCase(identity.getUsername())) {
                    Analytics.getInstance().sendLabeledTiming("Connection Flow Dialog",
                            "Identity Selected",
                            "Redundant username typing",
                            0);
                    return;
                }
            }
        }
    }

    /**
     * The orientation picks the action and the dialog step becomes the label. Any orientation
     * other than landscape or portrait leaves startMsg null, and then nothing is sent.
     */
    public static void logOrientationChanged(Configuration configuration, String dialogStep) {
        String startMsg = null;
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            startMsg = "Changed Orientation To Landscape";
        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            startMsg = "Changed Orientation To Portrait";
        }

        if (startMsg != null) {
            Analytics.getInstance().sendLabeledTiming("Connection Flow Dialog",
                    startMsg,
                    dialogStep,
                    0);
        }
    }

}
