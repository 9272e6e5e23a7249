/*
 * Builds a top-bar summary by copying fields of the active open document, or returns null when no
 * id is set or nothing matches.
 */
package com.example.ui.viewmodel

internal fun activeDocumentSummaryLookup(
  documents: List<OpenDocument>,
  activeDocId: String?,
): TopBarDocumentSummary? {
  val id = activeDocId ?: return null
  // If several documents share the id, the first one wins.
  return documents.firstOrNull { it.id == id }?.let { doc ->
    TopBarDocumentSummary(
      id = doc.id,
      title = doc.title,
      language = doc.language,
      source = doc.source,
      remoteServerName = doc.remoteServerName,
      remotePath = doc.remotePath,
      isDirty = doc.isDirty,
    )
  }
}
