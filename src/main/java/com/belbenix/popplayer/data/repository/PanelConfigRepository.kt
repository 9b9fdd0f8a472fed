package com.belbenix.popplayer.data.repository

import com.belbenix.popplayer.data.PanelConfigStore
import com.belbenix.popplayer.data.api.RetrofitClient
import com.belbenix.popplayer.data.model.PanelConfigResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PanelConfigRepository {

    /**
     * Makes the request and stores the config it gets in [PanelConfigStore] when the reply is not
     * empty. Throws when the request fails.
     */
    suspend fun fetchAndCache(): PanelConfigResponse = withContext(Dispatchers.IO) {
        val key = PanelConfigStore.panelApiKey
        val response = RetrofitClient.panelApiService.getConfig(key)
        // Only cache when the flag or some section is present, so an empty reply leaves the stored
        // config unchanged.
        if (response.ok || response.dns.isNotEmpty() || response.branding != null || response.ads != null) {
            PanelConfigStore.applyRemote(response)
        }
        response
    }

    /**
     * Refreshes the config quietly, without throwing.
     * Returns true on success and false on any error.
     */
    suspend fun refreshQuietly(): Boolean = try {
        // Any failure of the request or of caching gives false instead of an exception.
        fetchAndCache(); true
    } catch (_: Throwable) {
        false
    }
}
