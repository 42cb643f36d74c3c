/*
 * Keeps reading positions as one JSON array string under a single key in a private preferences
 * file, with at most one entry per URI. Every read parses the whole array again, and every change
 * rewrites the whole array. saveBookmark and deleteBookmark therefore load the stored list, change
 * it in memory, and write it back through saveBookmarksList.
 */
package com.prinevia.fb2reader

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

class BookmarkManager(context: Context) {

    private val prefs = context.getSharedPreferences("bookmarks", Context.MODE_PRIVATE)
    private val BOOKMARKS_KEY = "bookmarks_list"

    // Сохранить или обновить закладку
    fun saveBookmark(bookmark: Bookmark) {
        // This works on a mutable copy of the parsed list, and nothing is stored until
        // saveBookmarksList runs.
        val bookmarks = getAllBookmarks().toMutableList()

        // Ищем существующую закладку по URI
        val existingIndex = bookmarks.indexOfFirst { it.uri == bookmark.uri }

        // Replacing in place keeps URIs unique and keeps the entry's position in stored order; for
        // example, saving page 12 for a URI found at index 2 overwrites index 2.
        if (existingIndex != -1) {
            // Обновляем существующую закладку
            bookmarks[existingIndex] = bookmark
        } else {
            // Добавляем новую закладку
            bookmarks.add(bookmark)
        }

        // Сохраняем в SharedPreferences
        saveBookmarksList(bookmarks)
    }

    // Получить все закладки
    fun getAllBookmarks(): List<Bookmark> {
        // If no string has been stored yet, there are no bookmarks.
        val jsonString = prefs.getString(BOOKMARKS_KEY, null) ?: return emptyList()

        // Any parse failure, such as one entry lacking a required field, yields an empty list for
        // the whole array.
        return try {
            val jsonArray = JSONArray(jsonString)
            (0 until jsonArray.length()).map { i ->
                val obj = jsonArray.getJSONObject(i)
                Bookmark(
                    name = obj.getString("name"),
                    author = obj.getString("author"),
                    uri = obj.getString("uri"),
                    filePath = if (obj.has("filePath")) obj.getString("filePath") else null,
                    page = obj.getInt("page"),
                    scrollY = obj.getInt("scrollY"),
                    timestamp = obj.getLong("timestamp")
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // Получить последнюю закладку
    fun getLastBookmark(): Bookmark? {
        // The result is the entry with the largest timestamp; on equal timestamps, maxByOrNull
        // keeps the first in stored order.
        val bookmarks = getAllBookmarks()
        if (bookmarks.isEmpty()) return null

        // Берем самую свежую по timestamp
        return bookmarks.maxByOrNull { it.timestamp }
    }

    // Получить закладку по URI
    fun getBookmarkByUri(uri: String): Bookmark? {
        return getAllBookmarks().find { it.uri == uri }
    }

    // Удалить закладку
    fun deleteBookmark(uri: String) {
        // Every entry with this URI is dropped; an unknown URI rewrites the list unchanged.
        val bookmarks = getAllBookmarks().filter { it.uri != uri }
        saveBookmarksList(bookmarks)
    }

    // Очистить все закладки
    fun clearAllBookmarks() {
        // With the key gone, getAllBookmarks takes its null branch and returns an empty list.
        prefs.edit().remove(BOOKMARKS_KEY).apply()
    }

    // Вспомогательная функция для сохранения списка
    private fun saveBookmarksList(bookmarks: List<Bookmark>) {
        val jsonArray = JSONArray()

        bookmarks.forEach { bookmark ->
            val obj = JSONObject().apply {
                put("name", bookmark.name)
                put("author", bookmark.author)
                put("uri", bookmark.uri)
                // A null path is left out instead of being stored as JSON null.
                bookmark.filePath?.let { put("filePath", it) }
                put("page", bookmark.page)
                put("scrollY", bookmark.scrollY)
                put("timestamp", bookmark.timestamp)
            }
            jsonArray.put(obj)
        }

        // The new string replaces the previous one completely.
        prefs.edit().putString(BOOKMARKS_KEY, jsonArray.toString()).apply()
    }

    // Проверить, есть ли закладка у книги
    fun hasBookmark(uri: String): Boolean {
        // Each check parses the full stored list.
        return getAllBookmarks().any { it.uri == uri }
    }
}
