package com.prinevia.fb2reader

data class Chapter(
    val title: String,      // Название главы
    val content: String     // Текст главы
)
