/*
 * Collects the editor view model's flows as lifecycle-aware state and feeds them to a find and
 * replace bar stacked above the code editor, turning each UI callback into a call on the view
 * model. The bar and the editor read the same find and replace state, so both show the current
 * query and match. Nothing is drawn until an active document exists. Pressing back closes the bar
 * only while it is open in the current pane.
 */
package com.example

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.local.EditorSettings
import com.example.ui.components.CodeEditorView
import com.example.ui.components.FindReplaceBar
import com.example.ui.viewmodel.EditorViewModel

// Hosts the active code editor and its find and replace bar, and wires the view model's
// actions and state into them.
@Composable
private fun ActiveCodeEditorSlot(
    model: EditorViewModel,
    settings: EditorSettings,
    isCurrentPane: Boolean,
    onSyntaxActiveHighlight: () -> Unit,
    onSyntaxHighlightAction: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Collection stops while the lifecycle is below STARTED and resumes after, so the values shown
    // are always the flows' latest once the screen is visible again.
    val activeDocViewState = model.activeDocument.collectAsStateWithLifecycle()
    val findReplaceStateViewState = model.findReplaceState.collectAsStateWithLifecycle()
    val completionContextViewState = model.completionContext.collectAsStateWithLifecycle()
    // The scroll request is handed to the editor unchanged, which decides when to move to the
    // cursor.
    val scrollSignalViewState = model.scrollToCursorRequest.collectAsStateWithLifecycle()

    // Both conditions must hold; if either is false the handler is disabled and back falls through
    // to outer handlers, so another pane cannot close this bar.
    BackHandler(enabled = findReplaceStateViewState.value.isVisible && isCurrentPane) {
        model.hideFindReplace()
    }

    // Placed after the state reads and the back handler so those stay registered; a null document
    // makes the slot emit nothing at all.
    val currentDoc = activeDocViewState.value ?: return
    
    // The editor's weight of 1 gives it all height left below the bar.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 1. Find and replace bar
        FindReplaceBar(
            state = findReplaceStateViewState.value,
            onQueryChanged = { model.updateFindQuery(it) },
            onReplacementChanged = { model.updateReplacement(it) },
            onToggleCaseSensitive = { model.toggleCaseSensitive() },
            onToggleRegexSensitive = { model.toggleRegex() },
            onPrevClick = { model.prevMatch() },
            onNextClick = { model.nextMatch() },
            onReplaceClick = { model.replaceCurrentMatch() },
            onReplaceAllClick = { model.replaceAllMatches() },
            onCloseClick = { model.hideFindReplace() }
        )

        // 2. Main editor view
        CodeEditorView(
            document = currentDoc,
            editorSettings = settings,
            findReplaceState = findReplaceStateViewState.value,
            completionContext = completionContextViewState.value,
            scrollToCursorRequest = scrollSignalViewState.value,
            onTextChanged = { model.onEditorValueChange(it) },
            onInsertSnippet = { snippet, off -> model.insertSnippet(snippet, off) },
            onCompletionSelected = { model.applyCodeCompletion(it) },
            onTriggerManualCompletion = { model.triggerManualCompletion() },
            onDismissCompletion = { model.dismissCompletions() },
            onUndo = { model.undo() },
            onRedo = { model.redo() },
            onSyntaxHighlightOccur = onSyntaxActiveHighlight,
            onUndoRedoOccur = onSyntaxHighlightAction,
            modifier = Modifier
                .weight(1f)
        )
    }
}
