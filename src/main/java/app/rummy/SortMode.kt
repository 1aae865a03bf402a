/*
 * Chooses whether isOrderedBefore compares order or kind index first.
 */
package app.rummy

enum class SortMode {Color, Rank}
