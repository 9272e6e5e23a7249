/*
 * Turns a flow of open-document lists into a flow of tab header lists, copying only id, title,
 * language, source and dirty flag.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Projects each emitted list of open documents into lightweight tab header items.
 */
internal class TabHeaderFlow(
    private val upstream: Flow<List<OpenDocument>>
) : Flow<List<TabHeaderItem>> {
    /**
     * Each collect collects upstream anew, emitting one mapped list per upstream list, in order.
     */
    override suspend fun collect(collector: FlowCollector<List<TabHeaderItem>>) {
        upstream.collect { docs ->
            collector.emit(
                docs.map { doc ->
                    TabHeaderItem(
                        id = doc.id,
                        title = doc.title,
                        language = doc.language,
                        source = doc.source,
                        isDirty = doc.isDirty
                    )
                }
            )
        }
    }
}
