/*
 * Checks the pieces MainActivity rests on without starting the activity: FB2Parser turning XML
 * into a title, an author and chapters, BookmarkManager and ReadStateManager storage,
 * TextPaginator page splitting and PageAdapter binding. Each test builds its own objects over the
 * Robolectric application context, so shared preferences are the only state the objects have in
 * common.
 */
package com.prinevia.fb2reader

import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The parser, the paginator, the page adapter and the rules that the screen's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class ReaderRulesTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Feeds a literal XML string to the parser as its UTF-8 bytes.
     */
    private fun parse(xml: String) = FB2Parser().parse(xml.byteInputStream())

    @Test
    fun parserReadsTitleAuthorAndChapters() {
        val book = FB2Parser().parse(javaClass.getResourceAsStream("/sample.fb2")!!)
        assertEquals("Тихая гавань", book.title)
        assertEquals("Иван Петров", book.author)
        // The second section has no title, so it is named by its position, "Глава 2".
        assertEquals(listOf("Утро", "Глава 2", "Ночь"), book.chapters.map { it.title })
        // The paragraphs of a chapter are joined by a blank line.
        assertTrue(book.chapters[2].content.startsWith("Ночью маяк горел ровно, и его свет доставал до самых дальних скал.\n\nСмотритель"))
    }

    @Test
    fun parserFallbacksAndPartialAuthor() {
        // A section outside body and one without paragraphs add no chapter, so the untitled one is the first.
        val bare = parse("<FictionBook><section><p>x</p></section><body><section><title><p>Пусто</p></title></section><section><p>Текст</p></section></body></FictionBook>")
        assertEquals("Без названия", bare.title)
        assertEquals("Неизвестный автор", bare.author)
        assertEquals(listOf(Chapter("Глава 1", "Текст")), bare.chapters)

        // With only a last name, the author is that name alone, with no extra space.
        val lastNameOnly = parse("<FictionBook><description><author><last-name>Петров</last-name></author></description><body/></FictionBook>")
        assertEquals("Петров", lastNameOnly.author)
    }

    @Test
    fun parserKeepsNestedSectionsInlineMarkupAndTheBookAuthor() {
        val book = parse("<FictionBook><description><title-info><author><first-name>Лев</first-name><last-name>Толстой</last-name></author>" +
            "<book-title>Война &amp; мир</book-title><translator><first-name>Анна</first-name></translator></title-info>" +
            "<document-info><author><last-name>Создатель</last-name></author></document-info></description>" +
            "<body><section><title><p>Том 1</p></title><p>До</p><section><title><p>Глава</p></title>" +
            "<p>Он <emphasis>очень</emphasis> тихо &amp; <strong>долго</strong></p></section><p>После</p></section></body></FictionBook>")
        // Entities are decoded, inline tags are flattened into plain text, and only the title-info
        // author counts, not the translator or the document-info author.
        assertEquals("Война & мир", book.title)
        assertEquals("Лев Толстой", book.author)
        // Each nested section becomes its own chapter in document order, and the outer text after
        // the inner section forms a third chapter named by position.
        assertEquals(listOf(Chapter("Том 1", "До"), Chapter("Глава", "Он очень тихо & долго"), Chapter("Глава 3", "После")), book.chapters)
    }

    @Test
    fun bookmarksOnePerUriLastByTimestampUnreadableGivesNone() {
        val manager = BookmarkManager(app)
        // The uri is the third argument, the page the fifth and the timestamp the last.
        fun bookmark(uri: String, page: Int, time: Long) = Bookmark("Книга", "Автор", uri, null, page, 0, time)
        manager.saveBookmark(bookmark("a", 1, 10))
        manager.saveBookmark(bookmark("b", 1, 30))
        // Saving "a" again replaces its entry in place with page 5, while the last bookmark is
        // "b", which has the highest timestamp (30), and not the one saved last.
        manager.saveBookmark(bookmark("a", 5, 20))
        assertEquals(listOf(bookmark("a", 5, 20), bookmark("b", 1, 30)), manager.getAllBookmarks())
        assertEquals("b", manager.getLastBookmark()!!.uri)

        // Stored JSON that does not form a bookmark gives an empty list and no last bookmark
        // instead of an error.
        app.getSharedPreferences("bookmarks", 0).edit().putString("bookmarks_list", "[{\"name\":\"Книга\"}]").commit()
        assertTrue(manager.getAllBookmarks().isEmpty())
        assertNull(manager.getLastBookmark())
    }

    @Test
    fun readStateDefaults() {
        val state = ReadStateManager(app)
        assertEquals(1, state.getCurrentPage())
        assertEquals(0, state.getScrollPosition())
        assertEquals(18f, state.getTextSize())
        assertEquals(0, state.getTotalPages())
        assertFalse(state.hasSavedBook())
        // Any saved path counts as a saved book, even one that is not on disk.
        state.saveLastBookPath("/sdcard/book.fb2")
        assertTrue(state.hasSavedBook())
    }

    @Test
    fun paginatorSplitsTextIntoPagesThatFit() {
        val textView = TextView(app).apply { textSize = 18f }
        val words = (1..300).map { "слово$it" }
        // The page is 320 by 470 px. The checks below allow 300 px per line and (470 - 100) /
        // lineHeight lines, e.g. 14 lines at a 25 px line height.
        val pages = TextPaginator().splitIntoPages(words.joinToString(" "), textView, 320, 470)

        val lineHeight = textView.paint.fontMetrics.let { it.descent - it.ascent }
        assertTrue(pages.size > 1)
        for (page in pages) {
            val lines = page.trimEnd().lines()
            assertTrue(lines.size <= (470 - 100) / lineHeight)
            lines.forEach { assertTrue(textView.paint.measureText(it) <= 300) }
        }
        // Rejoining the pages and splitting on whitespace gives back all 300 words in order, so no
        // word is lost, repeated or cut.
        assertEquals(words, pages.joinToString("").split(Regex("\\s+")))
        assertTrue(TextPaginator().splitIntoPages("", textView, 320, 470).isEmpty())
    }

    @Test
    fun pageAdapterShowsPagesInTheTextSizeGiven() {
        val adapter = PageAdapter(listOf("Первая", "Вторая"))
        var rebinds = 0
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { rebinds++ }
        })
        // Creates and binds a holder directly, with no RecyclerView, and returns its text view.
        fun bound(position: Int) = adapter.createViewHolder(FrameLayout(app), 0).also { adapter.bindViewHolder(it, position) }.textView
        assertEquals("Вторая", bound(1).text.toString())

        adapter.updateTextSize(24f)
        // updateTextSize sends exactly one full-change notification, so shown pages rebind at the
        // new size.
        assertEquals(1, rebinds)
        assertEquals(24f, bound(0).textSize)
    }
}
