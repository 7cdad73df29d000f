/*
 * Pairs a map point with an integer phase.
 */
package uz.gotaksi.navigator

data class Signal(
  val at: Pt,
  val phase: Int,
)
