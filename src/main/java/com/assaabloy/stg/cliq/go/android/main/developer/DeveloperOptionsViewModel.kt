/*
 * Tracks directory service URL changes made on the developer screen against the URL in force when
 * the model was created. Each selection writes the shared holder and persists the URL through
 * GeneralSettings, then republishes the holder so observers refresh.
 */
package com.assaabloy.stg.cliq.go.android.main.developer

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import client.backend.lookup.DirectoryServiceUrlHolder
import com.assaabloy.stg.cliq.go.android.session.SessionInformationSingleton

class DeveloperOptionsViewModel : ViewModel() {

    private val generalSettings = GeneralSettings()

    private val directoryServiceConfig: DirectoryServiceUrlHolder = DirectoryServiceUrlHolder.getInstance()
    /**
     * This snapshot is taken once per ViewModel. Switching away and back to the same URL therefore
     * counts as no change.
     */
    private val initialUrl: String = directoryServiceConfig.url

    private val _directoryServiceConfigLiveData = MutableLiveData<DirectoryServiceUrlHolder>()
    val directoryServiceConfigLiveData: LiveData<DirectoryServiceUrlHolder> = _directoryServiceConfigLiveData

    init {
        _directoryServiceConfigLiveData.value = directoryServiceConfig
    }

    val needsLogoutAndResetSdkCache: Boolean
        get() = initialUrl != directoryServiceConfig.url && SessionInformationSingleton.getInstance().isInitialized

    val needsResetSdkCache: Boolean
        get() = initialUrl != directoryServiceConfig.url

    fun selectDirectoryServiceEnvironment(directoryServiceUrl: String) {
        directoryServiceConfig.setUrl(directoryServiceUrl)
        generalSettings.setDsUrl(directoryServiceUrl)
        _directoryServiceConfigLiveData.value = directoryServiceConfig
    }
}
