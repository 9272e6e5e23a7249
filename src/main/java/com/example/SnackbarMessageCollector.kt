/*
 * Adapts a flow of strings to the snackbar host, showing each emitted string as a snackbar.
 */
package com.example

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Receives a snackbar message and shows it on the local snackbar host state.
 *
 * @property snackbarHostState The snackbar host state on which messages are
 * displayed.
 */
class SnackbarMessageCollector(
    private val snackbarHostState: SnackbarHostState
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // showSnackbar suspends until the snackbar is dismissed or times out, so the next emission
        // waits until then.
        snackbarHostState.showSnackbar(value)
    }
}
