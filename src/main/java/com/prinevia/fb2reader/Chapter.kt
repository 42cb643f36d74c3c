package com.prinevia.fb2reader

// В ЭТОМ ФАЙЛЕ - ТОЛЬКО КЛАССЫ, БЕЗ ФУНКЦИЙ
data class Chapter(
    val title: String,      // Название главы
    val content: String     // Текст главы
)
