/*
 * Breaks text into pages by greedily packing space-separated words into lines whose width is
 * measured with the TextView's paint, then closing a page once its line count reaches a limit
 * derived from font metrics and the given height.
 */
package com.prinevia.fb2reader

import android.widget.TextView

class TextPaginator {

    fun splitIntoPages(fullText: String, textView: TextView, screenWidth: Int, screenHeight: Int): List<String> {
        val pages = mutableListOf<String>()

        if (fullText.isEmpty()) return pages

        val paint = textView.paint
        val horizontalPadding = textView.totalPaddingLeft + textView.totalPaddingRight
        val availableWidth = screenWidth - horizontalPadding - 20 // немного запаса
        val verticalPadding = textView.totalPaddingTop + textView.totalPaddingBottom

        // Only spaces separate words, so newlines in the input stay inside words.
        val words = fullText.split(" ")
        var currentPage = StringBuilder()
        var currentLine = StringBuilder()

        for (word in words) {
            val testLine = if (currentLine.isEmpty()) {
                word
            } else {
                "${currentLine} $word"
            }

            val testWidth = paint.measureText(testLine)

            if (testWidth <= availableWidth) {
                if (currentLine.isEmpty()) {
                    currentLine = StringBuilder(word)
                } else {
                    currentLine.append(" ").append(word)
                }
            } else {
                // Строка заполнена
                if (currentLine.isNotEmpty()) {
                    currentPage.append(currentLine).append("\n")
                }
                // A word wider than the line still gets a line of its own, unbroken.
                currentLine = StringBuilder(word)

                // Проверяем, не заполнена ли страница
                val pageLines = currentPage.toString().split("\n")
                val lineHeight = paint.fontMetrics.let { it.descent - it.ascent }
                // Example: height 800, vertical padding 40 and line height 30 give (800 - 40 -
                // 100) / 30 = 22 lines.
                val availableLines = (screenHeight - verticalPadding - 100) / lineHeight

                // The trailing newline adds an empty element, so with 22 allowed lines a page
                // closes after 21 finished lines.
                if (pageLines.size >= availableLines) {
                    pages.add(currentPage.toString())
                    currentPage = StringBuilder()
                }
            }
        }

        // Добавляем оставшийся текст
        if (currentLine.isNotEmpty()) {
            currentPage.append(currentLine)
        }
        if (currentPage.isNotEmpty()) {
            pages.add(currentPage.toString())
        }

        // Если ничего не получилось, возвращаем весь текст одной страницей
        if (pages.isEmpty() && fullText.isNotEmpty()) {
            pages.add(fullText)
        }

        return pages
    }
}
