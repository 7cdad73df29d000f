// Stand-in for MapLibre's org.maplibre.android.offline.OfflineManager: there is no tile cache here,
// so the ambient cache size is only kept.
package org.maplibre.android.offline

import android.content.Context

class OfflineManager private constructor() {
    interface FileSourceCallback {
        fun onSuccess()
        fun onError(message: String)
    }

    var maximumAmbientCacheSize = 0L
        private set

    fun setMaximumAmbientCacheSize(size: Long, callback: FileSourceCallback?) {
        maximumAmbientCacheSize = size
        callback?.onSuccess()
    }

    companion object {
        private val instance = OfflineManager()
        @JvmStatic fun getInstance(context: Context): OfflineManager = instance
    }
}
