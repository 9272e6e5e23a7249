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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.AppDatabase
import com.example.data.local.EditorPreferencesRepository
import com.example.data.local.EditorSettings
import com.example.data.local.FtpServerEntity
import com.example.data.local.RecentFileEntity
import com.example.data.local.ServerAndRecentRepository
import com.example.data.remote.ConnectionState
import com.example.data.remote.FtpLogEntry
import com.example.data.remote.RemoteClientManager
import com.example.data.remote.RemoteEntry
import com.example.data.remote.TransferProgress
import com.example.data.workspace.LocalFileItem
import com.example.data.workspace.LocalWorkspaceRepository
import com.example.syntax.CodeLanguage
import com.example.syntax.CompletionContext
import com.example.syntax.PaletteFileItem
import com.example.syntax.PaletteSymbol
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class EditorViewModel(application: Application) : AndroidViewModel(application) {

    private val database = AppDatabase.getInstance(application)
    private val serverRepo = ServerAndRecentRepository(database.ftpServerDao(), database.recentFileDao())
    private val prefsRepo = EditorPreferencesRepository(application)
    private val workspaceRepo = LocalWorkspaceRepository(application)
    private val remoteClient = RemoteClientManager()

    /**
     * WhileSubscribed(5_000L) keeps the upstream collected for five seconds after the last
     * collector leaves, so a short gap does not restart it. Until the first emission, collectors
     * see a default EditorSettings().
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
    val transferProgress: StateFlow<TransferProgress> = remoteClient.transferProgress

    /**
     * The single owner of open documents: every derived flow below reads from here, and the active
     * id may name a document that is no longer in the list.
     */
    private val _openDocuments = MutableStateFlow<List<OpenDocument>>(emptyList())
    val openDocuments: StateFlow<List<OpenDocument>> = _openDocuments.asStateFlow()

    private val _activeDocumentId = MutableStateFlow<String?>(null)
    val activeDocumentId: StateFlow<String?> = _activeDocumentId.asStateFlow()

    /**
     * Headers are mapped before distinctUntilChanged, so collectors get a new list only when the
     * mapped list differs by equals from the previous one.
     */
    val tabHeaders: StateFlow<List<TabHeaderItem>> = _openDocuments.map { docs ->
        docs.map { TabHeaderItem(it.id, it.fileName, it.isModified) }
    }.distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), emptyList())

    /**
     * This recomputes when either source changes, and it yields null both when no id is set and
     * when the id matches no open document.
     */
    val activeDocument: StateFlow<OpenDocument?> = combine(_openDocuments, _activeDocumentId) { docs, activeId ->
        if (activeId == null) return@combine null
        docs.firstOrNull { it.id == activeId }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), null)

    /**
     * Only the file name and modified flag are carried, so changes to other document fields that
     * leave both unchanged are filtered out by distinctUntilChanged.
     */
    val activeDocumentSummary: StateFlow<TopBarDocumentSummary?> =
        combine(_openDocuments, _activeDocumentId) { docs, activeId ->
            if (activeId == null) return@combine null
            docs.firstOrNull { it.id == activeId }?.let { TopBarDocumentSummary(it.fileName, it.isModified) }
        }.distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), null)

    /**
     * Browsing starts at the workspace root, and init lists it.
     */
    private val _currentLocalPath = MutableStateFlow(workspaceRepo.workspaceRoot.absolutePath)
    val currentLocalPath: StateFlow<String> = _currentLocalPath.asStateFlow()

    private val _localFiles = MutableStateFlow<List<LocalFileItem>>(emptyList())
    val localFiles: StateFlow<List<LocalFileItem>> = _localFiles.asStateFlow()

    private val _findReplaceState = MutableStateFlow(FindReplaceState())
    val findReplaceState: StateFlow<FindReplaceState> = _findReplaceState.asStateFlow()

    private val _completionContext = MutableStateFlow<CompletionContext?>(null)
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
     * size, and failure replaces it with the exception message or a fixed fallback.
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
                        bitmap = image.bitmap.asImageBitmap(),
                        originalWidth = image.originalWidth,
                        originalHeight = image.originalHeight,
                    )
                },
                onFailure = { err ->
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

    private val _commandPaletteState = MutableStateFlow(CommandPaletteState())
    val commandPaletteState: StateFlow<CommandPaletteState> = _commandPaletteState.asStateFlow()

    private val _scrollToCursorRequest = MutableStateFlow(0L)
    val scrollToCursorRequest: StateFlow<Long> = _scrollToCursorRequest.asStateFlow()

    /**
     * These are plain vars rather than flows, so changing them emits nothing to collectors.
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

    private var searchMatchJob: Job? = null
    private var paletteSearchJob: Job? = null
    private var completionJob: Job? = null
    private var imagePreviewJob: Job? = null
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
        val activeId = _activeDocumentId.value ?: return null
        return _openDocuments.value.firstOrNull { it.id == activeId }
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
                val file = workspaceRepo.createFile(parentPath, trimmed)

                if (includeStarterTemplate) {
                    // The starter template is written in chunks of 16 * 1024 = 16384.
                    workspaceRepo.writeFileChunked(file, language.starterTemplate, chunkSize = 16 * 1024)
                }

                // Refreshing launches its own coroutine, so a failure there is not caught by this
                // runCatching.
                refreshLocalDirectory()

                // Automatically open the newly created file into the editor
                openLocalFile(file, language)
                _statusMessages.tryEmit("Created ${file.name}")
            }.onFailure {
                _statusMessages.tryEmit("Error creating file: ${it.message}")
            }
        }
    }

}
