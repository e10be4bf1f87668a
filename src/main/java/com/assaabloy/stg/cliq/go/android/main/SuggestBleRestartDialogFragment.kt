/*
 * An information dialog that suggests restarting Bluetooth, whose positive button turns the
 * Bluetooth adapter off. The root view and title are rebuilt on every property read. The adapter
 * is looked up from the system service on each access rather than held.
 */
package com.assaabloy.stg.cliq.go.android.main

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.view.View
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.android.common.util.ContextProvider

class SuggestBleRestartDialogFragment : InformationDialogFragment()
{
  override val rootView: View
    get()
    {
      return View.inflate(requireContext(), R.layout.fragment_suggest_ble_restart, null)
    }
  override val titleText: String
    get()
    {
      return getString(R.string.com_ble_error_toggle_needed_title)
    }

  private val bluetoothAdapter: BluetoothAdapter
    get() = bluetoothManager.adapter

  private val bluetoothManager: BluetoothManager
    get()
    {
      return ContextProvider.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    }

  override fun setUpContent(view: View)
  {
    // The button only disables the adapter; nothing here turns it back on or dismisses the dialog.
    view.findViewById<View>(R.id.button_fragmentSuggestBleRestart_positive).setOnClickListener {
      bluetoothAdapter.disable()
    }
  }

  companion object
  {
    const val TAG = "SuggestBleRestartDialog"
  }
}
