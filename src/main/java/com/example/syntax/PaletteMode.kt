/*
 * Lists the palette modes, each with a display label; COMMANDS is labelled "Actions".
 */
package com.example.syntax

enum class PaletteMode(val label: String) {
    ALL("All"),
    FILES("Files"),
    FUNCTIONS("Functions"),
    IN_FILE("In File"),
    COMMANDS("Actions")
}
