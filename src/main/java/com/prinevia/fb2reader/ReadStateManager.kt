package com.prinevia.fb2reader

import android.content.Context

/**
 * Holds one global reading state, not one per book, in "fb2reader_prefs", separate from the
 * bookmarks file.
 */
class ReadStateManager(context: Context) {

    private val prefs = context.getSharedPreferences("fb2reader_prefs", Context.MODE_PRIVATE)

    // Сохранить URI последней открытой книги
    fun saveLastBookUri(uri: String) {
        prefs.edit().putString("last_book_uri", uri).apply()
    }

    // Получить URI последней открытой книги
    fun getLastBookUri(): String? {
        return prefs.getString("last_book_uri", null)
    }

    // Сохранить путь к файлу
    fun saveLastBookPath(path: String) {
        prefs.edit().putString("last_book_path", path).apply()
    }

    // Получить путь к последнему файлу
    fun getLastBookPath(): String? {
        return prefs.getString("last_book_path", null)
    }

    // Сохранить позицию чтения
    fun saveBookmark(scrollY: Int, page: Int) {
        prefs.edit()
            .putInt("scroll_position", scrollY)
            .putInt("current_page", page)
            .apply()
    }

    // Получить сохраненную позицию
    fun getScrollPosition(): Int {
        return prefs.getInt("scroll_position", 0)
    }

    fun getCurrentPage(): Int {
        // With nothing saved, the page is 1 while the scroll position is 0.
        return prefs.getInt("current_page", 1)
    }

    // Сохранить настройки текста
    fun saveTextSize(size: Float) {
        prefs.edit().putFloat("text_size", size).apply()
    }

    fun getTextSize(): Float {
        // Text size defaults to 18 when never saved.
        return prefs.getFloat("text_size", 18f)
    }

    // Сохранить общее количество страниц
    fun saveTotalPages(pages: Int) {
        prefs.edit().putInt("total_pages", pages).apply()
    }

    fun getTotalPages(): Int {
        // This returns 0 when the total was never saved.
        return prefs.getInt("total_pages", 0)
    }

    // Очистить все сохраненные состояния
    fun clearState() {
        // clear() removes every key in this file, including text size.
        prefs.edit().clear().apply()
    }

    // Проверить, есть ли сохраненная книга
    fun hasSavedBook(): Boolean {
        // Either a saved uri or a saved path alone counts as a saved book.
        return getLastBookUri() != null || getLastBookPath() != null
    }
}
