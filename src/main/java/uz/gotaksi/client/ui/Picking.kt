/*
 * Marks whether the origin or the destination point is being picked.
 */
package uz.gotaksi.client.ui

internal enum class Picking { FROM, TO }
