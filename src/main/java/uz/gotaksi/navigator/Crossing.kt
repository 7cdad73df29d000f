/*
 * Immutable value pairing a point with a rotation and a width.
 */
package uz.gotaksi.navigator

data class Crossing(val at: Pt, val rot: Double, val w: Double)
