/*
 * Holds the editor screen's state for open documents, the active tab, editor settings and the
 * command palette, and routes palette choices to document and settings operations. Typing in the
 * palette goes through updatePaletteQuery. It stores the query at once and computes results after
 * a short delay on a background dispatcher. selectPaletteMode instead rebuilds results
 * synchronously. executePaletteEntry always closes the palette first, then dispatches on the entry
 * type. Document changes go through updateActiveDocument or updateDocumentById, which swap the
 * matching document inside the open-documents list.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.compose.ui.text.TextRange
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.EditorSettings
import com.example.data.local.LocalDataManager
import com.example.data.local.ThemeMode
import com.example.data.remote.RemoteClientManager
import com.example.syntax.CommandPaletteEngine
import com.example.syntax.CommandPaletteEntry
import com.example.syntax.PaletteActionId
import com.example.syntax.PaletteFileItem
import com.example.syntax.PaletteMode
import com.example.syntax.PaletteSymbol
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Built from the Application, so the local data manager is created with an application context
 * rather than an Activity.
 */
class EditorViewModel(application: Application) : AndroidViewModel(application) {
    // Clients/Managers
    private val localDataManager = LocalDataManager(application)
    private val remoteClient = RemoteClientManager()

    // Settings
    val settings: StateFlow<EditorSettings> = localDataManager.settings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), EditorSettings())

    /**
     * Documents are replaced as whole values inside this list, so every change produces a new list
     * for collectors.
     */
    private val _openDocuments = MutableStateFlow<List<OpenDocument>>(emptyList())
    /**
     * Null means no tab is active, and updateActiveDocument then does nothing.
     */
    private val _activeDocumentId = MutableStateFlow<String?>(null)

    // Command Palette
    private val _commandPaletteState = MutableStateFlow(CommandPaletteState())

    /**
     * At most one palette search is pending, because each new query or a close cancels the
     * previous job.
     */
    private var paletteSearchJob: Job? = null
    /**
     * Both palette calls below read these cached lists as they stand at call time rather than
     * reloading them.
     */
    private var cachedPaletteFiles: List<PaletteFileItem> = emptyList()
    private var cachedPaletteSymbols: List<PaletteSymbol> = emptyList()

    private val _statusMessages = MutableSharedFlow<String>()

    /**
     * Cancelling here stops a pending search from writing results after the palette closes, while
     * the query and old results stay in state.
     */
    fun closeCommandPalette() {
        paletteSearchJob?.cancel()
        _commandPaletteState.update { it.copy(isVisible = false) }
    }

    fun updatePaletteQuery(query: String) {
        paletteSearchJob?.cancel()
        val activeMode = _commandPaletteState.value.selectedMode
        
        // Immediate visual update
        _commandPaletteState.update { it.copy(query = query) }

        // The document, its text and the caches are captured now, so the background search works
        // on the values from when this query arrived.
        val activeDoc = getActiveDocument_2()
        val activeId = activeDoc?.id
        val activeText = activeDoc?.textFieldValue?.text
        val localFiles = cachedPaletteFiles
        val localSyms = cachedPaletteSymbols

        // Debounce 40 ms
        paletteSearchJob = viewModelScope.launch {
            // A newer query within 40 ms cancels this job during the delay, so only the last
            // keystroke of a burst triggers a search.
            delay(40)
            val computedResults = withContext(Dispatchers.Default) {
                CommandPaletteEngine.buildResults(query, activeMode, localFiles, localSyms, activeId, activeText)
            }
            // Stale results are dropped if the palette closed or the query changed meanwhile. For
            // example, results for "ab" that finish after "abc" was typed leave the "abc" state
            // untouched.
            if (_commandPaletteState.value.isVisible && _commandPaletteState.value.query == query) {
                _commandPaletteState.update { it.copy(results = computedResults) }
            }
        }
    }

    fun selectPaletteMode(mode: PaletteMode) {
        val activeDoc = getActiveDocument_2()
        // Results are built synchronously here on the calling thread, inside the state update.
        _commandPaletteState.update { state ->
            val trimmed = state.query.trimStart()
            val isPrefix = trimmed.startsWith(">") || trimmed.startsWith("@") || trimmed.startsWith("/")
            // A leading ">", "@" or "/" is stripped along with the spaces around it, so "  @ foo"
            // becomes "foo". Any other query, such as " foo", is kept unchanged, spaces included.
            val newQuery = if (isPrefix) trimmed.drop(1).trimStart() else state.query
            state.copy(
                selectedMode = mode,
                query = newQuery,
                results = CommandPaletteEngine.buildResults(
                    query = newQuery,
                    mode = mode,
                    files = cachedPaletteFiles,
                    symbols = cachedPaletteSymbols,
                    activeDocumentId = activeDoc?.id,
                    activeText = activeDoc?.textFieldValue?.text
                )
            )
        }
    }

    /**
     * For files and symbols, an open document id wins over a local path, which wins over a remote
     * entry. An entry with none of these does nothing beyond closing the palette.
     */
    fun executePaletteEntry(entry: CommandPaletteEntry, onUiAction: (PaletteActionId) -> Unit) {
        closeCommandPalette()
        when (entry) {
            is CommandPaletteEntry.FileEntry -> {
                val item = entry.item
                if (item.documentId != null) {
                    selectTab(item.documentId)
                } else if (item.localPath != null) {
                    openLocalFile_aV_NLU4(item.localPath)
                } else if (item.remoteEntry != null) {
                    openRemoteEntry(item.remoteEntry)
                }
            }
            is CommandPaletteEntry.SymbolEntry -> {
                val sym = entry.symbol
                if (sym.documentId != null) {
                    // The symbol's tab is selected before jumping to its offset.
                    selectTab(sym.documentId)
                    jumpToSelection(sym.charOffset)
                } else if (sym.localPath != null) {
                    // A symbol in an unopened file opens that file with the symbol's language and
                    // the cursor placed at its offset.
                    openLocalFile_aV_NLU4(sym.localPath, languageOverride = sym.language, initialSelection = androidx.compose.ui.text.TextRange(sym.charOffset))
                }
            }
            is CommandPaletteEntry.LineMatchEntry -> {
                jumpToSelection(entry.match.matchStartOffset, entry.match.matchEndOffset)
            }
            is CommandPaletteEntry.GoToLineEntry -> {
                goToLine(entry.lineNumber)
            }
            is CommandPaletteEntry.ActionEntry -> {
                val id = entry.action.id
                when (id) {
                    PaletteActionId.THEME_MATCH_SYSTEM -> setThemeMode(ThemeMode.SYSTEM)
                    // Toggles invert the current settings snapshot held by the settings state
                    // flow.
                    PaletteActionId.TOGGLE_WORD_WRAP -> setWordWrap(!settings.value.wordWrap)
                    PaletteActionId.TOGGLE_LINE_NUMBERS -> setShowLineNumbers(!settings.value.showLineNumbers)
                    PaletteActionId.SAVE_ACTIVE -> saveActiveDocument()
                    PaletteActionId.FIND_REPLACE -> toggleFindReplace(true)
                    else -> {
                        // Delegate remaining actions to the UI callback
                        onUiAction(id)
                    }
                }
            }
        }
    }

    /**
     * Silently does nothing when no document is active.
     */
    private fun updateActiveDocument(transform: (OpenDocument) -> OpenDocument) {
        val id = _activeDocumentId.value ?: return
        updateDocumentById(id, transform)
    }

    /**
     * Only documents whose id matches are transformed. An unknown id leaves every document as it
     * was.
     */
    private fun updateDocumentById(docId: String, transform: (OpenDocument) -> OpenDocument) {
        _openDocuments.update { docs ->
            docs.map { if (it.id == docId) transform(it) else it }
        }
    }

    /**
     * tryEmit does not suspend, so this can be called from code outside a coroutine.
     */
    internal fun emitMessage(message: String) {
        _statusMessages.tryEmit(message)
    }

    override fun onCleared() {
        super.onCleared()
        viewModelScope.launch {
            remoteClient.disconnect()
        }
    }
}
