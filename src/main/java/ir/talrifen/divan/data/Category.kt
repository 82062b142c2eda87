/*
 * Identifies a category and counts its poems and child categories.
 */
package ir.talrifen.divan.data

data class Category(val id: Int, val title: String, val poemCount: Int, val childCount: Int)
