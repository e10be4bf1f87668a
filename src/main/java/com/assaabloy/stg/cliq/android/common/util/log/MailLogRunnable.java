/*
 * A Runnable that, when run, builds a send-mail intent for the configured log recipient and opens
 * the system app chooser for it. The intent carries a subject and body from string resources and
 * attaches the log file through the URI returned by logFile.getSharedUri. If no activity can
 * handle the chooser, it logs a warning and shows a short toast on the UI thread. Every string is
 * read through the activity, so the activity must stay usable until run finishes.
 */
package com.assaabloy.stg.cliq.android.common.util.log;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.assaabloy.stg.cliq.go.android.R;

class MailLogRunnable implements Runnable {
    private final Activity activity;
    private final LogFile logFile;
    private final Logger logger = new Logger(this, "MailLogRunnable");

    MailLogRunnable(final Activity activity, final LogFile logFile) {
        this.activity = activity;
        this.logFile = logFile;
    }

    @Override
    public void run() {
        final Intent emailIntent = createEmailIntent();
        startMailApp(emailIntent);
    }

    /**
     * The body is part 1, a blank line, then part 2 followed by a space and a line break. The
     * recipient is wrapped in a one-element array because EXTRA_EMAIL expects a String array.
     */
    private Intent createEmailIntent() {
        final String emailRecipient = LogConfig.getInstance().getLogEmailRecipient();
        return new Intent(Intent.ACTION_SEND)
                .setData(Uri.parse("mailto:"))
                .setType("vnd.android.cursor.dir/email")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{emailRecipient})
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.log_file_mail_subject))
                .putExtra(Intent.EXTRA_TEXT,
                        String.format("%s%n%n%s %n",
                                getString(R.string.log_file_mail_body_part1),
                                getString(R.string.log_file_mail_body_part2)))
                .putExtra(Intent.EXTRA_STREAM, logFile.getSharedUri(activity));
    }

    /**
     * startActivity throws ActivityNotFoundException when nothing can handle the chooser. Here
     * that case is caught and reported to the user, not thrown on.
     */
    private void startMailApp(final Intent emailIntent) {
        try {
            activity.startActivity(createEmailAppChooser(emailIntent));
        } catch (final ActivityNotFoundException e) {
            logger.warning("No email client was found.", e);
            showToast(getString(R.string.log_file_mail_not_configured));
        }
    }

    /**
     * Package-private, not private. It wraps the intent in a system chooser titled from a
     * resource.
     */
    Intent createEmailAppChooser(final Intent emailIntent) {
        return Intent.createChooser(emailIntent, getString(R.string.log_file_mail_select_app));
    }

    /**
     * Posting through runOnUiThread lets the toast be shown even when run executes on a background
     * thread.
     */
    private void showToast(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private String getString(final int resId) {
        return activity.getString(resId);
    }
}
