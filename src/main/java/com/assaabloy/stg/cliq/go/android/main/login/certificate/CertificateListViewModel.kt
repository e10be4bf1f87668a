/*
 * Holds the certificate list for the fragment. It reads every entry from CertificateHandler,
 * converts each one into an adapter item and publishes the result as LiveData.
 */
package com.assaabloy.stg.cliq.go.android.main.login.certificate

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.assaabloy.stg.cliq.go.android.main.certificates.CertificateHandler
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem

class CertificateListViewModel : ViewModel() {

    private val _adapterItemsLiveData = MutableLiveData<List<AdapterItem>>()
    val adapterItemsLiveData: LiveData<List<AdapterItem>> = _adapterItemsLiveData

    /**
     * Refreshing after the delete lets observers receive a list without the removed certificate.
     */
    fun deleteCertificate(keyStoreAlias: String) {
        CertificateHandler.deleteCertificate(keyStoreAlias)
        refreshCertificateEntries()
    }

    fun refreshCertificateEntries() {
        // postValue may be called from any thread and delivers on the main thread. An empty
        // handler result posts an empty list, which clears the adapter.
        _adapterItemsLiveData.postValue(
            CertificateHandler.getAllCertificates()
                .map { entry ->
                    CertificateEntry.createFrom(entry.key, entry.value)
                }
                .map { entry ->
                    CertificateListAdapter.CertificateEntryAdapterItem(
                        entry
                    )
                }
        )
    }
}
