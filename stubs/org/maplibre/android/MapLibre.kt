// Stand-in for MapLibre Native's org.maplibre.android.MapLibre: the real one loads a native renderer
// that can't load here. getInstance only keeps the application context.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null
        @JvmStatic @Synchronized
        fun getInstance(context: Context): MapLibre =
            instance ?: MapLibre(context.applicationContext ?: context).also { instance = it }
    }
}
