package com.prinevia.fb2reader

// В ЭТОМ ФАЙЛЕ - ТОЛЬКО КЛАССЫ, БЕЗ ФУНКЦИЙ
data class FB2Book(
    val title: String,
    val author: String,
    val chapters: List<Chapter>
)
