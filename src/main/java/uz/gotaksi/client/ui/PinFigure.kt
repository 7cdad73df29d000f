/*
 * Figure kinds; CLIENT can be drawn as an animated person.
 */
package uz.gotaksi.client.ui

enum class PinFigure { CLIENT, FLAG }
