/*
 * Models the rows a command palette can list: commands, files, line matches, symbols and a
 * go-to-line target. Each row carries a ranking score and a stableKey whose kind prefix keeps keys
 * of different row kinds from colliding.
 */
package com.example.syntax

sealed interface CommandPaletteEntry {
    val score: Int
    val stableKey: String

    data class ActionEntry(
        val action: PaletteActionItem,
        val matchedIndices: List<Int>,
        override val score: Int,
    ) : CommandPaletteEntry {
        override val stableKey: String = "cmd:${action.id.name}"
    }

    data class FileEntry(
        val item: PaletteFileItem,
        val matchedIndices: List<Int>,
        override val score: Int,
    ) : CommandPaletteEntry {
        /**
         * Takes the first non-null of document id, local path, remote full path, then relative
         * path, so the key reflects the most specific identity the item has.
         */
        override val stableKey: String =
            "file:${item.documentId ?: item.localPath ?: item.remoteEntry?.fullPath ?: item.relativePath}"
    }

    data class LineMatchEntry(
        val match: PaletteLineMatch,
        override val score: Int,
    ) : CommandPaletteEntry {
        /**
         * Line number plus match start offset keeps two matches on the same line distinct.
         */
        override val stableKey: String = "line:${match.lineNumber}:${match.matchStartOffset}"
    }

    data class SymbolEntry(
        val symbol: PaletteSymbol,
        val matchedIndices: List<Int>,
        override val score: Int,
    ) : CommandPaletteEntry {
        /**
         * Offset and name are appended so separate symbols in one file get different keys.
         */
        override val stableKey: String =
            "sym:${symbol.documentId ?: symbol.localPath ?: symbol.relativePath}:${symbol.charOffset}:${symbol.name}"
    }

    data class GoToLineEntry(
        val lineNumber: Int,
        val totalLines: Int,
        override val score: Int = 10_000,
    ) : CommandPaletteEntry {
        override val stableKey: String = "goto:$lineNumber"
    }
}
