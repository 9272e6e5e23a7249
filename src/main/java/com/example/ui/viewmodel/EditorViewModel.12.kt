/*
 * Holds editor state for the UI: open tabs, the completion context and the command palette state,
 * plus preference setters that write through a repository. Opening the palette first publishes
 * results built from open tabs and already-listed FTP entries. A coroutine then loads workspace
 * items off the main thread and republishes them if the palette is still visible. The two palette
 * cache fields are shared by the synchronous path and that coroutine, so each later result rebuild
 * reads whatever the last writer stored.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.EditorPreferencesRepository
import com.example.data.remote.ConnectionState
import com.example.data.remote.RemoteEntry
import com.example.data.workspace.LocalWorkspaceRepository
import com.example.syntax.CommandPaletteEngine
import com.example.syntax.CompletionContext
import com.example.syntax.LanguageRegistry
import com.example.syntax.PaletteFileItem
import com.example.syntax.PaletteMode
import com.example.syntax.PaletteSymbol
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditorViewModel(application: Application) : AndroidViewModel(application) {

    private val prefsRepo = EditorPreferencesRepository(application)
    private val workspaceRepo = LocalWorkspaceRepository(application)

    /**
     * Both flows come from the shared FtpConnectionManager and are only read here as one-time
     * `.value` snapshots, so the palette does not react to later connection or listing changes.
     */
    private val connectionState: StateFlow<ConnectionState> = FtpConnectionManager.connectionState
    private val remoteEntries: StateFlow<List<RemoteEntry>> = FtpConnectionManager.remoteEntries

    /** All open editor tabs */
    private val _openDocuments = MutableStateFlow<List<OpenDocument>>(emptyList())

    private val _completionContext = MutableStateFlow<CompletionContext?>(null)

    /**
     * The palette starts hidden in ALL mode with no query and no results; only openCommandPalette
     * makes it visible here.
     */
    private val _commandPaletteState = MutableStateFlow(
        CommandPaletteState(
            isVisible    = false,
            query        = "",
            selectedMode = PaletteMode.ALL,
            isIndexing   = false,
            results      = emptyList()
        )
    )

    /**
     * Each setter launches in viewModelScope and returns the Job, so a write still pending when
     * the view model is cleared is cancelled.
     */
    fun setTabSize(size: Int) = viewModelScope.launch {
        prefsRepo.setTabSize(size)
    }

    fun setWordWrap(enabled: Boolean) = viewModelScope.launch {
        prefsRepo.setWordWrap(enabled)
    }

    fun setShowLineNumbers(show: Boolean) = viewModelScope.launch {
        prefsRepo.setShowLineNumbers(show)
    }

    fun setAutoIndent(enabled: Boolean) = viewModelScope.launch {
        prefsRepo.setAutoIndent(enabled)
    }

    fun setAutoComplete(enabled: Boolean) = viewModelScope.launch {
        prefsRepo.setAutoComplete(enabled)
        // The completion context is cleared only after the preference write returns, inside the
        // same coroutine, so a disabled setting also hides any popup already shown.
        if (!enabled) _completionContext.value = null
    }

    fun setShowAccessoryBar(show: Boolean) = viewModelScope.launch {
        prefsRepo.setShowAccessoryBar(show)
    }

    // ── Command Palette ─────────────────────────────────────────────────────

    /** File + symbol index of the palette, rebuilt each time it is opened */
    private var cachedPaletteFiles: List<PaletteFileItem> = emptyList()
    /**
     * These lists are replaced whole, never mutated. Open-tab items always come before workspace
     * items.
     */
    private var cachedPaletteSymbols: List<PaletteSymbol> = emptyList()

    /**
     * Open the command palette.
     *
     * [initialMode] defaults to [PaletteMode.ALL].
     *
     * - UI state is published immediately with already-loaded docs + remote entries.
     * - A background coroutine loads the remaining items and merges them in.
     */
    fun openCommandPalette(
        initialMode: PaletteMode = PaletteMode.ALL,
        initialQuery: String = ""
    ) {
        // All inputs are read once up front, so the instant results reflect one consistent
        // snapshot of tabs, the active document and the FTP state.
        val docs          = _openDocuments.value
        val activeDoc     = getActiveDocument()
        val activeId      = activeDoc?.id
        val activeContent = activeDoc?.textFieldValue?.text
        val remote        = remoteEntries.value
        val conn          = connectionState.value as? ConnectionState.Connected

        // ── Build items from already-loaded state ──────────────────────────────
        val openDocFiles    = mutableListOf<PaletteFileItem>()
        val openDocSymbols  = mutableListOf<PaletteSymbol>()
        // Collects only LOCAL tabs that have a local path and hands them to the background
        // workspace load.
        val openLocalPaths  = HashSet<String>()

        for (doc in docs) {
            // Example: with workspace root `/ws` and local path `/ws/src/a.kt`, the label is
            // `src/a.kt`. A path equal to the root becomes empty and falls back to the title. A
            // path outside the root is kept whole, and a tab without a local path uses its remote
            // path or else its title.
            val pathLabel = doc.localPath
                ?.let { it.removePrefix(workspaceRepo.workspaceRoot.absolutePath).trimStart(java.io.File.separatorChar) }
                ?.ifEmpty { doc.title }
                ?: doc.remotePath
                ?: doc.title

            // SAF tabs are listed as files but are never added to this set, even when they carry a
            // local path.
            if (doc.source == DocumentSource.LOCAL && doc.localPath != null) {
                openLocalPaths += doc.localPath
            }
            openDocFiles += PaletteFileItem(
                displayName       = doc.title,
                relativPath       = pathLabel,
                sourceLabel       = when (doc.source) {
                    // This `when` is exhaustive over DocumentSource, so adding a source requires a
                    // new label here.
                    DocumentSource.LOCAL  -> "Open Tab"
                    DocumentSource.SAF    -> "Open Device Tab"
                    DocumentSource.REMOTE -> "Open FTP Tab"
                },
                language          = doc.language,
                isOpenDocument    = true,
                openDocumentId    = doc.id,
                documentLocalPath = doc.localPath
            )
            // Extract symbols in-memory from the already-loaded document text
            openDocSymbols += CommandPaletteEngine.extractSymbols(
                content        = doc.textFieldValue.text,
                language       = doc.language,
                displayName    = doc.title,
                relativPath    = pathLabel,
                openDocumentId = doc.id,
                localPath      = doc.localPath,
                remotePath     = doc.remotePath
            )
        }

        // Remote FTP files already in the remote-entries flow (no network I/O)
        if (conn != null) {
            // Runs only while Connected. Directories are skipped, and an entry whose full path
            // matches an open REMOTE tab is skipped because that tab is already listed. The `any`
            // check scans every tab for each entry.
            for (entry in remote) {
                if (entry.isDirectory) continue
                val alreadyOpen = docs.any {
                    it.source == DocumentSource.REMOTE &&
                    it.remotePath == entry.fullPath
                }
                if (!alreadyOpen) {
                    openDocFiles += PaletteFileItem(
                        displayName    = entry.name,
                        relativPath    = entry.fullPath,
                        sourceLabel    = "FTP • ${conn.server.name}",
                        language       = LanguageRegistry.detectForFilename(entry.name),
                        isOpenDocument = false,
                        remoteEntry    = entry
                    )
                }
            }
        }

        // Publish instantly without waiting for background work
        cachedPaletteFiles   = openDocFiles
        // The caches are set before buildResults runs so that the instant results and later
        // rebuilds read the same lists.
        cachedPaletteSymbols = openDocSymbols

        // `isIndexing = true` tells the UI that workspace items are still loading.
        _commandPaletteState.value = CommandPaletteState(
            isVisible    = true,
            query        = initialQuery,
            selectedMode = initialMode,
            isIndexing   = true,
            results      = CommandPaletteEngine.buildResults(
                query         = initialQuery,
                mode          = initialMode,
                files         = cachedPaletteFiles,
                symbols       = cachedPaletteSymbols,
                activeDocId   = activeId,
                activeContent = activeContent
            )
        )

        // ── Background: enumerate workspace files + full symbol index ──────────
        viewModelScope.launch {
            // The load runs on Dispatchers.Default, and execution resumes on viewModelScope's main
            // dispatcher, so the state writes below happen on the main thread. Each call launches
            // its own load, and the last one to finish writes the caches.
            val (workspaceFiles, workspaceSymbols) = withContext(Dispatchers.Default) {
                loadWorkspaceItems(openLocalPaths)
            }

            // Bail out if palette was closed while we were loading
            if (!_commandPaletteState.value.isVisible) return@launch

            // The tab items come from the snapshot taken when the palette opened, so tabs opened
            // during loading are not included.
            cachedPaletteFiles   = openDocFiles + workspaceFiles
            cachedPaletteSymbols = openDocSymbols + workspaceSymbols

            // Rebuild results with the richer dataset; keep the user's typed query/mode
            val currentState  = _commandPaletteState.value
            // The active document is read again because the user may have switched tabs while the
            // load ran.
            val currentDoc    = getActiveDocument()
            // `copy` keeps the query, mode and visibility the user currently has, and only sets
            // the indexing flag and the results.
            _commandPaletteState.value = currentState.copy(
                isIndexing = false,
                results    = CommandPaletteEngine.buildResults(
                    query         = currentState.query,
                    mode          = currentState.selectedMode,
                    files         = cachedPaletteFiles,
                    symbols       = cachedPaletteSymbols,
                    activeDocId   = currentDoc?.id,
                    activeContent = currentDoc?.textFieldValue?.text
                )
            )
        }
    }

}
