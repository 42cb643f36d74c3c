/*
 * Runs a one-screen FB2 reader: it gets a book URI from the picker, another app or the last saved
 * state, parses it with FB2Parser, and shows every chapter as one long text in a scrolling
 * TextView. Pages are estimated by dividing the text into fixed blocks of lines based on font
 * height, and this can only run after layout, so page math is posted to bookContent or run on
 * window focus. Position lives in two stores: ReadStateManager keeps the last scroll offset, page,
 * text size, URI and path, while BookmarkManager keeps named bookmarks looked up by URI string.
 * Scrolling, page jumps and lifecycle callbacks all end in saveBookmark, which writes to both
 * stores.
 */
package com.prinevia.fb2reader

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.InputStream

class MainActivity : Activity() {

    private lateinit var bookContent: TextView
    private lateinit var bookTitle: TextView
    private lateinit var scrollView: ScrollView
    private lateinit var stateManager: ReadStateManager
    private lateinit var bookmarkManager: BookmarkManager
    private lateinit var pageInfo: TextView

    /**
     * Text size in sp, replaced in onCreate by the stored value. From 18, the zoom buttons step by
     * 2 through 20, 22 and so on up to 30, or down to 12.
     */
    private var currentTextSize = 18f
    /**
     * An empty string means no book is shown. toggleBookmark, onWindowFocusChanged and the
     * lifecycle saves check this before acting.
     */
    private var fullBookText = ""
    private var currentUri: Uri? = null
    /**
     * Filesystem path for the current URI, set only when getFilePathFromUri or the stream fallback
     * in loadBookFromUri resolves one. It stays null for content URIs without a path.
     */
    private var currentFilePath: String? = null
    /**
     * True only while restorePosition moves the view, so the scroll listener skips page updates
     * and saves during that span.
     */
    private var isRestoring = false
    /**
     * Pages are 1-based. The value stays 0 until updateCurrentPage or scrollToPage sets it, and it
     * is clamped to totalPages.
     */
    private var currentPage = 0
    private var totalPages = 0
    /**
     * Set by calculatePages. A value of 0 means pagination has not run yet, and updateCurrentPage
     * and scrollToPage return early in that case.
     */
    private var linesPerPage = 0
    /**
     * Mirrors whether BookmarkManager has an entry for currentUri. It chooses the star or outline
     * icon on the bookmark button and tells saveBookmark whether to rewrite that entry.
     */
    private var isBookmarked = false
    private var currentBookName = ""
    private var currentBookAuthor = ""

    companion object {
        /**
         * Matched in onActivityResult so only results from the file picker are handled.
         */
        private const val REQUEST_CODE_OPEN_FILE = 1001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Both stores must exist before restoreLastBook and the button handlers use them.
        stateManager = ReadStateManager(this)
        bookmarkManager = BookmarkManager(this)

        initViews()
        setupButtons()

        // The text size is applied before any book loads, so the first pagination already uses the
        // stored size.
        currentTextSize = stateManager.getTextSize()
        bookContent.setTextSize(currentTextSize)

        // Runs last because it may load a book, and that load needs the views, buttons and text
        // size set up first.
        restoreLastBook()
    }

    private fun initViews() {
        bookTitle = findViewById(R.id.book_title)
        bookContent = findViewById(R.id.book_content)
        scrollView = findViewById(R.id.scroll_view)
        pageInfo = findViewById(R.id.page_info)
    }

    private fun setupButtons() {
        findViewById<Button>(R.id.btn_open_file).setOnClickListener {
            openFilePicker()
        }

        findViewById<Button>(R.id.btn_bookmark).setOnClickListener {
            toggleBookmark()
        }

        findViewById<Button>(R.id.btn_about).setOnClickListener {
            showAboutDialog()
        }

        findViewById<Button>(R.id.btn_zoom_in).setOnClickListener {
            // The size only grows while it is below 30, so with even steps it stops at 30.
            if (currentTextSize < 30f) {
                currentTextSize += 2f
                bookContent.textSize = currentTextSize
                stateManager.saveTextSize(currentTextSize)
                // Posted so lineCount and the view heights are read after the TextView re-lays out
                // at the new size. restorePosition then jumps to the page number saved before the
                // resize, using the new lines per page.
                bookContent.post {
                    calculatePages()
                    restorePosition()
                }
            }
        }

        findViewById<Button>(R.id.btn_zoom_out).setOnClickListener {
            // The mirror of zoom in: the size only shrinks while it is above 12.
            if (currentTextSize > 12f) {
                currentTextSize -= 2f
                bookContent.textSize = currentTextSize
                stateManager.saveTextSize(currentTextSize)
                bookContent.post {
                    calculatePages()
                    restorePosition()
                }
            }
        }

        findViewById<Button>(R.id.btn_go_to_page).setOnClickListener {
            showGoToPageDialog()
        }

        findViewById<Button>(R.id.btn_keyboard).setOnClickListener {
            toggleKeyboard()
        }

        // Fires on every scroll change, including programmatic ones. Each change outside
        // restorePosition recomputes the page and writes the position to both stores.
        scrollView.viewTreeObserver.addOnScrollChangedListener {
            if (!isRestoring) {
                updateCurrentPage()
                saveBookmark()
            }
        }
    }

    /**
     * Reopens the most recent bookmark when its file still exists. The URI is checked through
     * DocumentFile first, then through the stored file path. If neither exists, the bookmark is
     * deleted and a toast is shown.
     */
    private fun restoreLastBook() {
        val lastBookmark = bookmarkManager.getLastBookmark()

        if (lastBookmark != null) {
            try {
                val uri = Uri.parse(lastBookmark.uri)

                var fileExists = false
                try {
                    // A failure here, such as lost permission on the URI, only counts as not
                    // found; the path check still runs.
                    val documentFile = DocumentFile.fromSingleUri(this, uri)
                    if (documentFile != null && documentFile.exists()) {
                        fileExists = true
                    }
                } catch (e: Exception) {
                    // ignore
                }

                if (!fileExists && lastBookmark.filePath != null) {
                    try {
                        val file = File(lastBookmark.filePath)
                        if (file.exists()) {
                            fileExists = true
                        }
                    } catch (e: Exception) {
                        // ignore
                    }
                }

                // A book sent by another app at launch is opened instead, by loadBookFromIntent.
                if (fileExists && intent?.action != Intent.ACTION_VIEW) {
                    // Passing true makes displayBook seek to the saved page instead of resetting
                    // to page 1.
                    loadBookFromUri(uri, true)
                    return
                } else if (!fileExists) {
                    bookmarkManager.deleteBookmark(lastBookmark.uri)
                    Toast.makeText(this, "Закладка удалена - файл не найден", Toast.LENGTH_SHORT).show()
                }

            } catch (e: Exception) {
                // ignore
            }
        }

        // Placeholder text shown when nothing was restored; a successful load replaces it.
        bookTitle.text = "Нажмите 📁"
        bookContent.text = "Откройте FB2 файл для чтения"
        // Reached when no last book was loaded, or when an ACTION_VIEW intent at launch sends one.
        loadBookFromIntent()
    }

    /**
     * Adds or removes a bookmark for the open book. A new bookmark records title, author, URI,
     * path, current page, scroll offset and the current time.
     */
    private fun toggleBookmark() {
        if (currentUri == null || fullBookText.isEmpty()) {
            Toast.makeText(this, "Сначала откройте книгу", Toast.LENGTH_SHORT).show()
            return
        }

        val uriString = currentUri.toString()

        if (isBookmarked) {
            bookmarkManager.deleteBookmark(uriString)
            isBookmarked = false
            findViewById<Button>(R.id.btn_bookmark).text = "☆"
            Toast.makeText(this, "Закладка удалена", Toast.LENGTH_SHORT).show()
        } else {
            val bookmark = Bookmark(
                currentBookName,
                currentBookAuthor,
                uriString,
                currentFilePath,
                currentPage,
                scrollView.scrollY,
                System.currentTimeMillis()
            )
            bookmarkManager.saveBookmark(bookmark)
            isBookmarked = true
            findViewById<Button>(R.id.btn_bookmark).text = "⭐"
            Toast.makeText(this, "Закладка сохранена: стр. $currentPage", Toast.LENGTH_SHORT).show()
        }
    }

    private fun openFilePicker() {
        try {
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
                putExtra(Intent.EXTRA_MIME_TYPES, arrayOf(
                    "application/x-fictionbook",
                    "text/xml",
                    "application/xml",
                    "*/*"
                ))
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            }
            startActivityForResult(Intent.createChooser(intent, "Выберите FB2 книгу"), REQUEST_CODE_OPEN_FILE)
        } catch (e: Exception) {
            // The fallback uses a plain intent with no MIME list or persistable flag. If that also
            // throws, only the error toast is shown.
            try {
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivityForResult(Intent.createChooser(intent, "Выберите файл"), REQUEST_CODE_OPEN_FILE)
            } catch (e2: Exception) {
                Toast.makeText(this, "Ошибка: ${e2.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Only ACTION_VIEW intents carrying data load a book; the book starts at page 1.
     */
    private fun loadBookFromIntent() {
        if (intent?.action == Intent.ACTION_VIEW) {
            intent.data?.let { uri ->
                loadBookFromUri(uri, false)
            }
        }
    }

    /**
     * Tries three ways to get a stream: the content resolver, then a filesystem path from
     * getFilePathFromUri, then a DocumentFile existence check followed by a second resolver open.
     * Parse and display errors become toasts, and the stream is closed in finally whatever the
     * outcome.
     */
    private fun loadBookFromUri(uri: Uri, restorePosition: Boolean = false) {
        var inputStream: InputStream? = null

        try {
            inputStream = contentResolver.openInputStream(uri)

            if (inputStream == null) {
                val path = getFilePathFromUri(uri)
                if (path != null) {
                    val file = File(path)
                    if (file.exists()) {
                        inputStream = file.inputStream()
                        // Records the path only when this fallback is the one that opened the
                        // file.
                        currentFilePath = path
                    }
                }
            }

            if (inputStream == null) {
                val documentFile = DocumentFile.fromSingleUri(this, uri)
                if (documentFile != null && documentFile.exists()) {
                    inputStream = contentResolver.openInputStream(uri)
                }
            }

            // None of the three attempts produced a stream, so the method shows a toast and stops
            // without touching the current book.
            if (inputStream == null) {
                Toast.makeText(this, "Не удалось открыть файл", Toast.LENGTH_LONG).show()
                return
            }

            val parser = FB2Parser()

            try {
                val book = parser.parse(inputStream)
                displayBook(book, uri, restorePosition)
                Toast.makeText(this, "Книга загружена: ${book.title}", Toast.LENGTH_SHORT).show()

            } catch (e: Exception) {
                Toast.makeText(this, "Ошибка парсинга: ${e.message}", Toast.LENGTH_LONG).show()
                e.printStackTrace()
            } finally {
                try { inputStream?.close() } catch (e: Exception) {}
            }

        } catch (e: Exception) {
            Toast.makeText(this, "Ошибка: ${e.message}", Toast.LENGTH_LONG).show()
            e.printStackTrace()
        }
    }

    /**
     * Returns the URI's own path for file URIs and the MediaStore DATA column for content URIs.
     * Any other scheme gives null. A null cursor, a missing column or an empty cursor (getString
     * after a failed moveToFirst) also ends in null, either directly or through the catch.
     */
    private fun getFilePathFromUri(uri: Uri): String? {
        return try {
            when (uri.scheme) {
                "file" -> uri.path
                "content" -> {
                    val projection = arrayOf(android.provider.MediaStore.Files.FileColumns.DATA)
                    contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                        val columnIndex = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Files.FileColumns.DATA)
                        cursor.moveToFirst()
                        cursor.getString(columnIndex)
                    }
                }
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun displayBook(book: FB2Book, uri: Uri, restorePosition: Boolean = false) {
        // Each chapter becomes its title, a blank line, then its content, and chapters are
        // separated by a blank line. For example, chapters A with "x" and B with "y" give
        // "A\n\nx\n\nB\n\ny". The result is empty only when there are no chapters.
        val bookText = book.chapters.joinToString("\n\n") { "${it.title}\n\n${it.content}" }

        // Returning here leaves the previous book's text, URI, title and state untouched.
        if (bookText.isEmpty()) {
            Toast.makeText(this, "Книга пуста", Toast.LENGTH_SHORT).show()
            return
        }
        fullBookText = bookText

        currentBookName = book.title
        currentBookAuthor = book.author

        bookTitle.text = "${book.title} - ${book.author}"
        bookContent.text = fullBookText

        currentUri = uri
        stateManager.saveLastBookUri(uri.toString())
        // If currentFilePath is already known it is saved. Otherwise the path is resolved from the
        // URI, then saved and cached.
        currentFilePath?.let { stateManager.saveLastBookPath(it) } ?: getFilePathFromUri(uri)?.let {
            stateManager.saveLastBookPath(it)
            currentFilePath = it
        }

        // Проверяем, есть ли закладка
        isBookmarked = bookmarkManager.hasBookmark(uri.toString())
        findViewById<Button>(R.id.btn_bookmark).text = if (isBookmarked) "⭐" else "☆"

        try {
            // Keeps read access across restarts so restoreLastBook can reopen the URI. It throws
            // for grants that cannot be persisted, and that case is ignored.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (e: Exception) {
            // ignore
        }

        // Posted so the TextView has laid out the new text before lineCount and the heights are
        // read.
        bookContent.post {
            calculatePages()

            if (restorePosition) {
                val bookmark = bookmarkManager.getBookmarkByUri(uri.toString())
                // The bookmark's page is used only if it still falls within 1..totalPages.
                // Otherwise the ReadStateManager position is used.
                if (bookmark != null && bookmark.page > 0 && bookmark.page <= totalPages) {
                    scrollToPage(bookmark.page, false)
                } else {
                    restorePosition()
                }
            } else {
                // A freshly opened book resets the stored state to scroll 0, page 1.
                stateManager.saveBookmark(0, 1)
                updateCurrentPage()
                updatePageInfo()
            }
        }
    }

    /**
     * Estimates the page count from font height. Example: a 1200 px ScrollView with 40 px of
     * padding gives 1200 - 40 - 40 = 1120 px visible. With a 50 px line height that is 22 lines
     * per page, and 100 lines of text make ceil(100 / 22) = 5 pages.
     */
    private fun calculatePages() {
        val scrollViewHeight = scrollView.height
        // Returns early before layout, leaving the previous page values in place.
        if (scrollViewHeight == 0) return

        val paint = bookContent.paint
        val lineHeight = paint.fontMetrics.descent - paint.fontMetrics.ascent
        if (lineHeight <= 0) return

        val verticalPadding = bookContent.totalPaddingTop + bookContent.totalPaddingBottom
        val visibleHeight = scrollViewHeight - verticalPadding - 40

        // The line height here uses the same descent minus ascent formula as updateCurrentPage and
        // scrollToPage, so the three stay consistent.
        linesPerPage = if (lineHeight > 0) (visibleHeight / lineHeight).toInt() else 10
        // Forces at least one line per page, so a tiny visible height cannot lead to division by
        // zero.
        if (linesPerPage < 1) linesPerPage = 1

        val totalLines = bookContent.lineCount
        totalPages = if (totalLines > 0) {
            Math.ceil(totalLines.toDouble() / linesPerPage).toInt()
        } else {
            0
        }

        stateManager.saveTotalPages(totalPages)
        updatePageInfo()
    }

    private fun updateCurrentPage() {
        if (linesPerPage <= 0 || totalPages <= 0) return

        val scrollY = scrollView.scrollY
        val paint = bookContent.paint
        val lineHeight = paint.fontMetrics.descent - paint.fontMetrics.ascent
        if (lineHeight <= 0) return

        val currentLine = (scrollY / lineHeight).toInt()
        currentPage = (currentLine / linesPerPage) + 1

        if (currentPage < 1) currentPage = 1
        if (currentPage > totalPages) currentPage = totalPages

        updatePageInfo()
    }

    private fun updatePageInfo() {
        // Runs immediately when already on the UI thread; otherwise the update is posted there.
        runOnUiThread {
            if (totalPages > 0) {
                pageInfo.text = "Страница: $currentPage / $totalPages"
            } else {
                pageInfo.text = "Страница: 0 / 0"
            }
        }
    }

    /**
     * Writes the scroll offset and page to ReadStateManager every time. If the book is bookmarked,
     * it also rewrites its bookmark with the new page, offset and a fresh timestamp.
     */
    private fun saveBookmark() {
        val scrollY = scrollView.scrollY
        stateManager.saveBookmark(scrollY, currentPage)

        if (currentUri != null) {
            stateManager.saveLastBookUri(currentUri.toString())

            // Обновляем закладку если она существует
            if (isBookmarked) {
                val bookmark = Bookmark(
                    currentBookName,
                    currentBookAuthor,
                    currentUri.toString(),
                    currentFilePath,
                    currentPage,
                    scrollY,
                    System.currentTimeMillis()
                )
                bookmarkManager.saveBookmark(bookmark)
            }
        }
        if (currentFilePath != null) {
            stateManager.saveLastBookPath(currentFilePath!!)
        }
    }

    /**
     * Prefers the saved page when it is within range, because a raw scroll offset is only valid at
     * the text size it was saved with. The saved offset is used only as a fallback. The
     * scrollToPage branch saves directly through saveBookmark, so the isRestoring flag does not
     * suppress that save.
     */
    private fun restorePosition() {
        isRestoring = true
        val savedY = stateManager.getScrollPosition()
        val savedPage = stateManager.getCurrentPage()

        if (savedPage > 0 && savedPage <= totalPages) {
            scrollToPage(savedPage, false)
        } else if (savedY > 0) {
            scrollView.scrollTo(0, savedY)
        }

        updateCurrentPage()
        updatePageInfo()
        isRestoring = false
    }

    /**
     * The inverse of updateCurrentPage. For page 3 with 22 lines per page and a 50 px line height,
     * the target line is 44 and targetY is 2200; reading 2200 back gives page 3 again. currentPage
     * is set from the argument rather than from scrollY, because a smooth scroll has not finished
     * yet.
     */
    private fun scrollToPage(pageNumber: Int, smooth: Boolean = true) {
        if (linesPerPage <= 0 || totalPages <= 0) return

        if (pageNumber < 1 || pageNumber > totalPages) {
            Toast.makeText(this, "Страница от 1 до $totalPages", Toast.LENGTH_SHORT).show()
            return
        }

        val paint = bookContent.paint
        val lineHeight = paint.fontMetrics.descent - paint.fontMetrics.ascent
        if (lineHeight <= 0) return

        val targetLine = (pageNumber - 1) * linesPerPage
        val targetY = Math.ceil((targetLine * lineHeight).toDouble()).toInt()

        if (smooth) {
            scrollView.smoothScrollTo(0, targetY)
        } else {
            scrollView.scrollTo(0, targetY)
        }

        currentPage = pageNumber
        updatePageInfo()
        saveBookmark()
    }

    /**
     * The OK and Cancel buttons live in the inflated layout rather than being dialog buttons, so
     * invalid input leaves the dialog open for another try. An empty field is ignored without a
     * message.
     */
    private fun showGoToPageDialog() {
        if (totalPages <= 0) {
            Toast.makeText(this, "Сначала откройте книгу", Toast.LENGTH_SHORT).show()
            return
        }

        val dialogView = layoutInflater.inflate(R.layout.dialog_go_to_page, null)
        val input = dialogView.findViewById<EditText>(R.id.page_input)
        val btnOk = dialogView.findViewById<Button>(R.id.btn_ok)
        val btnCancel = dialogView.findViewById<Button>(R.id.btn_cancel)

        input.hint = "1 - $totalPages"
        input.setText(currentPage.toString())

        val dialog = AlertDialog.Builder(this)
            .setTitle("Перейти к странице")
            .setMessage("Введите номер страницы (1 - $totalPages)")
            .setView(dialogView)
            .create()

        btnOk.setOnClickListener {
            val inputText = input.text.toString()
            if (inputText.isNotEmpty()) {
                try {
                    val pageNum = inputText.toInt()
                    // Checked here as well as in scrollToPage, so the dialog closes only after a
                    // valid jump.
                    if (pageNum in 1..totalPages) {
                        scrollToPage(pageNum, true)
                        dialog.dismiss()
                    } else {
                        Toast.makeText(this, "Введите число от 1 до $totalPages", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: NumberFormatException) {
                    Toast.makeText(this, "Введите число", Toast.LENGTH_SHORT).show()
                }
            }
        }

        btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Hides the soft keyboard when isActive reports true; otherwise asks for it to be shown for
     * the window's decor view.
     */
    private fun toggleKeyboard() {
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        if (inputMethodManager.isActive) {
            inputMethodManager.hideSoftInputFromWindow(window.decorView.windowToken, 0)
        } else {
            inputMethodManager.showSoftInput(window.decorView, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Shows the app version, with "1.0" if the package lookup fails, followed by each bookmark's
     * title and page. The neutral button clears every bookmark and resets the star on the bookmark
     * button.
     */
    private fun showAboutDialog() {
        val versionName = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) {
            "1.0"
        }

        val bookmarks = bookmarkManager.getAllBookmarks()
        val bookmarksInfo = if (bookmarks.isNotEmpty()) {
            "\n\n📚 Закладки (${bookmarks.size}):\n" + bookmarks.joinToString("\n") { "${it.name} - стр. ${it.page}" }
        } else {
            "\n\n📚 Нет закладок"
        }

        val message = """
            FB2 Reader
            
            Версия $versionName
            
            Разработчик: Alex Sample
            Email: developer@mail.example
            
            © 2026 Все права защищены
            $bookmarksInfo
        """.trimIndent()

        AlertDialog.Builder(this)
            .setTitle("О программе")
            .setMessage(message)
            .setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
            }
            .setNeutralButton("Очистить закладки") { _, _ ->
                bookmarkManager.clearAllBookmarks()
                isBookmarked = false
                findViewById<Button>(R.id.btn_bookmark).text = "☆"
                Toast.makeText(this, "Все закладки удалены", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Написать автору") { _, _ ->
                sendEmailToAuthor()
            }
            .show()
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to email apps. If nothing can handle it,
     * the exception becomes a toast.
     */
    private fun sendEmailToAuthor() {
        try {
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:developer@mail.example")
                putExtra(Intent.EXTRA_SUBJECT, "FB2 Reader - Отзыв")
                putExtra(Intent.EXTRA_TEXT, "Здравствуйте, Alex!\n\nЯ хотел бы оставить отзыв о вашем приложении FB2 Reader.\n\n---\nВаш отзыв здесь...\n")
            }
            startActivity(Intent.createChooser(intent, "Отправить email"))
        } catch (e: Exception) {
            Toast.makeText(this, "Установите почтовый клиент", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Read permission is persisted before loading, and the path is resolved first, so displayBook
     * can save both.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_OPEN_FILE && resultCode == RESULT_OK) {
            data?.data?.let { uri ->
                try {
                    contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } catch (e: Exception) {
                    // ignore
                }
                currentFilePath = getFilePathFromUri(uri)
                loadBookFromUri(uri, false)
            } ?: run {
                Toast.makeText(this, "Не удалось получить файл", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Handles books sent while the activity already exists. setIntent makes getIntent return this
     * intent afterwards.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent?.action == Intent.ACTION_VIEW) {
            setIntent(intent)
            intent.data?.let { uri ->
                currentFilePath = getFilePathFromUri(uri)
                loadBookFromUri(uri, false)
            }
        }
    }

    /**
     * Each time the window regains focus with a book shown, the page count and current page are
     * recomputed from the current layout.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && fullBookText.isNotEmpty()) {
            calculatePages()
            updateCurrentPage()
        }
    }

    /**
     * onPause, onStop and onDestroy each save the position when a book is shown, so closing the
     * screen at any of these points keeps the latest page.
     */
    override fun onPause() {
        super.onPause()
        if (fullBookText.isNotEmpty()) {
            saveBookmark()
        }
    }

    override fun onStop() {
        super.onStop()
        if (fullBookText.isNotEmpty()) {
            saveBookmark()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (fullBookText.isNotEmpty()) {
            saveBookmark()
        }
    }
}
