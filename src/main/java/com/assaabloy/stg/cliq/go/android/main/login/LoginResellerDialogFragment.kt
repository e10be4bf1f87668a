/*
 * Shows a list dialog of authorization systems by display name, and when one is tapped shows a
 * progress dialog and starts the login service with the stored password, that system and the last
 * valid activation date. showWithDefaultTag packs the systems, date and password into the fragment
 * arguments, so they survive recreation, and shows the dialog under TAG, which
 * findDialogWithDefaultTag uses to look it up. The click handler indexes into the same list whose
 * names fill the rows, so a row position maps straight to a system.
 */
package com.assaabloy.stg.cliq.go.android.main.login

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.AuthorizationSystemDto
import com.assaabloy.stg.cliq.go.android.main.login.services.LoginServiceIntentFactory
import com.assaabloy.stg.cliq.go.android.main.util.showProgressDialog
import java.util.ArrayList
import java.util.Date

internal class LoginResellerDialogFragment : DialogFragment() {

    /**
     * Row i shows list[i].displayName; the click handler relies on this same order.
     */
    private fun dtoListToArray(list: List<AuthorizationSystemDto>): Array<String> {
        return Array(list.size) { index ->
            list[index].displayName
        }
    }

    private fun getAuthorizationSystems(): List<AuthorizationSystemDto> {
        // A missing argument yields an empty list, giving a dialog with no rows.
        return requireArguments().getSerializable(ARGS_AUTHORIZATION_SYSTEM_DTOS) as List<AuthorizationSystemDto>? ?: listOf()
    }

    private fun getLastValidActivationDate(): Date {
        // Rebuilt from epoch millis; if the key is absent getLong returns 0.
        return Date(requireArguments().getLong(ARGS_LAST_VALID_DATE_MILLIS))
    }

    private fun getPassword(): String? {
        return requireArguments().getString(ARGS_PASSWORD)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val authorizationSystems = getAuthorizationSystems()
        return AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
            .setTitle(R.string.generic_select_system)
            .setIcon(R.drawable.ic_info)
            .setItems(dtoListToArray(authorizationSystems)) { _, index ->
                this@LoginResellerDialogFragment.showProgressDialog()
                // showWithDefaultTag takes a non-null password, so this only throws for an
                // instance built without it.
                val password = getPassword()!!
                requireContext().startService(LoginServiceIntentFactory.createActionLoginSelectSystem(password, authorizationSystems[index], getLastValidActivationDate()))
            }
            .create()
    }

    companion object {

        private const val ARGS_AUTHORIZATION_SYSTEM_DTOS = "ARGS_AUTHORIZATION_SYSTEM_DTOS"
        private const val ARGS_LAST_VALID_DATE_MILLIS = "LoginResellerDialogFrag.ARGS_LAST_VALID_DATE_MILLIS"
        private const val ARGS_PASSWORD = "LoginResellerDialogFrag.ARGS_PASSWORD"
        const val TAG = "LoginResellerDialogFrag"

        @JvmStatic
        fun findDialogWithDefaultTag(fragmentManager: FragmentManager): LoginResellerDialogFragment? {
            return fragmentManager.findFragmentByTag(TAG) as LoginResellerDialogFragment?
        }

        @JvmStatic
        fun showWithDefaultTag(lastValidActivationDate: Date, authorizationSystemDtos: List<AuthorizationSystemDto>, password: String,
                               fragmentManager: FragmentManager) {
            val loginResellerDialogFragment = LoginResellerDialogFragment()
            val arguments = Bundle()
            // Copied into an ArrayList because putSerializable needs a Serializable and List is
            // not declared as one.
            arguments.putSerializable(ARGS_AUTHORIZATION_SYSTEM_DTOS, ArrayList(authorizationSystemDtos))
            // Stored as millis since Bundle has no Date putter; getLastValidActivationDate
            // rebuilds the Date.
            arguments.putLong(ARGS_LAST_VALID_DATE_MILLIS, lastValidActivationDate.time)
            arguments.putString(ARGS_PASSWORD, password)
            loginResellerDialogFragment.arguments = arguments
            // Shown under TAG so findDialogWithDefaultTag can find this instance later.
            loginResellerDialogFragment.show(fragmentManager, TAG)
        }
    }
}
