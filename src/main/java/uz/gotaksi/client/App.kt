/*
 * Application entry point: on startup it initializes ClientPlatform, then installs crash logging,
 * and backend exposes the shared ClientBackend.
 */
package uz.gotaksi.client

import android.app.Application
import uz.gotaksi.client.data.ClientBackend
import uz.gotaksi.navigator.CrashLog

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        ClientPlatform.init(this, false)
        CrashLog.install(this)
    }
    val backend: ClientBackend get() = ClientBackend.instance
}
