/*
 * Keeps the editor's list of open documents and the id of the active one as state flows, and opens
 * files into that list from either a local path or a SAF content URI. Both entry points first look
 * for an already-open document with the same source and location and only reactivate it. Otherwise
 * image files go to a preview, and text files are read in a viewModelScope coroutine, wrapped as
 * an OpenDocument whose baseline equals the loaded text, added and activated, and then recorded as
 * a recent file. Failures while reading or recording become a user message instead of propagating.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.RecentFileEntity
import com.example.data.local.ServerAndRecentRepository
import com.example.data.workspace.LocalWorkspaceRepository
import com.example.syntax.CodeLanguage
import com.example.syntax.LanguageRegistry
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditorViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val workspaceRepo = LocalWorkspaceRepository(application)
    private val serverRepo = ServerAndRecentRepository(application)

    // ---- Open documents ----
    private val _openDocuments = MutableStateFlow<List<OpenDocument>>(emptyList())
    /**
     * Null means no document is active; otherwise it holds the id of one entry in _openDocuments.
     */
    private val _activeDocumentId = MutableStateFlow<String?>(null)

    // Bumped with a fresh timestamp whenever the editor should scroll to the cursor
    private val _scrollToCursorRequest = MutableStateFlow(0L)

    fun openLocalFile(path: String, languageOverride: CodeLanguage? = null, initialSelection: TextRange? = null) {
        // Local documents match on source plus exact path string, so the same file reached through
        // a SAF URI counts as a different document.
        val existing = _openDocuments.value.find { it.source == DocumentSource.LOCAL && it.localPath == path }
        if (existing != null) {
            _activeDocumentId.value = existing.id
            if (initialSelection != null) {
                val sStart = initialSelection.start.coerceIn(0, existing.textFieldValue.text.length)
                // End is clamped to no less than start, so a reversed range such as 10..3 on a
                // 20-character text collapses to a cursor at 10.
                val sEnd = initialSelection.end.coerceIn(sStart, existing.textFieldValue.text.length)
                updateDocumentById(existing.id) {
                    it.copy(textFieldValue = it.textFieldValue.copy(selection = TextRange(sStart, sEnd)))
                }
                // StateFlow drops values equal to the current one, so a fresh nanoTime makes every
                // scroll request observable.
                _scrollToCursorRequest.value = System.nanoTime()
            }
            recomputeSearchMatches()
            return
        }

        // Image files are routed to a preview before any text read, so they never enter the
        // open-document list here.
        if (LanguageRegistry.isImageFilename(path)) {
            val name = File(path).name
            showImagePreview(name, path)
            return
        }

        viewModelScope.launch {
            try {
                val text = workspaceRepo.readTextFile(path)
                val name = File(path).name
                // An explicit languageOverride wins over filename-based detection.
                val lang = languageOverride ?: LanguageRegistry.detectForFilename(name)
                val safeInitialSelection = if (initialSelection != null) {
                    // The requested selection is clamped to the loaded text, so 5..50 on a
                    // 20-character file becomes 5..20.
                    val sStart = initialSelection.start.coerceIn(0, text.length)
                    val sEnd = initialSelection.end.coerceIn(sStart, text.length)
                    TextRange(sStart, sEnd)
                } else {
                    // With no requested selection the cursor starts at offset 0 and no scroll
                    // request is emitted.
                    TextRange.Zero
                }
                val doc = OpenDocument(
                    name = name,
                    textFieldValue = TextFieldValue(text, selection = safeInitialSelection),
                    baseline = text,
                    language = lang,
                    source = DocumentSource.LOCAL,
                    localPath = path
                )
                // The recent-file record is written only after the document is added, and its id
                // is prefixed with "local:" to keep it apart from SAF entries.
                addAndActivateDocument(doc)
                if (initialSelection != null) {
                    _scrollToCursorRequest.value = System.nanoTime()
                }

                // Track recent activity!
                serverRepo.recordRecentFile(
                    RecentFileEntity(
                        id = "local:$path",
                        displayName = name,
                        sourceType = "LOCAL",
                        localPath = path,
                        languageId = lang.id
                    )
                )
            } catch (t: Throwable) {
                emitMessage("Could not open file: ${t.message}")
            }
        }
    }

    /**
     * SAF documents match on the URI string and always open with the cursor at 0 and a detected
     * language.
     */
    fun openSafUri(uri: Uri) {
        val uriStr = uri.toString()
        val existing = _openDocuments.value.find {
            it.source == DocumentSource.SAF && it.safUri == uriStr
        }
        if (existing != null) {
            _activeDocumentId.value = existing.id
            recomputeSearchMatches()
            return
        }
        viewModelScope.launch {
            // The display-name lookup runs on the IO dispatcher and yields null when the provider
            // returns no cursor or no row.
            val name = withContext(Dispatchers.IO) {
                getApplication<Application>().contentResolver
                    .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            }
            // When the name is null the image check is skipped and the URI is read as text.
            if (name != null && LanguageRegistry.isImageFilename(name)) {
                showImagePreview(name, uri = uri)
                return@launch
            }

            try {
                // The name shown in the tab comes from readUriText, not from the earlier cursor
                // query.
                val (displayName, text) = workspaceRepo.readUriText(uri)
                val lang = LanguageRegistry.detectForFilename(displayName)
                val doc = OpenDocument(
                    name = displayName,
                    textFieldValue = TextFieldValue(text),
                    baseline = text,
                    language = lang,
                    source = DocumentSource.SAF,
                    safUri = uriStr
                )
                // Recorded under a "saf:" prefixed id so it cannot collide with a local path
                // entry.
                addAndActivateDocument(doc)

                // Track recent activities!
                serverRepo.recordRecentFile(
                    RecentFileEntity(
                        id = "saf:$uriStr",
                        displayName = displayName,
                        sourceType = "SAF",
                        safUri = uriStr,
                        languageId = lang.id
                    )
                )
            } catch (t: Throwable) {
                emitMessage("Could not open device file: ${t.message}")
            }
        }
    }
}
