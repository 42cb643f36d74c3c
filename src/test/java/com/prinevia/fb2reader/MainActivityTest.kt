/*
 * Drives MainActivity under Robolectric the way a user would, and checks each job through the
 * views, toasts, dialogs and stored bookmark and reading state. Every test starts with launch,
 * which builds the activity from a main or a view intent and then runs frames so the layout and
 * any posted work settle. The helpers click, pick and scrollToMiddle act on the screen and then
 * call frames again. frames does the per-frame host work that a device does: it advances the main
 * looper, draws the window and reports a scroll only when the offset moved. lastScrollY is the
 * state shared by launch and frames, and each launch resets it so a fresh activity's first scroll
 * is noticed.
 */
package com.prinevia.fb2reader

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Picture
import android.net.Uri
import android.os.Looper
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** Each job of the app, run from MainActivity as a user runs it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The same context backs BookmarkManager and ReadStateManager, so tests can preset or inspect
     * stored state without going through the screen.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * This is a getter rather than a stored value, so after a relaunch it returns the newest
     * activity and not a destroyed one.
     */
    private val activity get() = controller.get()
    /**
     * This is the scroll offset seen at the last frame; frames compares against it and dispatches
     * no scroll event when the offset is unchanged.
     */
    private var lastScrollY = 0

    private fun launch(uri: Uri? = null) {
        val intent = if (uri == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, uri)
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views have a size before frames draws them.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        lastScrollY = 0
        frames()
    }

    /** The host's part of each frame, which ViewRootImpl does on a device: draw, then report a scroll. */
    private fun frames(count: Int = 30) = repeat(count) {
        // Sixteen milliseconds is about one frame at 60 Hz, so the default 30 frames cover roughly
        // half a second of delayed work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        val root = activity.window.decorView
        // Drawing into a throwaway Picture runs the same draw code a screen would; the recording
        // is not kept.
        root.draw(Picture().beginRecording(root.width, root.height))
        if (scrollView().scrollY != lastScrollY) {
            lastScrollY = scrollView().scrollY
            // dispatchOnScrollChanged is hidden from the public API, so it is reached by
            // reflection, once for each real change of scrollY.
            ReflectionHelpers.callInstanceMethod<Any>(scrollView().viewTreeObserver, "dispatchOnScrollChanged")
        }
    }

    /**
     * Writes the text into the app's files directory under the given name, replacing any earlier
     * file, and returns that file; the default text is the bundled sample book.
     */
    private fun book(name: String = "sample.fb2", text: String = javaClass.getResource("/sample.fb2")!!.readText()) =
        File(app.filesDir, name).apply { writeText(text) }

    private fun uri(file: File = book()) = Uri.fromFile(file)
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<TextView>(id).performClick().also { frames() }
    private fun scrollView() = activity.findViewById<ScrollView>(R.id.scroll_view)
    /**
     * Takes the number after the slash, e.g. "Страница: 3 / 12" gives 12 and the start screen's "0
     * / 0" gives 0.
     */
    private fun totalPages() = text(R.id.page_info).substringAfter("/ ").toInt()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun bookmarks() = BookmarkManager(app).getAllBookmarks()

    /**
     * Presses open, checks that a chooser was requested and hands back the given intent as a
     * successful result, so an intent with no data stands for a pick that returned nothing.
     */
    private fun pick(result: Intent) {
        click(R.id.btn_open_file)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
        frames()
    }

    private fun scrollToMiddle() {
        // Half the height of the only child lands in the middle of the text, e.g. a 4000 px child
        // scrolls to 2000.
        scrollView().scrollTo(0, scrollView().getChildAt(0).height / 2)
        frames()
    }

    @Test
    fun launchShowsStartScreenWithSavedTextSize() {
        // The size is saved before the activity exists, so the test shows that it is read at
        // start.
        ReadStateManager(app).saveTextSize(24f)
        launch()
        assertEquals("Нажмите 📁", text(R.id.book_title))
        assertEquals("Откройте FB2 файл для чтения", text(R.id.book_content))
        assertEquals("Страница: 0 / 0", text(R.id.page_info))
        assertEquals(24f, activity.findViewById<TextView>(R.id.book_content).textSize, 0f)
    }

    @Test
    fun openButtonLoadsPickedBook() {
        launch()
        pick(Intent().setData(uri()))
        assertEquals("Тихая гавань - Иван Петров", text(R.id.book_title))
        assertTrue(text(R.id.book_content).startsWith("Утро\n\nНад гаванью поднимался туман"))
        assertEquals("Книга загружена: Тихая гавань", toast())
        assertTrue(text(R.id.page_info).startsWith("Страница: 1 / ") && totalPages() > 1)
    }

    @Test
    fun openErrorsAreShown() {
        launch()
        pick(Intent())
        assertEquals("Не удалось получить файл", toast())

        // An unclosed root makes parsing fail; the toast carries the prefix followed by the
        // parser's message.
        pick(Intent().setData(uri(book("bad.fb2", "<FictionBook>"))))
        assertTrue(toast().startsWith("Ошибка парсинга: "))

        // The only section has a title and no paragraph, so it yields no chapter and the start
        // screen stays.
        val empty = book("empty.fb2", "<FictionBook><body><section><title><p>Пусто</p></title></section></body></FictionBook>")
        pick(Intent().setData(uri(empty)))
        assertTrue(ShadowToast.showedToast("Книга пуста"))
        assertEquals("Нажмите 📁", text(R.id.book_title))
    }

    @Test
    fun bookSentByAnotherAppOpensAtLaunchAndWhileRunning() {
        launch(uri())
        assertEquals("Тихая гавань - Иван Петров", text(R.id.book_title))
        click(R.id.btn_bookmark)

        val other = book("other.fb2", "<FictionBook><description><title-info><book-title>Вторая</book-title></title-info></description><body><section><p>Текст</p></section></body></FictionBook>")
        // newIntent hands the view intent to the running activity, which is the path taken when a
        // book is sent while the app is open.
        controller.newIntent(Intent(Intent.ACTION_VIEW, uri(other)))
        frames()
        // The second book names no author, so the fallback is shown, and its untitled section
        // becomes "Глава 1".
        assertEquals("Вторая - Неизвестный автор", text(R.id.book_title))
        assertEquals("Глава 1\n\nТекст", text(R.id.book_content))

        // A bookmarked book whose file is still there does not take the place of the one sent.
        controller.pause().stop().destroy()
        launch(uri(other))
        assertEquals("Вторая - Неизвестный автор", text(R.id.book_title))
    }

    @Test
    fun bookmarkButtonSavesFollowsAndRemoves() {
        launch()
        click(R.id.btn_bookmark)
        assertEquals("Сначала откройте книгу", toast())

        launch(uri())
        click(R.id.btn_bookmark)
        assertEquals("⭐", text(R.id.btn_bookmark))
        // A bookmark made on the first page is stored as page 1.
        assertEquals(listOf(1), bookmarks().map { it.page })

        scrollToMiddle()
        val page = text(R.id.page_info).substringAfter(": ").substringBefore(" /").toInt()
        assertTrue(page > 1)
        // After the scroll, the single bookmark of this book follows the reading position, with
        // both the same page and the exact offset.
        assertEquals(listOf(page to scrollView().scrollY), bookmarks().map { it.page to it.scrollY })

        // A second press on a bookmarked book removes the bookmark and turns the star back to
        // empty.
        click(R.id.btn_bookmark)
        assertEquals("☆", text(R.id.btn_bookmark))
        assertTrue(bookmarks().isEmpty())
    }

    @Test
    fun nextLaunchReopensBookmarkedBookAtItsPage() {
        val file = book()
        launch(uri(file))
        scrollToMiddle()
        click(R.id.btn_bookmark)
        val pageInfo = text(R.id.page_info)
        controller.pause().stop().destroy()

        // No intent is given, so the book can only come back from the stored bookmark.
        launch()
        assertEquals("Тихая гавань - Иван Петров", text(R.id.book_title))
        assertEquals(pageInfo, text(R.id.page_info))
        assertEquals("⭐", text(R.id.btn_bookmark))
        controller.pause().stop().destroy()

        // Once the file is gone, the launch drops the bookmark and stays on the start screen.
        file.delete()
        launch()
        assertEquals("Закладка удалена - файл не найден", toast())
        assertEquals("Нажмите 📁", text(R.id.book_title))
        assertTrue(bookmarks().isEmpty())
    }

    @Test
    fun zoomStepsByTwoWithinLimitsAndRecountsPages() {
        launch(uri())
        val pages = totalPages()
        // The size starts at 18 and steps by 2 within 12..30: ten more zoom-ins from 20 stop at 30
        // and ten zoom-outs stop at 12. Larger text gives more pages and smaller text fewer.
        click(R.id.btn_zoom_in)
        assertEquals(20f, ReadStateManager(app).getTextSize())
        assertEquals(20f, activity.findViewById<TextView>(R.id.book_content).textSize, 0f)
        assertTrue(totalPages() > pages)

        repeat(10) { click(R.id.btn_zoom_in) }
        assertEquals(30f, ReadStateManager(app).getTextSize())
        repeat(10) { click(R.id.btn_zoom_out) }
        assertEquals(12f, ReadStateManager(app).getTextSize())
        assertTrue(totalPages() < pages)
    }

    @Test
    fun scrollingUpdatesPageAndPositionIsSavedAndRestored() {
        launch(uri())
        scrollToMiddle()
        // The page is stored while scrolling, before any pause.
        val page = ReadStateManager(app).getCurrentPage()
        assertTrue(page > 1)
        assertEquals("Страница: $page / ${totalPages()}", text(R.id.page_info))

        // No frames follow this scroll, so only the pause itself can have saved the offset of 5.
        scrollView().scrollTo(0, 5)
        controller.pause()
        assertEquals(5, ReadStateManager(app).getScrollPosition())
        controller.resume()

        // A text size change restores the saved page under the new pagination.
        click(R.id.btn_zoom_out)
        assertEquals("Страница: $page / ${totalPages()}", text(R.id.page_info))
    }

    @Test
    fun goToPageDialog() {
        launch()
        click(R.id.btn_go_to_page)
        assertEquals("Сначала откройте книгу", toast())

        launch(uri())
        click(R.id.btn_go_to_page)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val input = dialog.findViewById<EditText>(R.id.page_input)
        // Types the value, presses OK and lets frames pass so toasts and dismissal take effect.
        fun ok(value: String) {
            input.setText(value)
            dialog.findViewById<TextView>(R.id.btn_ok).performClick()
            frames()
        }
        // Empty input keeps the dialog open.
        ok("")
        assertTrue(dialog.isShowing)
        // 99 is past the sample's page count, so the range message names the real total.
        ok("99")
        assertEquals("Введите число от 1 до ${totalPages()}", toast())
        ok("abc")
        assertEquals("Введите число", toast())
        // A valid number closes the dialog and shows that page.
        ok("3")
        assertFalse(dialog.isShowing)
        assertEquals("Страница: 3 / ${totalPages()}", text(R.id.page_info))
    }

    @Test
    fun keyboardButtonShowsKeyboard() {
        launch()
        click(R.id.btn_keyboard)
        val imm = app.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        assertTrue(shadowOf(imm).isSoftInputVisible)
    }

    @Test
    fun aboutDialogListsAndClearsBookmarksAndWritesToAuthor() {
        launch()
        click(R.id.btn_about)
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("Версия 1.0"))
        // With no bookmarks, the about text ends with the empty-bookmarks line.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.endsWith("📚 Нет закладок"))

        launch(uri())
        click(R.id.btn_bookmark)
        click(R.id.btn_about)
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Each bookmark is listed by book title and page.
        assertTrue(shadowOf(dialog).message.endsWith("📚 Закладки (1):\nТихая гавань - стр. 1"))
        // The neutral button clears every bookmark and also resets the star of the open book.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        frames()
        assertTrue(bookmarks().isEmpty())
        assertEquals("☆", text(R.id.btn_bookmark))

        click(R.id.btn_about)
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        frames()
        val chooser = shadowOf(activity).nextStartedActivity
        // The chooser wraps the mail intent as its EXTRA_INTENT, and the null check below shows
        // that nothing else was started.
        val email = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals("mailto:developer@mail.example", email.dataString)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
