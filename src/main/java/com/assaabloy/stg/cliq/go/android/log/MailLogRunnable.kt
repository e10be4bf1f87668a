/*
 * Opens a mail app chooser with the exported log attached, or shows a toast when no app can handle
 * it. Each read of emailIntent rebuilds the shareable file through getSharedUri and fills the
 * subject and body from string resources.
 */
package com.assaabloy.stg.cliq.go.android.log

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger

open class MailLogRunnable(

        private val activity: Activity,
        private val logFile: LogFile) : Runnable {

    private val logger = Logger(this, TAG)

    private val emailIntent: Intent
        get() = Intent(Intent.ACTION_SEND)
                .setData(Uri.parse("mailto:"))
                .setType("vnd.android.cursor.dir/email")
                .putExtra(Intent.EXTRA_EMAIL, arrayOf(""))
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.log_file_mail_subject))
                .putExtra(Intent.EXTRA_TEXT, String.format("%s%n%n%s %n",
                        getString(R.string.log_file_mail_body_part1),
                        getString(R.string.log_file_mail_body_part2)))
                .putExtra(Intent.EXTRA_STREAM, logFile.getSharedUri(activity))

    private fun getString(stringId: Int): String {
        return activity.getString(stringId)
    }

    /**
     * FileLogger posts this runnable to its own handler thread, so the toast is moved onto the UI
     * thread.
     */
    private fun showToast(text: String) {
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun startMailApp(emailIntent: Intent) {
        try {
            // Wrapping the intent in a chooser lets the user pick an app;
            // ActivityNotFoundException is logged and reported by toast instead of propagating.
            activity.startActivity(createEmailAppChooser(emailIntent))
        } catch (e: ActivityNotFoundException) {
            logger.warning("No email client was found.", e)
            showToast(getString(R.string.log_file_mail_not_configured))
        }

    }

    open fun createEmailAppChooser(emailIntent: Intent): Intent {
        return Intent.createChooser(emailIntent, getString(R.string.log_file_mail_select_app))
    }

    /**
     * Reading emailIntent here writes the shareable file before the chooser starts, on whatever
     * thread runs this.
     */
    override fun run() {
        startMailApp(emailIntent)
    }

    companion object {
        const val TAG = "MailLogRunnable"
    }
}
