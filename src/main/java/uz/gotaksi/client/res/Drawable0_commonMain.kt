/*
 * Declares the logo_go drawable and registers it by name for the drawable lookup map.
 */
@file:OptIn(InternalResourceApi::class)

package uz.gotaksi.client.res

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

private const val resourceDirectory = "composeResources/uz.gotaksi.client.res/"

/**
 * Built once on first use. Its single item has no qualifiers, so that one file is used in every
 * configuration.
 */
private val logoGo: DrawableResource by lazy { DrawableResource("drawable:logo_go", setOf(
      ResourceItem(emptySet(), "${resourceDirectory}drawable/logo_go.png", -1, -1),
    )) }

val Res.drawable.logo_go: DrawableResource
    get() = logoGo

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("logo_go", Res.drawable.logo_go)
}
