// Stand-in for MapLibre's org.maplibre.android.offline.OfflineManager: there is no tile cache here,
// so setting the ambient cache size only reports success.
package org.maplibre.android.offline

import android.content.Context

class OfflineManager private constructor() {
    interface FileSourceCallback {
        fun onSuccess()
        fun onError(message: String)
    }

    fun setMaximumAmbientCacheSize(size: Long, callback: FileSourceCallback?) { callback?.onSuccess() }

    companion object {
        private val instance = OfflineManager()
        @JvmStatic fun getInstance(context: Context): OfflineManager = instance
    }
}
