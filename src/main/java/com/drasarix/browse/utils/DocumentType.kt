/*
 * Groups document categories, each with a drawable icon and the file extensions it covers.
 */
package com.drasarix.browse.utils

import com.drasarix.share.R

/**
 * Extension sets overlap (xls and xlsx in EXCEL and SPREADSHEET, pdf in PDF and EBOOK), so the
 * category found depends on the caller's search order; OTHER lists none.
 */
enum class DocumentType(val icon: Int, val extensions: Set<String>) {
    PRESENTATION(R.drawable.ic_presentation, setOf("odp")),
    POWERPOINT(R.drawable.ic_file_powerpoint, setOf("ppt", "pptx")),
    EXCEL(R.drawable.ic_file_excel, setOf("xls", "xlsx")),
    SPREADSHEET(R.drawable.ic_grid, setOf("csv", "xls", "xlsx", "ods")),
    WORD(R.drawable.ic_file_word, setOf("doc", "docx")),
    TEXT(R.drawable.ic_file_text, setOf("txt")),
    DOCUMENT(R.drawable.ic_notebook_2, setOf("abw", "arc", "odt", "rtf", "vsd")),
    PDF(R.drawable.ic_file_acrobat, setOf("pdf")),
    EBOOK(R.drawable.ic_books, setOf("azw", "epub", "pdf")),
    ARCHIVE(R.drawable.ic_box_2, setOf("bz", "bz2", "rar", "tar", "zip", "7z")),
    OTHER(R.drawable.ic_file, setOf())
}
