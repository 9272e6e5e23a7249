/*
 * Holds the state for the editor screen and turns user actions into updates on that state.
 * Repository flows for settings, servers and recent files are shared as StateFlows, while the
 * remote client's flows are passed through as they are. The open-document list and the active id
 * are the source from which tab headers, the active document and the top-bar summary are derived.
 * Local browsing keeps a current path and its listing, and image previews and file creation run in
 * viewModelScope and report through a small status-message stream.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.AppDatabase
import com.example.data.local.EditorPreferencesRepository
import com.example.data.local.EditorSettings
import com.example.data.local.FtpServerEntity
import com.example.data.local.RecentFileEntity
import com.example.data.local.ServerAndRecentRepository
import com.example.data.local.ThemeMode
import com.example.data.remote.ConnectionState
import com.example.data.remote.FtpLogEntry
import com.example.data.remote.RemoteClientManager
import com.example.data.remote.RemoteEntry
import com.example.data.remote.TransferProgress
import com.example.data.workspace.LocalFileItem
import com.example.data.workspace.LocalWorkspaceRepository
import com.example.syntax.CodeCompleter
import com.example.syntax.CodeLanguage
import com.example.syntax.CommandPaletteEngine
import com.example.syntax.CommandPaletteEntry
import com.example.syntax.CompletionContext
import com.example.syntax.CompletionItem
import com.example.syntax.LanguageRegistry
import com.example.syntax.PaletteActionId
import com.example.syntax.PaletteFileItem
import com.example.syntax.PaletteMode
import com.example.syntax.PaletteSymbol
import com.example.syntax.SyntaxHighlighter
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditorViewModel(application: Application) : AndroidViewModel(application) {

    private val database = AppDatabase.getInstance(application)
    private val serverRepo = ServerAndRecentRepository(database.ftpServerDao(), database.recentFileDao())
    private val prefsRepo = EditorPreferencesRepository(application)
    internal val workspaceRepo = LocalWorkspaceRepository(application)
    private val remoteClient = RemoteClientManager()

    /**
     * WhileSubscribed(5_000L) keeps the upstream collected for five seconds after the last
     * collector leaves, so a short gap does not restart it. Until the first emission, collectors
     * see a default EditorSettings().
     * Read through value on every edit, so changes to autoIndent, tabSize or autoComplete apply
     * from the next keystroke.
     */
    val settings: StateFlow<EditorSettings> = prefsRepo.settings.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000L),
        initialValue = EditorSettings()
    )

    val savedServers: StateFlow<List<FtpServerEntity>> = serverRepo.servers
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), emptyList())

    val recentFiles: StateFlow<List<RecentFileEntity>> = serverRepo.recentFiles
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), emptyList())

    /**
     * These are the client's own flows, so their values change only through remoteClient.
     */
    val connectionState: StateFlow<ConnectionState> = remoteClient.connectionState
    val remoteEntries: StateFlow<List<RemoteEntry>> = remoteClient.entries
    val ftpLogs: StateFlow<List<FtpLogEntry>> = remoteClient.logs
    val transferProgress: StateFlow<TransferProgress?> = remoteClient.transferProgress

    /**
     * The single owner of open documents: every derived flow below reads from here, and the active
     * id may name a document that is no longer in the list.
     * Documents are replaced as whole values inside this list, so every change produces a new list
     * for collectors. Rename and delete match them by localPath, so a document whose localPath is
     * null is never changed or closed by these actions.
     */
    private val _openDocuments = MutableStateFlow<List<OpenDocument>>(emptyList())
    val openDocuments: StateFlow<List<OpenDocument>> = _openDocuments.asStateFlow()

    /**
     * Null means no document is active; otherwise it holds the id of one entry in _openDocuments.
     * Null means no tab is active, and updateActiveDocument then does nothing.
     */
    private val _activeDocumentId = MutableStateFlow<String?>(null)
    val activeDocumentId: StateFlow<String?> = _activeDocumentId.asStateFlow()

    /**
     * Headers are mapped before distinctUntilChanged, so collectors get a new list only when the
     * mapped list differs by equals from the previous one.
     */
    val tabHeaders: StateFlow<List<TabHeaderItem>> = TabHeaderFlow(_openDocuments).distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), emptyList())

    /**
     * This recomputes when either source changes, and it yields null both when no id is set and
     * when the id matches no open document.
     */
    val activeDocument: StateFlow<OpenDocument?> = combine(_openDocuments, _activeDocumentId) { docs, activeId ->
        activeDocumentLookup(docs, activeId)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), null)

    /**
     * Only the summary fields are carried, so changes to other document fields (text, selection,
     * undo stacks) that leave them unchanged are filtered out by distinctUntilChanged.
     */
    val activeDocumentSummary: StateFlow<TopBarDocumentSummary?> =
        combine(_openDocuments, _activeDocumentId) { docs, activeId ->
            activeDocumentSummaryLookup(docs, activeId)
        }.distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), null)

    /**
     * Browsing starts at the workspace root, and init lists it.
     */
    internal val _currentLocalPath = MutableStateFlow(workspaceRepo.workspaceRoot.absolutePath)
    val currentLocalPath: StateFlow<String> = _currentLocalPath.asStateFlow()

    private val _localFiles = MutableStateFlow<List<LocalFileItem>>(emptyList())
    val localFiles: StateFlow<List<LocalFileItem>> = _localFiles.asStateFlow()

    /**
     * Holds the query, replacement, options, visibility, match ranges and active index; the index
     * is -1 whenever there are no matches.
     */
    internal val _findReplaceState = MutableStateFlow(FindReplaceState())
    val findReplaceState: StateFlow<FindReplaceState> = _findReplaceState.asStateFlow()

    /**
     * A null value means no completion popup; applyCodeCompletion needs a non-null value to know
     * the range to replace.
     */
    internal val _completionContext = MutableStateFlow<CompletionContext?>(null)
    val completionContext: StateFlow<CompletionContext?> = _completionContext.asStateFlow()

    private val _isSavingOrSyncing = MutableStateFlow(false)
    val isSavingOrSyncing: StateFlow<Boolean> = _isSavingOrSyncing.asStateFlow()

    private val _isRemoteBusy = MutableStateFlow(false)
    val isRemoteBusy: StateFlow<Boolean> = _isRemoteBusy.asStateFlow()

    private val _imagePreview = MutableStateFlow<ImagePreviewState?>(null)
    val imagePreview: StateFlow<ImagePreviewState?> = _imagePreview.asStateFlow()

    /**
     * Any decode still running is cancelled first, and a title-only state is published at once so
     * the preview opens before decoding ends. Success replaces it with the bitmap and original
     * size, and failure replaces it with the exception message or a fixed fallback. A decode that
     * was cancelled meanwhile publishes nothing.
     */
    private fun showImagePreview(title: String, path: String? = null, uri: Uri? = null) {
        imagePreviewJob?.cancel()
        _imagePreview.value = ImagePreviewState(title = title)
        imagePreviewJob = viewModelScope.launch {
            _imagePreview.value = runCatching {
                workspaceRepo.decodeImage(path, uri)
            }.fold(
                onSuccess = { image ->
                    ImagePreviewState(
                        title = title,
                        image = image.bitmap.asImageBitmap(),
                        originalWidth = image.originalWidth,
                        originalHeight = image.originalHeight,
                    )
                },
                onFailure = { err ->
                    ensureActive() // a cancelled decode writes nothing
                    ImagePreviewState(title = title, error = err.message ?: "Could not load image")
                },
            )
        }
    }

    /**
     * Cancelling before clearing stops a running decode from reopening the preview after it is
     * closed.
     */
    fun closeImagePreview() {
        imagePreviewJob?.cancel()
        _imagePreview.value = null
    }

    /**
     * The palette starts hidden in ALL mode with no query and no results; only openCommandPalette
     * makes it visible here.
     */
    private val _commandPaletteState = MutableStateFlow(CommandPaletteState())
    val commandPaletteState: StateFlow<CommandPaletteState> = _commandPaletteState.asStateFlow()

    /**
     * Set to System.nanoTime() on every jump, because MutableStateFlow drops equal values; a fresh
     * value makes observers react even when the same match is chosen twice.
     */
    private val _scrollToCursorRequest = MutableStateFlow(0L)
    val scrollToCursorRequest: StateFlow<Long> = _scrollToCursorRequest.asStateFlow()

    /**
     * File + symbol index of the palette, rebuilt each time it is opened.
     * These are plain vars rather than flows, so changing them emits nothing to collectors.
     * These lists are replaced whole, never mutated. Open-tab items always come before workspace
     * items.
     */
    private var cachedPaletteFiles: List<PaletteFileItem> = emptyList()
    private var cachedPaletteSymbols: List<PaletteSymbol> = emptyList()

    /**
     * There is no replay, so a message sent while nothing collects is dropped. With eight extra
     * slots, tryEmit succeeds until a slow collector leaves eight messages undelivered, and after
     * that it returns false and the message is lost.
     */
    private val _statusMessages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val statusMessages: SharedFlow<String> = _statusMessages.asSharedFlow()

    /**
     * Only one scan runs at a time, because each recompute cancels this job before launching
     * another.
     */
    private var searchMatchJob: Job? = null
    /**
     * At most one palette search is pending, because each new query or a close cancels the
     * previous job.
     */
    private var paletteSearchJob: Job? = null
    /**
     * Holds at most one running completion computation, because every entry point cancels the
     * previous job first. Cancelled on every tab change, and whenever completion is off or text
     * is selected.
     */
    private var completionJob: Job? = null
    private var imagePreviewJob: Job? = null
    /**
     * Holds the time of the last content-changing edit. Zero makes the gap huge, so the next edit
     * always starts a new undo snapshot instead of merging with typing from another tab.
     */
    private var lastTypingUndoTimeMs: Long = 0L

    /**
     * This is placed after the fields it reads; Kotlin runs initializers in declaration order, so
     * moving it above _currentLocalPath or workspaceRepo would read them before they are set.
     */
    init {
        refreshLocalDirectory()
    }

    val workspaceRootPath: String get() = workspaceRepo.workspaceRoot.absolutePath

    /**
     * This reads the sources directly rather than activeDocument, which only updates while it has
     * subscribers, so the answer is current even with no collector.
     */
    fun findActiveDocument(): OpenDocument? {
        return activeDocumentLookup(_openDocuments.value, _activeDocumentId.value)
    }

    /**
     * Each call starts a separate coroutine, which reads the path when it runs rather than when it
     * is called.
     */
    fun refreshLocalDirectory() {
        viewModelScope.launch {
            _localFiles.value = workspaceRepo.listDirectory(_currentLocalPath.value)
        }
    }

    fun navigateLocalTo(path: String) {
        _currentLocalPath.value = path
        refreshLocalDirectory()
    }

    /**
     * Absolute path strings are compared, so with root /data/ws a current path of /data/ws/src
     * moves to /data/ws, and at /data/ws nothing happens. The null parent check covers the
     * filesystem root.
     */
    fun navigateLocalUp() {
        val currentFile = File(_currentLocalPath.value)
        val rootPath = workspaceRepo.workspaceRoot
        if (currentFile.absolutePath != rootPath.absolutePath && currentFile.parentFile != null) {
            _currentLocalPath.value = currentFile.parentFile!!.absolutePath
            refreshLocalDirectory()
        }
    }

    /**
     * A blank or whitespace-only name returns without any status message. Inside the coroutine,
     * any exception from creating, writing or opening is caught and reported as a status message,
     * and "Created" is sent only after opening returns without throwing.
     */
    fun createLocalFile(fileName: String, language: CodeLanguage, includeStarterTemplate: Boolean) {
        val trimmed = fileName.trim()
        if (trimmed.isEmpty()) return
        viewModelScope.launch {
            runCatching {
                val parentPath = _currentLocalPath.value
                val file = workspaceRepo.createFile(parentPath, trimmed, if (includeStarterTemplate) language.starterTemplate else "")

                // Refreshing launches its own coroutine, so a failure there is not caught by this
                // runCatching.
                refreshLocalDirectory()

                // Automatically open the newly created file into the editor
                openLocalFile(file.absolutePath, language)
                _statusMessages.tryEmit("Created ${file.name}")
            }.onFailure {
                _statusMessages.tryEmit("Error creating file: ${it.message}")
            }
        }
    }

    /*
     * Handles local workspace actions for an editor. These actions create, rename and delete files and
     * folders under the current local path, and keep the open-document list and the active document in
     * line with the disk. Each action runs in viewModelScope and calls the workspace repository first.
     * It then refreshes the directory listing and updates the in-memory buffers. Any thrown error goes
     * to emitMessage instead of escaping the coroutine.
     */
    // --- LOCAL FS OPERATIONS ---
    fun createLocalFolder(folderName: String) {
        // The trimmed name is what gets created, and a blank name returns before any coroutine
        // starts.
        val trimmed = folderName.trim()
        if (trimmed.isEmpty()) return
        viewModelScope.launch {
            try {
                workspaceRepo.createDirectory(_currentLocalPath.value, trimmed)
                refreshLocalDirectory()
            } catch (ex: Throwable) {
                emitMessage("Failed to create folder: ${ex.message}")
            }
        }
    }

    fun renameLocalItem(item: LocalFileItem, newName: String) {
        if (newName.isBlank()) return
        viewModelScope.launch {
            try {
                val renamedFile = workspaceRepo.renameFile(item.absolutePath, newName)
                refreshLocalDirectory()
                
                // If the file was open in a buffer, update its name, local path & syntax
                _openDocuments.update { docs ->
                    docs.map { doc ->
                        if (doc.localPath == item.absolutePath) {
                            // The syntax language is detected again from the new name, so renaming
                            // a.txt to a.kt can change the highlighting.
                            doc.copy(
                                title = renamedFile.name,
                                localPath = renamedFile.absolutePath,
                                language = LanguageRegistry.detectForFilename(renamedFile.name)
                            )
                        } else doc
                    }
                }
            } catch (ex: Throwable) {
                emitMessage("Rename failed: ${ex.message}")
            }
        }
    }

    fun deleteLocalItem(item: LocalFileItem) {
        viewModelScope.launch {
            try {
                workspaceRepo.deleteRecursively(item.absolutePath)
                refreshLocalDirectory()
                
                // Close any opened documents that belong to this file/folder
                val docsInvolved = _openDocuments.value.filter { doc ->
                    doc.localPath == item.absolutePath || (item.isDirectory && doc.localPath?.startsWith(item.absolutePath + File.separator) == true)
                }
                // The separator suffix lets a deleted folder /w/src close /w/src/a.kt but not a
                // sibling /w/src2/b.kt.
                if (docsInvolved.isNotEmpty()) {
                    val idsToClose = docsInvolved.map { it.id }.toSet()
                    _openDocuments.update { docs -> docs.filter { it.id !in idsToClose } }
                    if (_activeDocumentId.value in idsToClose) {
                        // Focus moves to the last document still open, or becomes null when no
                        // documents remain.
                        _activeDocumentId.value = _openDocuments.value.lastOrNull()?.id
                    }
                }

                // Remove the item from the recent files list
                serverRepo.removeRecentFile("local:${item.absolutePath}")
            } catch (ex: Throwable) {
                emitMessage("Delete failed: ${ex.message}")
            }
        }
    }

    /*
     * Keeps the editor's list of open documents and the id of the active one as state flows, and opens
     * files into that list from either a local path or a SAF content URI. Both entry points first look
     * for an already-open document with the same source and location and only reactivate it. Otherwise
     * image files go to a preview, and text files are read in a viewModelScope coroutine, wrapped as
     * an OpenDocument whose baseline equals the loaded text, added and activated, and then recorded as
     * a recent file. Failures while reading or recording become a user message instead of propagating.
     */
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
                    title = name,
                    textFieldValue = TextFieldValue(text, selection = safeInitialSelection),
                    savedText = text,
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
                        fileKey = "local:$path",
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
                    title = displayName,
                    textFieldValue = TextFieldValue(text),
                    savedText = text,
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
                        fileKey = "saf:$uriStr",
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

    /*
     * Holds the open-tab list and active-tab id as state flows and routes every edit of the active
     * document through onEditorValueChange. That method adds auto-indent, records undo snapshots,
     * recomputes the dirty flag, and then refreshes search matches and completions. Opening, selecting
     * or closing a tab resets the completion state and the typing-group timer and re-runs search, so
     * nothing carries over from the previous tab. Recent files reopen by source type, reconnecting to
     * a saved server first when needed.
     */
    // --- File Opening / Saving ---

    fun exportActiveToSafUri(uri: Uri) {
        // Does nothing without an active document. The text is captured before launching, so edits
        // made during the write are not exported.
        val doc = findActiveDocument() ?: return
        viewModelScope.launch {
            try {
                workspaceRepo.writeUriText(uri, doc.textFieldValue.text)
                emitMessage("Exported ${doc.title}")
            } catch (err: Throwable) {
                emitMessage("Export failed: ${err.message}")
            }
        }
    }

    /**
     * Dispatches on the sourceType string. Unknown types, or a missing path, Uri or server field,
     * return silently.
     */
    fun openRecentFile(recent: RecentFileEntity) {
        when (recent.sourceType) {
            "LOCAL" -> {
                val path = recent.localPath ?: return
                openLocalFile(path)
            }
            "SAF" -> {
                val uriStr = recent.safUri ?: return
                openSafUri(Uri.parse(uriStr))
            }
            "REMOTE" -> {
                val serverId = recent.serverId ?: return
                val remotePath = recent.remotePath ?: return
                viewModelScope.launch {
                    // Reuses the live connection only when it is to the same server id. Otherwise
                    // the saved profile is looked up and connected.
                    val currentState = connectionState.value
                    val activeServer = (currentState as? ConnectionState.Connected)?.server
                    if (activeServer?.id == serverId) {
                        openRemoteFileByPath(remotePath, activeServer)
                    } else {
                        val profile = serverRepo.getServer(serverId)
                        if (profile == null) {
                            emitMessage("Saved FTP server profile no longer exists")
                            return@launch
                        }
                        _isRemoteBusy.value = true
                        val result = remoteClient.connect(profile)
                        _isRemoteBusy.value = false
                        if (result.isSuccess) {
                            // The server is marked connected only after a successful connect, and
                            // only then is the file opened.
                            serverRepo.markServerConnected(profile.id)
                            openRemoteFileByPath(remotePath, profile)
                        } else {
                            emitMessage("Reconnect failed: ${result.exceptionOrNull()?.message}")
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends the document and activates it. It clears completion and the grouping timer like
     * selectTab does, so the first edit in the new tab gets its own undo snapshot.
     */
    private fun addAndActivateDocument(doc: OpenDocument) {
        _openDocuments.update { docs -> docs + doc }
        _activeDocumentId.value = doc.id
        completionJob?.cancel()
        _completionContext.value = null
        lastTypingUndoTimeMs = 0L
        recomputeSearchMatches()
    }

    fun selectTab(docId: String) {
        _activeDocumentId.value = docId
        completionJob?.cancel()
        _completionContext.value = null
        lastTypingUndoTimeMs = 0L
        recomputeSearchMatches()
    }

    fun closeTab(docId: String) {
        val currentDocs = _openDocuments.value
        val index = currentDocs.indexOfFirst { it.id == docId }
        if (index == -1) return

        val newDocs = currentDocs.filterNot { it.id == docId }
        _openDocuments.value = newDocs

        // If we closed the active document, select nearest remaining tab
        if (_activeDocumentId.value == docId) {
            if (newDocs.isEmpty()) {
                _activeDocumentId.value = null
            } else {
                // Picks the tab that slid into the closed slot, or the new last tab. For example,
                // closing active B at index 1 of [A,B,C] selects C, and closing active C at index
                // 2 coerces to 1 and selects B.
                val nextIndex = index.coerceAtMost(newDocs.lastIndex)
                _activeDocumentId.value = newDocs.getOrNull(nextIndex)?.id
            }
        }
        // Runs even when a background tab was closed, so the completion popup and typing group
        // always reset.
        completionJob?.cancel()
        _completionContext.value = null
        lastTypingUndoTimeMs = 0L
        recomputeSearchMatches()
    }

    // --- Active Text Editor Buffer States ---

    fun onEditorValueChange(newValue: TextFieldValue) {
        // Edits arrive only for the active document, so they are ignored when none is selected.
        val doc = findActiveDocument() ?: return
        val oldValue = doc.textFieldValue
        val currentSettings = settings.value
        
        // --- 1. Auto-Indent Support ---
        var finalValue = newValue
        if (currentSettings.autoIndent) {
            // Check if user just added a single character
            val addedTextLength = newValue.text.length - oldValue.text.length
            // Only one inserted character with a collapsed cursor before and after counts as
            // typing. Pastes and replacements of a selection never auto-indent.
            if (addedTextLength == 1 && newValue.selection.collapsed && oldValue.selection.collapsed) {
                val cursorAt = newValue.selection.start
                val typedIndex = cursorAt - 1
                if (typedIndex >= 0 && typedIndex < newValue.text.length && newValue.text[typedIndex] == '\n') {
                    // User hit Enter/Newline! Find the indent from previous line
                    val prevTextStr = oldValue.text
                    // The previous line is taken from the old text, which ends where the newline
                    // was inserted. For old text "  foo{" with the newline typed at offset 6,
                    // cursorAt is 7, the search starts at 5 and the line is "  foo{".
                    val lastNewLineIndex = prevTextStr.lastIndexOf('\n', (cursorAt - 2).coerceAtLeast(0))
                    val prevLineStrStart = if (lastNewLineIndex == -1) 0 else lastNewLineIndex + 1
                    val prevLineContent = prevTextStr.substring(prevLineStrStart, typedIndex)
                    
                    // Match indentation of prev line
                    val leadingIndent = prevLineContent.takeWhile { it == ' ' || it == '\t' }
                    val trimmedPrev = prevLineContent.trimEnd()
                    // A trailing brace, colon or parenthesis adds one tabSize of spaces. In the
                    // example, "  " plus 4 spaces gives 6, and the cursor moves from 7 to 13.
                    val indentExtra = if (trimmedPrev.endsWith("{") || trimmedPrev.endsWith(":") || trimmedPrev.endsWith("(")) {
                        " ".repeat(currentSettings.tabSize)
                    } else {
                        ""
                    }
                    
                    val indentationStr = leadingIndent + indentExtra
                    if (indentationStr.isNotEmpty()) {
                        val newTextStr = newValue.text.substring(0, cursorAt) + indentationStr + newValue.text.substring(cursorAt)
                        val newCursorOffset = cursorAt + indentationStr.length
                        finalValue = TextFieldValue(
                            text = newTextStr,
                            selection = TextRange(newCursorOffset)
                        )
                    }
                }
            }
        }

        // --- 2. Text Undo Stack Handle ---
        val isContentChanged = finalValue.text != oldValue.text
        val currentTimeMs = System.currentTimeMillis()
        
        var nextUndoStack = doc.undoStack
        var nextRedoStack = doc.redoStack
        
        if (isContentChanged) {
            val diffLength = abs(finalValue.text.length - oldValue.text.length)
            // A single inserted character is checked for whitespace. Any other change uses 'a' so
            // that only diffLength decides, which lets one-character deletions group as well. An
            // out-of-range index yields a space, which blocks grouping.
            val typedChar = if (finalValue.text.length == oldValue.text.length + 1 && finalValue.selection.collapsed) {
                val idx = finalValue.selection.start - 1
                if (idx >= 0 && idx < finalValue.text.length) finalValue.text[idx] else ' '
            } else 'a'

            // Group typing characters into a single undo snapshot if they change under 550ms intervals
            val shouldGroup = doc.undoStack.isNotEmpty() &&
                    diffLength == 1 &&
                    typedChar != '\n' &&
                    !typedChar.isWhitespace() &&
                    (currentTimeMs - lastTypingUndoTimeMs < 550)
            
            // Updated on every content change, so the 550ms window is measured between consecutive
            // keystrokes, not from the start of the group.
            lastTypingUndoTimeMs = currentTimeMs
            
            // Grouped typing keeps the stack as it is, so undo jumps back to the snapshot taken
            // before the run began. Typing "abc" quickly stores one entry, the text before 'a'.
            nextUndoStack = if (shouldGroup) {
                doc.undoStack // Unchanged because we grouped previous edits
            } else {
                (doc.undoStack + oldValue).takeLast(60)
            }
            // Selection-only changes skip this block, so they keep both undo and redo history.
            nextRedoStack = emptyList() // Invalidate redo stack on fresh change
        }
        
        // --- 3. Dirty Checking ---
        updateActiveDocument { currentDoc ->
            currentDoc.copy(
                textFieldValue = finalValue,
                undoStack = nextUndoStack,
                redoStack = nextRedoStack
            )
        }
        
        // --- 4. Continuous search recalculations if query is active ---
        if (isContentChanged && _findReplaceState.value.isVisible && _findReplaceState.value.query.isNotEmpty()) {
            // Runs only while the panel is open with a query, and is debounced so rapid typing
            // does not rescan the document on every key.
            recomputeSearchMatches(debounce = true)
        }
        
        // --- 5. Live Auto-Completion Suggestions ---
        if (currentSettings.autoComplete && finalValue.selection.collapsed) {
            // Suggestions are recomputed only for a caret. A selection or disabled autoComplete
            // cancels the pending job and hides any open popup.
            recomputeCompletions(forceShow = false)
        } else {
            completionJob?.cancel()
            if (_completionContext.value != null) {
                _completionContext.value = null
            }
        }
    }

    /*
     * Edits, navigates and offers code completions for the active document. Every text edit
     * (completion, snippet, undo, redo, comment toggle) swaps in a new TextFieldValue via
     * updateActiveDocument and keeps undo and redo stacks of at most 60 states. Most of these edits
     * also zero lastTypingUndoTimeMs, cancel any pending completion job, clear the popup context and
     * call recomputeSearchMatches(debounce = true). Completions are built in a viewModelScope
     * coroutine and published only if the same document and cursor are still active. Navigation
     * changes only the selection, then writes a fresh nanoTime into _scrollToCursorRequest.
     */
    /**
     * forceShow skips the trigger-character check and the empty-prefix check, so the popup can
     * open after a space.
     */
    fun triggerManualCompletion() {
        recomputeCompletions(forceShow = true)
    }

    fun dismissCompletions() {
        completionJob?.cancel()
        _completionContext.value = null
    }

    /**
     * Returns without change when there is no active document or no popup context.
     */
    fun applyCodeCompletion(item: CompletionItem) {
        val doc = findActiveDocument() ?: return
        val ctx = _completionContext.value ?: return
        val oldValue = doc.textFieldValue
        val newValue = CodeCompleter.applyCompletion(oldValue, ctx, item)
        lastTypingUndoTimeMs = 0L
        // The old value goes on the undo stack, and takeLast(60) drops the oldest state once the
        // stack would hold 61. A new edit also clears redo.
        updateActiveDocument { current ->
            current.copy(
                textFieldValue = newValue,
                undoStack = (current.undoStack + oldValue).takeLast(60),
                redoStack = emptyList()
            )
        }
        // Cancelling here stops an older completion job from publishing a popup for text that the
        // insertion has replaced.
        completionJob?.cancel()
        _completionContext.value = null
        recomputeSearchMatches(debounce = true)
    }

    /**
     * Computes context suggestions (words dictionary + language keywords) in a coroutine.
     */
    private fun recomputeCompletions(forceShow: Boolean) {
        completionJob?.cancel()
        val doc = findActiveDocument()
        // A range selection has no single cursor to complete at, so any open popup is closed.
        if (doc == null || !doc.textFieldValue.selection.collapsed) {
            if (_completionContext.value != null) _completionContext.value = null
            return
        }
        val docId = doc.id
        val text = doc.textFieldValue.text
        // The clamp keeps the index within the text if a selection offset is past its end.
        val cursor = doc.textFieldValue.selection.start.coerceIn(0, text.length)
        val lang = doc.language

        if (!forceShow) {
            if (cursor <= 0) {
                if (_completionContext.value != null) _completionContext.value = null
                return
            }
            val last = text[cursor - 1]
            // Typing only opens the popup after a letter, a digit, '_', '#', '.' or '<'. For
            // example, typing after a space or '(' closes it.
            if (!Character.isLetterOrDigit(last) && last != '_' && last != '#' && last != '.' && last != '<') {
                if (_completionContext.value != null) _completionContext.value = null
                return
            }
        }

        completionJob = viewModelScope.launch {
            recomputeCompletions(forceShow, docId, text, cursor, lang)
        }
    }

    /**
     * Replaces the selection with [snippet] and places the cursor [cursorOffsetBack] characters before its end
     */
    fun insertSnippet(snippet: String, cursorOffsetBack: Int = 0) {
        val doc = findActiveDocument() ?: return
        val textValue = doc.textFieldValue
        // A lone "\t" is expanded to spaces; with tabSize 4 it becomes four spaces. Any other
        // snippet is inserted as given.
        val insertText = if (snippet == "\t") " ".repeat(settings.value.tabSize) else snippet

        // Using min and max handles selections made backwards, and clamping end to at least start
        // keeps substring valid.
        val startRep = textValue.selection.min.coerceIn(0, textValue.text.length)
        val endRep = textValue.selection.max.coerceIn(startRep, textValue.text.length)

        val newText = textValue.text.substring(0, startRep) + insertText + textValue.text.substring(endRep)
        // Example: inserting "()" with cursorOffsetBack 1 at offset 10 gives cursor 10 + 2 - 1 =
        // 11, between the parentheses.
        val newCursorPos = (startRep + insertText.length - cursorOffsetBack).coerceIn(0, newText.length)

        val newValue = TextFieldValue(
            text = newText,
            selection = TextRange(newCursorPos)
        )

        lastTypingUndoTimeMs = 0L
        updateActiveDocument { current ->
            current.copy(
                textFieldValue = newValue,
                undoStack = (current.undoStack + textValue).takeLast(60),
                redoStack = emptyList()
            )
        }
        completionJob?.cancel()
        _completionContext.value = null
        recomputeSearchMatches(debounce = true)
    }

    // UNDO / REDO Engine
    fun undo() {
        val doc = findActiveDocument() ?: return
        // An empty undo stack makes undo a no-op.
        val prevState = doc.undoStack.lastOrNull() ?: return
        lastTypingUndoTimeMs = 0L // reset buffer
        // The current value moves to the redo stack, which is also capped at 60.
        updateActiveDocument { current ->
            current.copy(
                textFieldValue = prevState,
                undoStack = current.undoStack.dropLast(1),
                redoStack = (current.redoStack + current.textFieldValue).takeLast(60)
            )
        }
        completionJob?.cancel()
        _completionContext.value = null
        recomputeSearchMatches(debounce = true)
    }

    fun redo() {
        val doc = findActiveDocument() ?: return
        // Mirrors undo. The newest redo state becomes current, and the replaced value is pushed
        // onto the undo stack.
        val nextState = doc.redoStack.lastOrNull() ?: return
        lastTypingUndoTimeMs = 0L
        updateActiveDocument { current ->
            current.copy(
                textFieldValue = nextState,
                undoStack = (current.undoStack + current.textFieldValue).takeLast(60),
                redoStack = current.redoStack.dropLast(1)
            )
        }
        completionJob?.cancel()
        _completionContext.value = null
        recomputeSearchMatches(debounce = true)
    }

    /**
     * Toggle comments on selection lines
     */
    fun toggleLineComment() {
        val doc = findActiveDocument() ?: return
        val tf = doc.textFieldValue
        val (updatedText, selRange) = SyntaxHighlighter.toggleLineComment(
            text = tf.text,
            selectionStart = tf.selection.min,
            selectionEnd = tf.selection.max,
            language = doc.language
        )

        // No undo entry is recorded when toggling leaves the text unchanged. Unlike the other
        // edits, this path does not touch the completion state.
        if (updatedText != tf.text) {
            lastTypingUndoTimeMs = 0L
            updateActiveDocument { current ->
                current.copy(
                    textFieldValue = TextFieldValue(
                        text = updatedText,
                        selection = TextRange(selRange.first, selRange.last)
                    ),
                    undoStack = (current.undoStack + tf).takeLast(60),
                    redoStack = emptyList()
                )
            }
            recomputeSearchMatches(debounce = true)
        }
    }

    /**
     * Moves the cursor to the start of the given line
     */
    fun goToLine(lineNumber: Int) {
        val doc = findActiveDocument() ?: return
        val txt = doc.textFieldValue.text
        val targetLn = lineNumber.coerceAtLeast(1)
        var charPos = 0
        var currentLn = 1
        while (currentLn < targetLn && charPos < txt.length) {
            val idx = txt.indexOf('\n', charPos)
            if (idx == -1) {
                charPos = txt.length
                break
            }
            charPos = idx + 1
            currentLn++
        }

        // Only the selection changes, so moving the cursor adds no undo entry.
        updateActiveDocument { current ->
            current.copy(
                textFieldValue = current.textFieldValue.copy(
                    selection = TextRange(charPos)
                )
            )
        }
        // nanoTime yields a new value on each call, so the StateFlow emits again even when the
        // same line is requested twice.
        _scrollToCursorRequest.value = System.nanoTime()
    }

    fun jumpToSelection(startOffset: Int, endOffset: Int = startOffset) {
        val doc = findActiveDocument() ?: return
        val txt = doc.textFieldValue.text
        val startIdx = startOffset.coerceIn(0, txt.length)
        // A reversed pair collapses to a cursor. jumpToSelection(10, 4) selects 10..10.
        val endIdx = endOffset.coerceIn(startIdx, txt.length)

        updateActiveDocument { current ->
            current.copy(
                textFieldValue = current.textFieldValue.copy(
                    selection = TextRange(startIdx, endIdx)
                )
            )
        }
        _scrollToCursorRequest.value = System.nanoTime()
    }

    /**
     * Changing the language records no undo entry and does not refresh any open completions.
     */
    fun setDocumentLanguage(language: CodeLanguage) {
        updateActiveDocument { current ->
            current.copy(language = language)
        }
    }

    /*
     * Saves the editor's active document by branching on where it came from. Local files are written
     * through the workspace repository and the directory listing is refreshed. SAF documents are
     * written to their parsed Uri. Remote documents are first written to a cache file, then uploaded
     * once a connection to the document's own server is ensured. Each branch copies the saved text
     * into the document's content and emits a message. Any thrown failure becomes a "Save failed"
     * message, and the saving flag stays set for the whole coroutine.
     */
    // The saveActiveDocument operation writes the active document to its local, SAF or remote
    // source and reports the result.
    // --- Save & Sync Actions ---

    fun saveActiveDocument() {
        // With no active document the method returns before launching, so the saving flag is never
        // touched.
        val doc = findActiveDocument() ?: return
        viewModelScope.launch {
            _isSavingOrSyncing.value = true
            try {
                // The text comes from the document captured before the coroutine started, not from
                // state read again at this point.
                val textToSave = doc.textFieldValue.text
                when (doc.source) {
                    DocumentSource.LOCAL -> {
                        // Missing fields throw IllegalStateException, which the catch below turns
                        // into the failure message.
                        val path = doc.localPath ?: throw IllegalStateException("Missing local path")
                        workspaceRepo.writeTextFile(path, textToSave)
                        // Content is updated only after the write returns, so a failed write
                        // leaves the previous content in place.
                        updateDocumentById(doc.id) { it.copy(savedText = textToSave) }
                        refreshLocalDirectory()
                        emitMessage("Saved ${doc.title}")
                    }
                    DocumentSource.SAF -> {
                        val uriStr = doc.safUri ?: throw IllegalStateException("Missing file Uri")
                        val uri = Uri.parse(uriStr)
                        workspaceRepo.writeUriText(uri, textToSave)
                        updateDocumentById(doc.id) { it.copy(savedText = textToSave) }
                        emitMessage("Saved ${doc.title}")
                    }
                    DocumentSource.REMOTE -> {
                        // A remote document needs all three of cache path, remote path and server
                        // id; any one missing aborts before anything is written.
                        val cacheFilePath = doc.localPath ?: throw IllegalStateException("Missing cache file")
                        val remotePathStr = doc.remotePath ?: throw IllegalStateException("Missing remote path")
                        val serverId: Long = doc.remoteServerId ?: throw IllegalStateException("Missing server ID")

                        // Save to local cache file first
                        workspaceRepo.writeTextFile(cacheFilePath, textToSave)

                        // Connect unless already connected to this document's server
                        val currentConnection = connectionState.value
                        // Connects when disconnected or connected elsewhere; for example, a
                        // connection to server 3 while the document belongs to server 5 triggers a
                        // connect to server 5.
                        if (currentConnection !is ConnectionState.Connected || currentConnection.server.id != serverId) {
                            val serverEntity = serverRepo.getServer(serverId) ?: throw IllegalStateException("Remote server not found")
                            // getOrThrow turns a failed Result into an exception, so the upload
                            // below is skipped.
                            remoteClient.connect(serverEntity).getOrThrow()
                        }

                        // Upload back to server
                        val remoteDir = RemoteClientManager.parentRemotePath(remotePathStr)
                        // For "/docs/notes.txt" this gives "notes.txt"; a path with no '/' yields
                        // the whole string.
                        val remoteFileName = remotePathStr.substringAfterLast('/')
                        // Uploads the cache file written above, which is why that write must come
                        // first.
                        remoteClient.uploadFile(File(cacheFilePath), remoteDir, remoteFileName).getOrThrow()

                        updateDocumentById(doc.id) { it.copy(savedText = textToSave) }
                        emitMessage("Saved & uploaded ${doc.title} to FTP")
                    }
                }
            } catch (e: Throwable) {
                emitMessage("Save failed: ${e.message}")
            } finally {
                // Runs after success or failure, so the flag never stays true.
                _isSavingOrSyncing.value = false
            }
        }
    }

    /*
     * Runs find-and-replace over the active editor document and manages saved server profiles. Each
     * find/replace control updates _findReplaceState, and changes to the query, options or visibility
     * call recomputeSearchMatches. That call cancels any running scan and starts a background one,
     * which publishes match ranges and a clamped active index. Navigation and replacement act on those
     * stored ranges, so they reflect the last finished scan. Each edit pushes the previous
     * TextFieldValue onto a 60-entry undo stack and clears redo.
     */
    /**
     * A null argument flips visibility and a non-null one forces it; hiding the panel makes the
     * recompute clear all matches.
     */
    fun toggleFindReplace(forceVisible: Boolean? = null) {
        _findReplaceState.update {
            it.copy(isVisible = forceVisible ?: !it.isVisible)
        }
        recomputeSearchMatches()
    }

    fun updateFindQuery(query: String) {
        _findReplaceState.update {
            it.copy(query = query)
        }
        recomputeSearchMatches()
    }

    /**
     * The replacement text does not change what matches, so no rescan is started.
     */
    fun updateReplacement(replacement: String) {
        _findReplaceState.update {
            it.copy(replacement = replacement)
        }
    }

    fun toggleCaseSensitive() {
        _findReplaceState.update {
            it.copy(caseSensitive = !it.caseSensitive)
        }
        recomputeSearchMatches()
    }

    fun toggleRegex() {
        _findReplaceState.update {
            it.copy(useRegex = !it.useRegex)
        }
        recomputeSearchMatches()
    }

    fun nextMatch() {
        val state = _findReplaceState.value
        if (state.matches.isEmpty()) return
        // Wraps to the first match: with 3 matches, index 2 becomes (2 + 1) % 3 = 0.
        val nextIndex = (state.activeMatchIndex + 1) % state.matches.size
        _findReplaceState.update {
            it.copy(activeMatchIndex = nextIndex)
        }
        jumpToMatch(state.matches[nextIndex])
    }

    fun prevMatch() {
        val state = _findReplaceState.value
        if (state.matches.isEmpty()) return
        // An index of 0 or -1 wraps to the last match, so with 3 matches, 0 becomes 2.
        val prevIndex = if (state.activeMatchIndex <= 0) state.matches.lastIndex else state.activeMatchIndex - 1
        _findReplaceState.update {
            it.copy(activeMatchIndex = prevIndex)
        }
        jumpToMatch(state.matches[prevIndex])
    }

    fun replaceCurrentMatch() {
        val doc = findActiveDocument() ?: return
        val state = _findReplaceState.value
        if (state.matches.isEmpty() || state.activeMatchIndex !in state.matches.indices) return

        val targetRange = state.matches[state.activeMatchIndex]
        val oldText = doc.textFieldValue.text
        // IntRange.last is inclusive, so adding 1 gives replaceRange its exclusive end; the range
        // 4..6 replaces characters 4 up to but not including 7.
        val newText = oldText.replaceRange(targetRange.first, targetRange.last + 1, state.replacement)

        // Puts the caret just after the inserted text: a match at 4 with replacement "ab" gives 6.
        val cursorPosition = (targetRange.first + state.replacement.length).coerceIn(0, newText.length)
        updateActiveDocument {
            it.copy(
                textFieldValue = TextFieldValue(text = newText, selection = TextRange(cursorPosition)),
                undoStack = (it.undoStack + doc.textFieldValue).takeLast(60),
                redoStack = emptyList()
            )
        }

        recomputeSearchMatches()
    }

    fun replaceAllMatches() {
        val doc = findActiveDocument() ?: return
        val state = _findReplaceState.value
        if (state.matches.isEmpty() || state.query.isEmpty()) return

        val text = doc.textFieldValue
        // In regex mode the replacement goes through Regex.replace, so group references such as $1
        // are expanded; if the pattern or replacement throws, getOrDefault keeps the text
        // unchanged.
        val newText = if (state.useRegex) {
            runCatching {
                val options = if (state.caseSensitive) emptySet() else setOf(RegexOption.IGNORE_CASE)
                Regex(state.query, options).replace(text.text, state.replacement)
            }.getOrDefault(text.text)
        } else {
            text.text.replace(state.query, state.replacement, ignoreCase = !state.caseSensitive)
        }

        updateActiveDocument {
            it.copy(
                textFieldValue = TextFieldValue(text = newText, selection = TextRange(0)),
                undoStack = (it.undoStack + text).takeLast(60),
                redoStack = emptyList()
            )
        }
        // The count comes from the stored match list of the last scan.
        emitMessage("Replaced ${state.matches.size} occurrences")
        recomputeSearchMatches()
    }

    private fun jumpToMatch(range: IntRange) {
        updateActiveDocument {
            // Clamps the selection end to the current text length in case the text is shorter than
            // when the scan ran.
            val safeEnd = (range.last + 1).coerceAtMost(it.textFieldValue.text.length)
            it.copy(
                textFieldValue = it.textFieldValue.copy(
                    selection = TextRange(range.first, safeEnd)
                )
            )
        }
        // Request a scroll to the cursor
        _scrollToCursorRequest.value = System.nanoTime()
    }

    /**
     * With debounce set, the scan waits 80 ms and can be cancelled by a newer call during that
     * wait.
     */
    private fun recomputeSearchMatches(debounce: Boolean = false) {
        searchMatchJob?.cancel()
        val doc = findActiveDocument()
        val state = _findReplaceState.value
        if (doc == null || !state.isVisible || state.query.isEmpty()) {
            // Updates only when there is something to clear, so an empty state is not emitted
            // again.
            if (state.matches.isNotEmpty() || state.activeMatchIndex != -1) {
                _findReplaceState.update {
                    it.copy(matches = emptyList(), activeMatchIndex = -1)
                }
            }
            return
        }

        // Captures these values before launching, so the background scan works on one consistent
        // snapshot.
        val docId = doc.id
        val text = doc.textFieldValue.text
        val query = state.query
        val caseSensitive = state.caseSensitive
        val useRegex = state.useRegex
        val previousIndex = state.activeMatchIndex

        searchMatchJob = viewModelScope.launch {
            recomputeSearchMatches(debounce, docId, text, query, caseSensitive, useRegex, previousIndex)
        }
    }

    fun saveServerProfile(server: FtpServerEntity, connect: Boolean = false) {
        viewModelScope.launch {
            val id = serverRepo.saveServer(server)
            emitMessage("Saved server ${server.name}")
            // A new profile gets its id only from the save, so the connection uses the saved row.
            if (connect) connectToServer(server.copy(id = id))
        }
    }

    fun deleteServerProfile(serverId: Long) {
        viewModelScope.launch {
            // Only a Connected state carries a server, so every other state gives null here.
            val connectedServerId = connectionState.value.let {
                (it as? ConnectionState.Connected)?.server?.id
            }
            // Disconnects first, so the profile being removed does not stay the live connection.
            if (connectedServerId == serverId) {
                remoteClient.disconnect()
            }
            serverRepo.deleteServer(serverId)
            emitMessage("Removed server profile")
        }
    }

    /**
     * Suspends the caller and returns the client's result unchanged.
     */
    suspend fun testServerConnection(server: FtpServerEntity): Result<String> {
        return remoteClient.testConnection(server)
    }

    /*
     * Runs a remote file browser for the editor. Each action starts a coroutine in viewModelScope,
     * calls RemoteClientManager and reports the outcome as a message through emitMessage. Refresh,
     * going up and opening a file read the current server and path from connectionState, and do
     * nothing unless it is Connected. _isRemoteBusy is raised around connect and directory listing
     * calls.
     */
    fun connectToServer(server: FtpServerEntity) {
        viewModelScope.launch {
            _isRemoteBusy.value = true
            val result = remoteClient.connect(server)
            // Cleared before the result is checked, so both success and failure end the busy
            // state.
            _isRemoteBusy.value = false
            if (result.isSuccess) {
                // The server is recorded as connected in the repository only when the connection
                // succeeds.
                serverRepo.markServerConnected(server.id)
                emitMessage("Connected to ${server.name}")
            } else {
                result.exceptionOrNull()?.let { emitMessage("Connection failed: ${it.message}") }
            }
        }
    }

    fun disconnectRemote() {
        viewModelScope.launch {
            remoteClient.disconnect()
            emitMessage("Disconnected")
        }
    }

    fun refreshRemoteDirectory() {
        // Re-lists the current path. Returns at once, with no coroutine, when not Connected.
        val connected = connectionState.value as? ConnectionState.Connected ?: return
        viewModelScope.launch {
            _isRemoteBusy.value = true
            val result = remoteClient.listDirectory(connected.currentPath)
            // Only a failure is handled here. The listing value itself is not read in this method.
            result.exceptionOrNull()?.let { emitMessage("Refresh failed: ${it.message}") }
            _isRemoteBusy.value = false
        }
    }

    /**
     * Unlike refresh, this does not check the connection state before listing.
     */
    fun navigateRemoteTo(path: String) {
        viewModelScope.launch {
            _isRemoteBusy.value = true
            val result = remoteClient.listDirectory(path)
            result.exceptionOrNull()?.let { emitMessage("Could not open $path: ${it.message}") }
            _isRemoteBusy.value = false
        }
    }

    fun navigateRemoteUp() {
        val connected = connectionState.value as? ConnectionState.Connected ?: return
        navigateRemoteTo(RemoteClientManager.parentRemotePath(connected.currentPath))
    }

    fun openRemoteEntry(entry: RemoteEntry) {
        // Directories are browsed in place. Files open through openRemoteFileByPath with the
        // connected server, and only while Connected.
        if (entry.isDirectory) {
            navigateRemoteTo(entry.fullPath)
        } else {
            val connected = connectionState.value as? ConnectionState.Connected ?: return
            viewModelScope.launch {
                openRemoteFileByPath(entry.fullPath, connected.server)
            }
        }
    }

    /*
     * Keeps the editor's UI state in MutableStateFlows: open documents, the active document id, search
     * options and counters, the current local folder, the remote view mode and a busy flag. Remote files are downloaded into a per-server cache file, decoded as text, wrapped in
     * an OpenDocument, activated and recorded as recent files; image files are sent to a preview
     * instead. Transfers between the local workspace and the FTP server run in viewModelScope and
     * raise the busy flag around the network call. Every outcome is reported through emitMessage.
     */

    // Remote sub-view modes
    enum class RemoteViewMode {
        SAVED_FTP,
        REMOTE_BROWSER
    }

    // Documents and search engine
    private val _searchQuery = MutableStateFlow("")
    private val _replaceQuery = MutableStateFlow("")
    private val _matchCase = MutableStateFlow(false)
    private val _wholeWord = MutableStateFlow(false)
    private val _useRegex = MutableStateFlow(false)
    private val _currentMatchIndex = MutableStateFlow(0)
    private val _totalMatches = MutableStateFlow(0)

    private val _remoteViewMode = MutableStateFlow(RemoteViewMode.SAVED_FTP)

    /**
     * The id defaults to a random UUID and the timestamp to creation time, so two entries with the
     * same level, tag and message are still unequal.
     */
    data class LogcatEntryModel(
        val id: String = java.util.UUID.randomUUID().toString(),
        val timestamp: Long = System.currentTimeMillis(),
        val level: String,
        val tag: String,
        val message: String
    )

    fun updateSearchQuery(query: String) {
        _searchQuery.value = query
    }

    private suspend fun openRemoteFileByPath(remotePath: String, server: FtpServerEntity) {
        // A remote document is identified by source, server id and path, so opening the same file
        // again switches to its existing tab instead of downloading it again.
        val existingDoc = _openDocuments.value.find { 
            it.source == DocumentSource.REMOTE && 
            it.remoteServerId == server.id && 
            it.remotePath == remotePath 
        }
        if (existingDoc != null) {
            _activeDocumentId.value = existingDoc.id
            // Search counts belong to the active document, so they are recomputed after switching.
            recomputeSearchMatches()
            return
        }

        _isRemoteBusy.value = true
        val cacheFile = workspaceRepo.getRemoteCacheFile(server.id, remotePath)
        val downloadResult = remoteClient.downloadFile(remotePath, cacheFile)
        // The busy flag is cleared before the result is handled, so decoding and opening the file
        // happen while the UI is not marked busy.
        _isRemoteBusy.value = false
        downloadResult.onSuccess { downloaded ->
            val filename = downloaded.name
            if (LanguageRegistry.isImageFilename(filename)) {
                showImagePreview(filename, downloaded.absolutePath)
            } else {
                // If decoding fails, the error message is shown and the file is neither opened nor
                // added to recent files, because both steps follow the read inside this try.
                try {
                    val content = workspaceRepo.readTextFileChecked(downloaded)
                    val lang = LanguageRegistry.detectForFilename(filename)
                    val newDoc = OpenDocument(
                        title = filename,
                        textFieldValue = TextFieldValue(content),
                        savedText = content,
                        language = lang,
                        source = DocumentSource.REMOTE,
                        localPath = downloaded.absolutePath,
                        remoteServerId = server.id,
                        remoteServerName = server.name,
                        remotePath = remotePath
                    )
                    addAndActivateDocument(newDoc)

                    // Log into recent database
                    val recent = RecentFileEntity(
                        fileKey = "remote:${server.id}:$remotePath",
                        displayName = filename,
                        sourceType = "REMOTE",
                        serverId = server.id,
                        remotePath = remotePath,
                        languageId = lang.id
                    )
                    // The recent-file id is built from server and path, for example server 3 and
                    // "/www/a.txt" give "remote:3:/www/a.txt", so reopening the same file produces
                    // the same id.
                    serverRepo.recordRecentFile(recent)
                } catch (err: Throwable) {
                    emitMessage("Could not decode text file: ${err.message}")
                }
            }
        }.onFailure { err ->
            emitMessage("Download failed: ${err.message}")
        }
    }

    /**
     * Returns null when the name resolves to the base folder itself (such as "." or "") or leaves
     * it (such as "../x"). Path.startsWith compares whole path components, so "/ws2/f" is not
     * treated as inside "/ws".
     */
    private fun resolveInsideDirectory(baseDir: String, name: String): File? {
        val base = File(baseDir).canonicalFile
        val target = File(base, name).canonicalFile
        return if (target != base && target.toPath().startsWith(base.toPath())) target else null
    }

    fun downloadRemoteEntryToLocalWorkspace(entry: RemoteEntry) {
        if (entry.isDirectory) return
        // The destination is checked before the coroutine starts, so an invalid name only shows a
        // message and never sets the busy flag.
        val destFile = resolveInsideDirectory(_currentLocalPath.value, entry.name) ?: run {
            emitMessage("Download failed: invalid file name ${entry.name}")
            return
        }
        viewModelScope.launch {
            _isRemoteBusy.value = true
            val result = remoteClient.downloadFile(entry.fullPath, destFile)
            result.onSuccess {
                // Reloads the listing so the saved file appears in the current folder.
                refreshLocalDirectory()
                emitMessage("Saved ${entry.name} to Local Workspace")
            }.onFailure {
                emitMessage("Download failed: ${it.message}")
            }
            _isRemoteBusy.value = false
        }
    }

    fun uploadLocalFileToRemote(item: LocalFileItem) {
        if (item.isDirectory) return
        // The connection is read once at call time, so the upload goes to the remote folder that
        // was current when the user started it.
        val conn = connectionState.value as? ConnectionState.Connected ?: run {
            emitMessage("Connect to an FTP server first to upload")
            return
        }
        viewModelScope.launch {
            _isRemoteBusy.value = true
            val targetFile = File(item.absolutePath)
            val uploadResult = remoteClient.uploadFile(targetFile, conn.currentPath, item.name)
            uploadResult.onSuccess {
                emitMessage("Uploaded ${item.name} to ${conn.currentPath}")
            }.onFailure {
                emitMessage("Upload failed: ${it.message}")
            }
            _isRemoteBusy.value = false
        }
    }

    /*
     * Uploads editor content and files picked on the device to the remote directory that is currently
     * connected, and reports each outcome through emitMessage. Both upload paths first read
     * connectionState and stop with a message unless it is Connected. The target directory then comes
     * from that snapshot's currentPath. Each path sets its own busy flow while its coroutine runs, and
     * each deletes the temporary staged copies it makes once the upload attempt ends.
     */
    fun uploadActiveDocumentToRemote() {
        // With no active document there is nothing to upload, so the call returns without a
        // message.
        val activeDoc = findActiveDocument() ?: return
        val connected = connectionState.value as? ConnectionState.Connected
        if (connected == null) {
            emitMessage("Connect to an FTP server first to upload")
            return
        }
        viewModelScope.launch {
            _isSavingOrSyncing.value = true
            // Declared outside runCatching so that the finally block can still delete the temp
            // file when staging or uploading throws.
            var stagedFile: File? = null
            try {
                runCatching {
                    // Local documents are saved first and uploaded in place; others go through a staged temp file
                    val fileToUpload = if (activeDoc.localPath != null) {
                        workspaceRepo.writeTextFile(activeDoc.localPath, activeDoc.textFieldValue.text)
                        File(activeDoc.localPath)
                    } else {
                        stagedFile = workspaceRepo.stageTextForUpload(activeDoc.title, activeDoc.textFieldValue.text)
                        stagedFile
                    }
                    // getOrThrow turns a failed Result into an exception, so onFailure reports it
                    // like any other error.
                    remoteClient.uploadFile(fileToUpload, connected.currentPath, activeDoc.title).getOrThrow()
                    emitMessage("Uploaded ${activeDoc.title} to ${connected.currentPath}")
                }.onFailure {
                    emitMessage("Upload failed: ${it.message}")
                }
            } finally {
                runCatching { stagedFile?.delete() }
                _isSavingOrSyncing.value = false
            }
        }
    }

    fun uploadDeviceUrisToRemote(uris: List<Uri>) {
        if (uris.isEmpty()) return
        val connected = connectionState.value as? ConnectionState.Connected
        if (connected == null) {
            emitMessage("Connect to an FTP server first to upload")
            return
        }
        viewModelScope.launch {
            _isRemoteBusy.value = true
            var successCount = 0
            for (uri in uris) {
                // A URI that can't be staged is reported and skipped, and the rest of the batch
                // still uploads.
                val staged = runCatching { workspaceRepo.stageUriForUpload(uri) }
                val (name, file) = staged.getOrNull() ?: run {
                    staged.exceptionOrNull()?.let { emitMessage("Could not read picked file: ${it.message}") }
                    continue
                }
                val uploadResult = remoteClient.uploadFile(file, connected.currentPath, name)
                if (uploadResult.isSuccess) {
                    successCount++
                } else {
                    emitMessage("Upload failed for $name: ${uploadResult.exceptionOrNull()?.message}")
                }
                // The staged copy is removed whether the upload succeeded or failed.
                runCatching { file.delete() }
            }
            if (successCount > 0) {
                // For example, 3 successes give "Uploaded 3 files to …". When every file fails, no
                // summary is sent, because each failure was already reported.
                val noun = if (successCount == 1) "1 file" else "$successCount files"
                emitMessage("Uploaded $noun to ${connected.currentPath}")
            }
            _isRemoteBusy.value = false
        }
    }

    /**
     * Exposes remote file operations and editor preference setters; each remote action runs in
     * viewModelScope and brackets its call with the busy flag.
     */
    /**
     * Creates a file in the connected directory and, on success, opens the returned path on the
     * same server; a failure becomes a message instead.
     */
    fun createRemoteFile(fileName: String, language: com.example.syntax.CodeLanguage, includeStarterTemplate: Boolean) {
        // The Connected snapshot is taken before launching, so parentPath and server stay those
        // seen at call time even if the connection changes meanwhile.
        val state = connectionState.value
        if (state !is ConnectionState.Connected) return
        val trimmed = fileName.trim()
        // A name of only spaces trims to empty, so "  " creates nothing.
        if (trimmed.isEmpty()) return

        viewModelScope.launch {
            // Set true before the call and false only after whichever result handler applies has
            // run.
            _isRemoteBusy.value = true
            // Without the starter template the new file starts with empty content.
            val initialContent = if (includeStarterTemplate) language.starterTemplate else ""
            remoteClient.createEmptyFile(
                parentPath = state.currentPath,
                fileName = trimmed,
                initialContent = initialContent,
            )
                .onSuccess { newPath ->
                    openRemoteFileByPath(newPath, state.server)
                }
                .onFailure { e ->
                    emitMessage("Failed to create remote file: ${e.message}")
                }
            _isRemoteBusy.value = false
        }
    }

    fun createRemoteFolder(folderName: String) {
        val state = connectionState.value as? ConnectionState.Connected ?: return
        // Blank names are rejected here, and the name is trimmed only when passed on, so " src "
        // becomes "src".
        if (folderName.isBlank()) return

        viewModelScope.launch {
            _isRemoteBusy.value = true
            remoteClient.createDirectory(
                parentPath = state.currentPath,
                folderName = folderName.trim(),
            ).onFailure { e ->
                emitMessage("Failed to create folder: ${e.message}")
            }
            _isRemoteBusy.value = false
        }
    }

    fun renameRemoteEntry(entry: RemoteEntry, newName: String) {
        // Unlike folder creation, the new name goes to renameEntry as given, without trimming.
        if (newName.isBlank()) return
        viewModelScope.launch {
            _isRemoteBusy.value = true
            remoteClient.renameEntry(entry = entry, newName = newName).onFailure { e ->
                emitMessage("Rename failed: ${e.message}")
            }
            _isRemoteBusy.value = false
        }
    }

    fun deleteRemoteEntry(entry: RemoteEntry) {
        // Runs with no connection-state check; any failure comes back through onFailure as a
        // message.
        viewModelScope.launch {
            _isRemoteBusy.value = true
            remoteClient.deleteEntry(entry).onFailure { e ->
                emitMessage("Delete failed: ${e.message}")
            }
            _isRemoteBusy.value = false
        }
    }

    fun clearFtpLogs() {
        // Called directly, not inside a coroutine.
        remoteClient.clearLogs()
    }

    // Preferences Toggle Actions

    fun setThemeMode(mode: ThemeMode) = viewModelScope.launch { prefsRepo.setThemeMode(mode) }

    fun setDarkTheme(isDark: Boolean) = viewModelScope.launch { prefsRepo.setDarkTheme(isDark) }

    /**
     * currentlySystemDark defaults to null and is handed to the repository unchanged.
     */
    fun setSyntaxPalette(id: String, currentlySystemDark: Boolean? = null) =
        viewModelScope.launch { prefsRepo.setSyntaxPalette(id, currentlySystemDark) }

    /**
     * Each setter launches a coroutine and returns its Job, so callers can ignore it or wait for
     * the write.
     */
    fun setFontSize(sp: Int) = viewModelScope.launch { prefsRepo.setFontSize(sp) }

    /*
     * Holds editor state for the UI: open tabs, the completion context and the command palette state,
     * plus preference setters that write through a repository. Opening the palette first publishes
     * results built from open tabs and already-listed FTP entries. A coroutine then loads workspace
     * items off the main thread and republishes them if the palette is still visible. The two palette
     * cache fields are shared by the synchronous path and that coroutine, so each later result rebuild
     * reads whatever the last writer stored.
     */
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
        val activeDoc     = findActiveDocument()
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
                name              = doc.title,
                relativePath      = pathLabel,
                sourceLabel       = when (doc.source) {
                    // This `when` is exhaustive over DocumentSource, so adding a source requires a
                    // new label here.
                    DocumentSource.LOCAL  -> "Open Tab"
                    DocumentSource.SAF    -> "Open Device Tab"
                    DocumentSource.REMOTE -> "Open FTP Tab"
                },
                language          = doc.language,
                isOpenTab         = true,
                documentId        = doc.id,
                localPath         = doc.localPath
            )
            // Extract symbols in-memory from the already-loaded document text
            openDocSymbols += CommandPaletteEngine.extractSymbols(
                content        = doc.textFieldValue.text,
                language       = doc.language,
                fileName       = doc.title,
                relativePath   = pathLabel,
                documentId     = doc.id,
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
                        name           = entry.name,
                        relativePath   = entry.fullPath,
                        sourceLabel    = "FTP • ${conn.server.name}",
                        language       = LanguageRegistry.detectForFilename(entry.name),
                        isOpenTab      = false,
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
                rawQuery      = initialQuery,
                selectedMode  = initialMode,
                files         = cachedPaletteFiles,
                symbols       = cachedPaletteSymbols,
                activeDocumentId   = activeId,
                activeDocumentText = activeContent
            )
        )

        // ── Background: enumerate workspace files + full symbol index ──────────
        viewModelScope.launch {
            // The load runs on Dispatchers.Default, and execution resumes on viewModelScope's main
            // dispatcher, so the state writes below happen on the main thread. Each call launches
            // its own load, and the last one to finish writes the caches.
            val (workspaceFiles, workspaceSymbols) = withContext(Dispatchers.Default) {
                loadCommandPalette(openLocalPaths)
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
            val currentDoc    = findActiveDocument()
            // `copy` keeps the query, mode and visibility the user currently has, and only sets
            // the indexing flag and the results.
            _commandPaletteState.value = currentState.copy(
                isIndexing = false,
                results    = CommandPaletteEngine.buildResults(
                    rawQuery      = currentState.query,
                    selectedMode  = currentState.selectedMode,
                    files         = cachedPaletteFiles,
                    symbols       = cachedPaletteSymbols,
                    activeDocumentId   = currentDoc?.id,
                    activeDocumentText = currentDoc?.textFieldValue?.text
                )
            )
        }
    }

    /*
     * Holds the editor screen's state for open documents, the active tab, editor settings and the
     * command palette, and routes palette choices to document and settings operations. Typing in the
     * palette goes through updatePaletteQuery. It stores the query at once and computes results after
     * a short delay on a background dispatcher. selectPaletteMode instead rebuilds results
     * synchronously. executePaletteEntry always closes the palette first, then dispatches on the entry
     * type. Document changes go through updateActiveDocument or updateDocumentById, which swap the
     * matching document inside the open-documents list.
     */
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
        val activeDoc = findActiveDocument()
        val activeId = activeDoc?.id
        val activeText = activeDoc?.textFieldValue?.text
        val paletteFiles = cachedPaletteFiles
        val paletteSymbols = cachedPaletteSymbols

        // Debounce 40 ms
        paletteSearchJob = viewModelScope.launch {
            // A newer query within 40 ms cancels this job during the delay, so only the last
            // keystroke of a burst triggers a search.
            delay(40)
            val computedResults = withContext(Dispatchers.Default) {
                CommandPaletteEngine.buildResults(query, activeMode, paletteFiles, paletteSymbols, activeId, activeText)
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
        // A query search still pending would otherwise land afterwards with the old mode's results.
        paletteSearchJob?.cancel()
        val activeDoc = findActiveDocument()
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
                    rawQuery = newQuery,
                    selectedMode = mode,
                    files = cachedPaletteFiles,
                    symbols = cachedPaletteSymbols,
                    activeDocumentId = activeDoc?.id,
                    activeDocumentText = activeDoc?.textFieldValue?.text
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
                    openLocalFile(item.localPath)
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
                    openLocalFile(sym.localPath, languageOverride = sym.language, initialSelection = androidx.compose.ui.text.TextRange(sym.charOffset))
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
        // viewModelScope is already cancelled here, so the disconnect runs in a scope of its own.
        CoroutineScope(Dispatchers.IO).launch {
            remoteClient.disconnect()
        }
    }
}
