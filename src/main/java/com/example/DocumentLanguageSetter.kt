/*
 * Forwards a chosen code language to the view-model as the document's language, fitting any
 * (CodeLanguage) -> Unit callback.
 */
package com.example

import com.example.syntax.CodeLanguage
import com.example.ui.viewmodel.EditorViewModel

/**
 * Sets the language of the document.
 *
 * @property viewModel The editor view-model receiving the language.
 */
class DocumentLanguageSetter(
    private val viewModel: EditorViewModel
) : (CodeLanguage) -> Unit {
    override fun invoke(language: CodeLanguage) {
        viewModel.setDocumentLanguage(language)
    }
}
