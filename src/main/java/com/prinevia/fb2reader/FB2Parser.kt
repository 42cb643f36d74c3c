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
        private var isInParagraph = false
        private var isInAuthor = false
        private var sectionDepth = 0
        private val pendingText = StringBuilder()

        private val chapters = mutableListOf<Chapter>()
        private var currentTitle = ""
        private var currentContent = StringBuilder()

        // Переменные для автора
        private var authorFirstName = ""
        private var authorLastName = ""

        override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
            // Elements inside a paragraph are inline markup, such as emphasis: their text stays
            // part of the paragraph's text.
            if (isInParagraph) return
            readText()
            // This is never cleared on a closing tag, so text after an inner element closes is
            // judged by the last opened element.
            currentElement = qName ?: ""

            when (qName) {
                "body" -> isInBody = true
                "section" -> {
                    // Only sections inside body collect text. An inner section first closes the
                    // outer one's text so far as a chapter of its own; the outer one's text after
                    // the inner section is gathered anew.
                    if (isInBody) {
                        val openSections = sectionDepth
                        if (isInSection) endElement(uri, localName, qName)
                        sectionDepth = openSections + 1
                        isInSection = true
                        currentContent = StringBuilder()
                    }
                }
                "title" -> isInTitle = true
                "p" -> isInParagraph = true
                // Only the first author, the book's own in title-info, names the book's author.
                "author" -> isInAuthor = bookAuthor.isEmpty()
            }
        }

        override fun characters(ch: CharArray?, start: Int, length: Int) {
            // One text can come in several chunks, e.g. around an entity, so they are joined and
            // read at the next tag.
            pendingText.append(ch!!, start, length)
        }

        private fun readText() {
            // Whitespace-only text, such as indentation between tags, is dropped.
            val text = pendingText.toString().trim()
            pendingText.setLength(0)
            if (text.isEmpty()) return

            // Обрабатываем текст для автора
            if (currentElement == "first-name" && isInAuthor) {
                authorFirstName = text
            } else if (currentElement == "last-name" && isInAuthor) {
                authorLastName = text
            } else if (currentElement == "book-title" && !isInBody) {
                // Only the first non-empty book-title is kept.
                if (bookTitle.isEmpty()) {
                    bookTitle = text
                }
            } else if (isInTitle && isInSection) {
                // Only the first paragraph of a section title is kept.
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
            if (isInParagraph && qName != "p") return
            readText()
            when (qName) {
                "body" -> isInBody = false
                "title" -> isInTitle = false
                "p" -> isInParagraph = false
                "author" -> isInAuthor = false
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
                    isInSection = isInSection && --sectionDepth > 0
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
