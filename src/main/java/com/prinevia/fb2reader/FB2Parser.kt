package com.prinevia.fb2reader

import java.io.IOException
import java.io.InputStream

import javax.xml.parsers.ParserConfigurationException
import javax.xml.parsers.SAXParserFactory

import org.xml.sax.Attributes
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

/**
 * Reads an FB2 XML stream in one streaming SAX pass into a title, an author and chapters.
 */
class FB2Parser {

    @Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
    fun parse(inputStream: InputStream): FB2Book {
        val factory = SAXParserFactory.newInstance()
        // Отключаем внешние сущности, если парсер это поддерживает
        try {
            // A parser that does not support a feature throws here; that is ignored and parsing
            // continues with the parser defaults.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        } catch (e: Exception) {
        }
        val saxParser = factory.newSAXParser()

        val handler = FB2Handler()
        saxParser.parse(inputStream, handler)

        return handler.getBook()
    }

    private class FB2Handler : DefaultHandler() {
        private var bookTitle = ""
        private var bookAuthor = ""
        private var currentElement = ""
        private var isInBody = false
        private var isInSection = false
        private var isInTitle = false

        private val chapters = mutableListOf<Chapter>()
        private var currentTitle = ""
        private var currentContent = StringBuilder()

        // Переменные для автора
        private var authorFirstName = ""
        private var authorLastName = ""

        override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
            // This is never cleared on a closing tag, so text after an inner element closes is
            // judged by the last opened element.
            currentElement = qName ?: ""

            when (qName) {
                "body" -> isInBody = true
                "section" -> {
                    // Only sections inside body collect text, and each section start clears the
                    // text gathered so far.
                    if (isInBody) {
                        isInSection = true
                        currentContent = StringBuilder()
                    }
                }
                "title" -> isInTitle = true
            }
        }

        override fun characters(ch: CharArray?, start: Int, length: Int) {
            // Whitespace-only chunks, such as indentation between tags, are dropped.
            val text = String(ch!!, start, length).trim()
            if (text.isEmpty()) return

            // Обрабатываем текст для автора
            if (currentElement == "first-name" && !isInBody) {
                authorFirstName = text
            } else if (currentElement == "last-name" && !isInBody) {
                authorLastName = text
            } else if (currentElement == "book-title" && !isInBody) {
                // Only the first non-empty book-title chunk is kept.
                if (bookTitle.isEmpty()) {
                    bookTitle = text
                }
            } else if (isInTitle && isInSection) {
                // Only the first text chunk inside a section title is kept.
                if (currentTitle.isEmpty()) {
                    currentTitle = text
                }
            } else if (isInSection && !isInTitle) {
                if (currentElement == "p" || currentElement == "text") {
                    if (currentContent.isNotEmpty()) {
                        // Paragraphs are joined by a blank line: "A" then "B" gives "A\n\nB".
                        currentContent.append("\n\n")
                    }
                    currentContent.append(text)
                }
            }
        }

        override fun endElement(uri: String?, localName: String?, qName: String?) {
            when (qName) {
                "body" -> isInBody = false
                "title" -> isInTitle = false
                "section" -> {
                    // A section with no paragraph text adds no chapter. An untitled one is
                    // numbered by its place among added chapters, so the third becomes "Глава 3".
                    if (isInSection && currentContent.isNotEmpty()) {
                        val chapterTitle = if (currentTitle.isEmpty()) {
                            "Глава ${chapters.size + 1}"
                        } else {
                            currentTitle
                        }
                        chapters.add(Chapter(chapterTitle, currentContent.toString()))
                    }
                    isInSection = false
                    currentContent = StringBuilder()
                    currentTitle = ""
                }
                "first-name", "book-title", "last-name" -> {
                    // Обновляем автора когда получаем данные
                    if (authorFirstName.isNotEmpty() && authorLastName.isNotEmpty()) {
                        bookAuthor = "$authorFirstName $authorLastName"
                    } else if (authorFirstName.isNotEmpty()) {
                        bookAuthor = authorFirstName
                    } else if (authorLastName.isNotEmpty()) {
                        bookAuthor = authorLastName
                    }
                }
            }
        }

        fun getBook(): FB2Book {
            // These fallbacks apply when the metadata has no title or author.
            val finalTitle = bookTitle.ifEmpty { "Без названия" }
            val finalAuthor = bookAuthor.ifEmpty { "Неизвестный автор" }

            return FB2Book(finalTitle, finalAuthor, chapters)
        }
    }
}
