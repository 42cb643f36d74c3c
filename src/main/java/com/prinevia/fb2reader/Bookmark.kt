package com.prinevia.fb2reader

data class Bookmark(
    val name: String,        // Название книги
    val author: String,      // Автор книги
    val uri: String,         // URI файла
    val filePath: String?,   // Локальный путь файла
    val page: Int,          // Номер страницы
    val scrollY: Int,       // Позиция скролла
    val timestamp: Long     // Время последнего чтения
)
