/*
 * Every language the editor knows, with lookups by id and by file name.
 */
package com.example.syntax

import androidx.compose.ui.graphics.Color

object LanguageRegistry {
    val plaintext = CodeLanguage(
        id = "plaintext",
        displayName = "Plain Text",
        shortBadge = "TXT",
        accentColor = Color(0xFF9E9E9E),
        category = LanguageCategory.DATA_CONFIG,
        extensions = listOf("txt", "text", "log"),
        lineCommentPrefix = "",
        commentSyntax = CommentSyntax.NONE,
        supportsSingleQuoteStrings = false,
    )

    val allLanguages: List<CodeLanguage> = listOf(plaintext)

    private val imageExtensions = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp")

    fun findById(id: String?): CodeLanguage = allLanguages.firstOrNull { it.id == id } ?: plaintext

    fun detectForFilename(name: String): CodeLanguage {
        val fileName = name.substringAfterLast('/')
        allLanguages.firstOrNull { fileName in it.exactFileNames }?.let { return it }
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return allLanguages.firstOrNull { ext in it.extensions } ?: plaintext
    }

    fun isImageFilename(name: String): Boolean = name.substringAfterLast('.', "").lowercase() in imageExtensions
}
