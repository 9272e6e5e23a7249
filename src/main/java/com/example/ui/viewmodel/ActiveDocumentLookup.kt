/*
 * Returns the open document matching the active id, else null.
 */
package com.example.ui.viewmodel

internal fun activeDocumentLookup(
  documents: List<OpenDocument>,
  activeDocId: String?,
): OpenDocument? {
  val id = activeDocId ?: return null
  return documents.firstOrNull { it.id == id }
}
