/*
 * Fixed set of four decoration choices; the enum carries no behavior itself.
 */
package uz.gotaksi.navigator

enum class Deco { NONE, GIRIH, NEON, SPORT }
