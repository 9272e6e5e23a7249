/*
 * Holds the open-tab list and active-tab id as state flows and routes every edit of the active
 * document through onEditorValueChange. That method adds auto-indent, records undo snapshots,
 * recomputes the dirty flag, and then refreshes search matches and completions. Opening, selecting
 * or closing a tab resets the completion state and the typing-group timer and re-runs search, so
 * nothing carries over from the previous tab. Recent files reopen by source type, reconnecting to
 * a saved server first when needed.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.net.Uri
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.EditorSettings
import com.example.data.local.RecentFileEntity
import com.example.data.local.ServerAndRecentRepository
import com.example.data.remote.ConnectionState
import com.example.data.remote.RemoteClientManager
import com.example.data.workspace.LocalWorkspaceRepository
import com.example.syntax.CompletionContext
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class EditorViewModel(application: Application) : AndroidViewModel(application) {

    private val serverRepo: ServerAndRecentRepository
    private val workspaceRepo: LocalWorkspaceRepository
    private val remoteClient: RemoteClientManager
    /**
     * Read through value on every edit, so changes to autoIndent, tabSize or autoComplete apply
     * from the next keystroke.
     */
    private val settings: StateFlow<EditorSettings>

    // --- Open Documents state ---
    private val _openDocuments = MutableStateFlow<List<OpenDocument>>(emptyList())
    private val _activeDocumentId = MutableStateFlow<String?>(null)

    // --- Find & Replace Search State ---
    private val _findReplaceState = MutableStateFlow(FindReplaceState())
    /**
     * Holds the time of the last content-changing edit. Zero makes the gap huge, so the next edit
     * always starts a new undo snapshot instead of merging with typing from another tab.
     */
    private var lastTypingUndoTimeMs = 0L

    // --- Auto Completion State ---
    private val _completionContext = MutableStateFlow<CompletionContext?>(null)
    /**
     * Cancelled on every tab change, and whenever completion is off or text is selected.
     */
    private var completionJob: Job? = null

    /**
     * Set only around the reconnect call in openRecentFile.
     */
    private val _isRemoteBusy = MutableStateFlow(false)

    // --- File Opening / Saving ---

    fun exportActiveToSafUri(uri: Uri) {
        // Does nothing without an active document. The text is captured before launching, so edits
        // made during the write are not exported.
        val doc = currentActiveDocument() ?: return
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
        val doc = currentActiveDocument() ?: return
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
                val justTypedChar = cursorAt - 1
                if (justTypedChar >= 0 && justTypedChar < newValue.text.length && newValue.text[justTypedChar] == '\n') {
                    // User hit Enter/Newline! Find the indent from previous line
                    val prevTextStr = oldValue.text
                    // The previous line is taken from the old text, which ends where the newline
                    // was inserted. For old text "  foo{" with the newline typed at offset 6,
                    // cursorAt is 7, the search starts at 5 and the line is "  foo{".
                    val lastNewLineIndex = prevTextStr.lastIndexOf('\n', (cursorAt - 2).coerceAtLeast(0))
                    val prevLineStrStart = if (lastNewLineIndex == -1) 0 else lastNewLineIndex + 1
                    val prevLineContent = prevTextStr.substring(prevLineStrStart, justTypedChar)
                    
                    // Match indentation of prev line
                    val spacesCount = prevLineContent.takeWhile { it == ' ' || it == '\t' }
                    val trimmedPrev = prevLineContent.trimEnd()
                    // A trailing brace, colon or parenthesis adds one tabSize of spaces. In the
                    // example, "  " plus 4 spaces gives 6, and the cursor moves from 7 to 13.
                    val indentExtra = if (trimmedPrev.endsWith("{") || trimmedPrev.endsWith(":") || trimmedPrev.endsWith("(")) {
                        " ".repeat(currentSettings.tabSize)
                    } else {
                        ""
                    }
                    
                    val indentationStr = spacesCount + indentExtra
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
            val wordCharTyped = if (finalValue.text.length == oldValue.text.length + 1 && finalValue.selection.collapsed) {
                val idx = finalValue.selection.start - 1
                if (idx >= 0 && idx < finalValue.text.length) finalValue.text[idx] else ' '
            } else 'a'

            // Group typing characters into a single undo snapshot if they change under 550ms intervals
            val shouldGroup = doc.undoStack.isNotEmpty() &&
                    diffLength == 1 &&
                    wordCharTyped != '\n' &&
                    !wordCharTyped.isWhitespace() &&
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
                isDirty = finalValue.text != currentDoc.originalContent,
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

}
