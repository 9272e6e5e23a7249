/*
 * Runs find-and-replace over the active editor document and manages saved server profiles. Each
 * find/replace control updates _findReplaceState, and changes to the query, options or visibility
 * call recomputeSearchMatches. That call cancels any running scan and starts a background one,
 * which publishes match ranges and a clamped active index. Navigation and replacement act on those
 * stored ranges, so they reflect the last finished scan. Each edit pushes the previous
 * TextFieldValue onto a 60-entry undo stack and clears redo.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.FtpServerEntity
import com.example.data.local.ServerAndRecentRepository
import com.example.data.remote.ConnectionState
import com.example.data.remote.RemoteClientManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlin.text.Regex
import kotlin.text.RegexOption

class EditorViewModel(application: Application) : AndroidViewModel(application) {

    private val serverRepo = ServerAndRecentRepository(application)
    private val remoteClient = RemoteClientManager()

    /**
     * Holds the query, replacement, options, visibility, match ranges and active index; the index
     * is -1 whenever there are no matches.
     */
    private val _findReplaceState = MutableStateFlow(FindReplaceState())

    /**
     * Set to System.nanoTime() on every jump, because MutableStateFlow drops equal values; a fresh
     * value makes observers react even when the same match is chosen twice.
     */
    private val _scrollToCursorRequest = MutableStateFlow(0L)

    /**
     * Only one scan runs at a time, because each recompute cancels this job before launching
     * another.
     */
    private var searchMatchJob: Job? = null

    /**
     * A null argument flips visibility and a non-null one forces it; hiding the panel makes the
     * recompute clear all matches.
     */
    fun toggleFindReplace(forceVisible: Boolean?) {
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
        val doc = activeDocument ?: return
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
        val doc = activeDocument ?: return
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
     * With debounce set, the scan waits 300 ms and can be cancelled by a newer call during that
     * wait.
     */
    private fun recomputeSearchMatches(debounce: Boolean = false) {
        searchMatchJob?.cancel()
        val doc = activeDocument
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
            if (debounce) delay(300)
            // Scans on Dispatchers.Default; runCatching turns an invalid regex into an empty
            // result.
            val matches = withContext(Dispatchers.Default) {
                runCatching {
                    if (useRegex) {
                        val options = if (caseSensitive) emptySet() else setOf(RegexOption.IGNORE_CASE)
                        Regex(query, options).findAll(text).map { it.range }.toList()
                    } else {
                        val results = mutableListOf<IntRange>()
                        var startIndex = 0
                        while (startIndex < text.length) {
                            val foundIndex = text.indexOf(query, startIndex, ignoreCase = !caseSensitive)
                            if (foundIndex == -1) break
                            results.add(foundIndex until (foundIndex + query.length))
                            // Continues after the whole match, so matches never overlap: "aa" in
                            // "aaaa" yields 0..1 and 2..3.
                            startIndex = foundIndex + query.length.coerceAtLeast(1)
                        }
                        results
                    }
                }.getOrDefault(emptyList())
            }

            // Discards the result if the active document or the query changed while the scan ran.
            if (activeDocument?.id != docId || _findReplaceState.value.query != query) return@launch

            // Keeps the previous position, clamped into range: index 5 with 3 matches becomes 2,
            // and -1 becomes 0.
            val nextActiveIndex = if (matches.isEmpty()) -1 else previousIndex.coerceIn(0, matches.lastIndex)
            _findReplaceState.update {
                it.copy(
                    matches = matches,
                    activeMatchIndex = nextActiveIndex
                )
            }
        }
    }

    fun saveServerProfile(server: FtpServerEntity) {
        viewModelScope.launch {
            serverRepo.saveServer(server)
            emitMessage("Saved server ${server.name}")
        }
    }

    fun deleteServerProfile(serverId: Long) {
        viewModelScope.launch {
            // Only a Connected state carries a server, so every other state gives null here.
            val connectedServer = connectionState.value.let {
                (it as? ConnectionState.Connected)?.server?.id
            }
            // Disconnects first, so the profile being removed does not stay the live connection.
            if (connectedServer == serverId) {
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

}
