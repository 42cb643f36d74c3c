/*
 * A parsed book's title, author and ordered list of chapters.
 */
package com.prinevia.fb2reader

data class FB2Book(
    val title: String,
    val author: String,
    val chapters: List<Chapter>
)
