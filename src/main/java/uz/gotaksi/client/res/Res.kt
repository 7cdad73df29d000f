/*
 * Serves packaged resources by resolving paths under the package's resource directory. The nested
 * objects are receivers that the typed resource accessors extend.
 */
package uz.gotaksi.client.res

import java.net.URISyntaxException
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
object Res {
    /**
     * path is relative to that directory, for example drawable/logo_go.png.
     */
    suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/uz.gotaksi.client.res/$path")

    @Throws(URISyntaxException::class)
    fun getUri(path: String): String = getResourceUri("composeResources/uz.gotaksi.client.res/$path")

    object drawable
    object string
    object font
    object plurals
    object array
}
