/*
 * Tests CommandPaletteEngine's symbol extraction for many languages, its prefixed queries and its
 * fuzzy scoring. extractSymbols turns text plus a LanguageRegistry language into named, kinded
 * symbols with offsets. buildResults takes a query, a mode, two lists and an optional document
 * name and text, and returns ranked entries. The query prefix picks the search: "@" for symbols,
 * "/" for text in the document, and ":" for a line number.
 */
package com.example.syntax

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CommandPaletteEngineTest {
    private fun symbols(languageId: String, text: String) =
        CommandPaletteEngine.extractSymbols(text, LanguageRegistry.findById(languageId), "f", "f")

    @Test
    fun kotlinSymbolsAreFoundWithTheirKindsAndOffsets() {
        // The if and else-if lines must not yield symbols. load counts as METHOD because it sits
        // inside a class, while main at top level is FUNCTION.
        val text = "class Repo {\n    fun load() {\n        if (a) {\n        }\n        else if (b) {\n        }\n    }\n}\ninterface Api\nfun main() {\n}"
        val found = symbols("kotlin", text)
        assertEquals(
            listOf("Repo" to SymbolKind.CLASS, "load" to SymbolKind.METHOD, "Api" to SymbolKind.INTERFACE, "main" to SymbolKind.FUNCTION),
            found.map { it.name to it.kind },
        )
        // charOffset points at the name itself, not at the start of its line.
        assertEquals(text.indexOf("load"), found[1].charOffset)
        // "lod" is a subsequence of "load", so the "@" query ranks that symbol first.
        val best = CommandPaletteEngine.buildResults("@lod", PaletteMode.ALL, emptyList(), found, null, null).first()
        assertEquals("load", (best as CommandPaletteEntry.SymbolEntry).symbol.name)
    }

    @Test
    fun pythonAndMarkdownSymbols() {
        val python = "class Shape:\n    def area(self):\n        pass\n\nasync def main():\n    pass"
        assertEquals(
            listOf("Shape" to SymbolKind.CLASS, "area" to SymbolKind.METHOD, "main" to SymbolKind.FUNCTION),
            symbols("python", python).map { it.name to it.kind },
        )
        // A "#" in the middle of a line is not a heading; only lines that begin with "#" count.
        val markdown = "# Intro\ntext with # sign\n## Usage\n"
        assertEquals(listOf("# Intro", "## Usage"), symbols("markdown", markdown).map { it.name })
    }

    @Test
    fun eachLanguageSpecificPatternNamesItsSymbol() {
        // Each single line must yield exactly one symbol, with the expected name and kind for its
        // language.
        listOf(
            Triple("javascript", "export const add = (a, b) => a + b", "add" to SymbolKind.FUNCTION),
            Triple("typescript", "  render(): void {", "render" to SymbolKind.METHOD),
            Triple("go", "func (s *Server) Start() error {", "Start" to SymbolKind.METHOD),
            Triple("go", "type Api interface {", "Api" to SymbolKind.INTERFACE),
            Triple("rust", "pub fn run() {", "run" to SymbolKind.FUNCTION),
            Triple("ruby", "def greet", "greet" to SymbolKind.FUNCTION),
            Triple("shell", "deploy() {", "deploy" to SymbolKind.FUNCTION),
            Triple("lua", "local function helper(x)", "helper" to SymbolKind.FUNCTION),
            Triple("css", ".btn:hover {", ".btn:hover" to SymbolKind.RULE),
            Triple("html", "<div id=\"main\" class=\"x\">", "<div#main>" to SymbolKind.TAG),
            Triple("yaml", "name: demo", "name" to SymbolKind.KEY),
            Triple("json", "  \"version\": 1,", "version" to SymbolKind.KEY),
            Triple("toml", "title = \"x\"", "title" to SymbolKind.KEY),
        ).forEach { (id, line, expected) ->
            assertEquals(id, listOf(expected), symbols(id, line).map { it.name to it.kind })
        }
    }

    @Test
    fun inFileSearchReportsTheMatchingLineAndItsOffsets() {
        val text = "alpha\n  beta gamma\ndelta"
        val entries = CommandPaletteEngine.buildResults("/gamma", PaletteMode.ALL, emptyList(), emptyList(), "doc", text)
        val match = (entries.single() as CommandPaletteEntry.LineMatchEntry).match
        assertEquals(2, match.lineNumber)
        assertEquals("beta gamma", match.preview)
        assertEquals(text.indexOf("gamma") until text.indexOf("gamma") + 5, match.matchStartOffset until match.matchEndOffset)
        val goTo = CommandPaletteEngine.buildResults(":9", PaletteMode.ALL, emptyList(), emptyList(), "doc", text)
        assertEquals(CommandPaletteEntry.GoToLineEntry(3, 3), goTo.single())
    }

    @Test
    fun fuzzyScoringRewardsBoundariesAndRejectsNonSubsequences() {
        // "xyz" is not a subsequence of "foo_bar", so there is no match at all.
        assertNull(CommandPaletteEngine.fuzzyMatch("xyz", "foo_bar"))
        // "f" matches at index 0, and "b" matches at index 4, right after the underscore.
        assertEquals(listOf(0, 4), CommandPaletteEngine.fuzzyMatch("fb", "foo_bar")!!.matchedIndices)
        fun score(query: String, target: String) = CommandPaletteEngine.fuzzyMatch(query, target)!!.score
        // A letter after "_" scores higher than the same letter inside a word.
        assertTrue(score("b", "foo_bar") > score("b", "fooxbar"))
        // A camel-case hump scores as a boundary, but a lowercase "b" inside a word does not.
        assertTrue(score("fb", "fooBar") > score("fb", "foobar"))
        // A match at the start of the target scores higher than one further in.
        assertTrue(score("foo", "foo_bar") > score("bar", "foo_bar"))
    }
}
