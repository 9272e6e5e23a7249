/*
 * Builds editor autocomplete suggestions from the text around the cursor and applies the chosen
 * one. suggest tries three detectors in a fixed order: a markup tag after '<', a member after '.',
 * and finally a plain identifier prefix. The identifier path merges language snippets, identifiers
 * found near the cursor and the language's keywords, types and constants. Each result is returned
 * as a CompletionContext holding the replace range. applyCompletion then splices that range using
 * the item's insertText and cursorBackOffset. The only mutable shared state is the vocabulary
 * cache, which is guarded by a lock.
 */
package com.example.syntax

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/** Computes VS-Code-style autocomplete suggestions for the editor. */
object CodeCompleter {

    // ── Member completions offered after '.' ──

    private val commonMemberMethods: Map<String, List<CompletionItem>> = mapOf(
        "kotlin" to listOf(
            CompletionItem("let { }", "let { it }", 2, CompletionKind.FUNCTION, "Scope"),
            CompletionItem("also { }", "also { it }", 2, CompletionKind.FUNCTION, "Scope"),
            CompletionItem("apply { }", "apply { }", 2, CompletionKind.FUNCTION, "Scope"),
            CompletionItem("map { }", "map { }", 2, CompletionKind.FUNCTION, "Transform"),
            CompletionItem("filter { }", "filter { }", 2, CompletionKind.FUNCTION, "Filter"),
            CompletionItem("forEach { }", "forEach { }", 2, CompletionKind.FUNCTION, "Iterate"),
            CompletionItem("firstOrNull()", "firstOrNull()", 0, CompletionKind.FUNCTION, "Collection"),
            CompletionItem("isNullOrBlank()", "isNullOrBlank()", 0, CompletionKind.FUNCTION, "String"),
            CompletionItem("toString()", "toString()", 0, CompletionKind.FUNCTION, "Any"),
            CompletionItem("size", "size", 0, CompletionKind.SYMBOL, "Property"),
            CompletionItem("length", "length", 0, CompletionKind.SYMBOL, "Property"),
        ),
        "python" to listOf(
            CompletionItem("append()", "append()", 1, CompletionKind.FUNCTION, "List"),
            CompletionItem("extend()", "extend()", 1, CompletionKind.FUNCTION, "List"),
            CompletionItem("strip()", "strip()", 0, CompletionKind.FUNCTION, "String"),
            CompletionItem("split()", "split()", 1, CompletionKind.FUNCTION, "String"),
            CompletionItem("join()", "join()", 1, CompletionKind.FUNCTION, "String"),
            CompletionItem("items()", "items()", 0, CompletionKind.FUNCTION, "Dict"),
            CompletionItem("keys()", "keys()", 0, CompletionKind.FUNCTION, "Dict"),
            CompletionItem("get()", "get()", 1, CompletionKind.FUNCTION, "Dict"),
            CompletionItem("format()", "format()", 1, CompletionKind.FUNCTION, "String"),
        ),
        "javascript" to listOf(
            CompletionItem("map()", "map(() => )", 1, CompletionKind.FUNCTION, "Array"),
            CompletionItem("filter()", "filter(() => )", 1, CompletionKind.FUNCTION, "Array"),
            CompletionItem("forEach()", "forEach(() => )", 1, CompletionKind.FUNCTION, "Array"),
            CompletionItem("find()", "find(() => )", 1, CompletionKind.FUNCTION, "Array"),
            CompletionItem("push()", "push()", 1, CompletionKind.FUNCTION, "Array"),
            CompletionItem("then()", "then((res) => )", 1, CompletionKind.FUNCTION, "Promise"),
            CompletionItem("length", "length", 0, CompletionKind.SYMBOL, "Property"),
            CompletionItem("toString()", "toString()", 0, CompletionKind.FUNCTION, "Object"),
        ),
    )

    // ── HTML tag snippets ──

    private val htmlTagSnippets: List<CompletionItem> = listOf(
        "div", "span", "p", "a", "section", "header", "footer", "main", "nav",
        "h1", "h2", "h3", "ul", "li", "button", "input", "form", "label", "img", "script", "style",
    ).map { tag ->
        val body = when (tag) {
            "img" -> "<img src=\"\" alt=\"\" />"
            "input" -> "<input type=\"text\" />"
            "a" -> "<a href=\"\"></a>"
            else -> "<$tag></$tag>"
        }
        // cursorBackOffset counts characters back from the end of insertText. For "div", the body
        // "<div></div>" is 11 long and the offset is 3+3=6, so the cursor lands at 5, right after
        // "<div>". For "a" (15 long, offset 6), the cursor lands inside the href quotes. For "img"
        // (21 long, offset 11), it lands inside the src quotes. Only img and input get
        // self-closing labels.
        CompletionItem(
            label = when (tag) {
                "input", "img" -> if (tag == "img") "<img />" else "<input />"
                else -> "<$tag></$tag>"
            },
            insertText = body,
            cursorBackOffset = when (tag) {
                "img" -> 11
                "input" -> 4
                "a" -> 6
                else -> tag.length + 3
            },
            kind = CompletionKind.TAG,
            detail = "Tag",
        )
    }

    // ── Vocabulary cache (sorted once per language id) ──
    private val vocabCache = HashMap<String, SortedVocabulary>()
    /**
     * Holds the sorted copies of one language's word lists, so each list is sorted once per
     * language id instead of on every keystroke.
     */
    private data class SortedVocabulary(
        val keywords: List<String>,
        val types: List<String>,
        val constants: List<String>,
    )

    // ── Public API ──

    fun suggest(
        text: String,
        cursorPosition: Int,
        language: CodeLanguage,
        forceShow: Boolean = false,
    ): CompletionContext? {
        // Clamps the cursor so an out-of-range position cannot throw in the substring and index
        // calls below.
        val cursor = cursorPosition.coerceIn(0, text.length)

        // HTML/XML tag after '<'
        if (language.isMarkup && cursor > 0) {
            // Scans left over tag-name characters; '-' and '_' count here, unlike in the member
            // scan, so custom-element names such as "my-el" still reach the '<'.
            var i = cursor - 1
            while (i >= 0 && (text[i].isLetterOrDigit() || text[i] == '-' || text[i] == '_')) i--
            if (i >= 0 && text[i] == '<') {
                // Everything between the '<' and the cursor is the partial tag name; right after a
                // bare '<' it is empty and matches every tag.
                val prefix = text.substring(i + 1, cursor)
                val items = htmlTagSnippets.filter {
                    // Labels start with '<', which is stripped before the case-insensitive match;
                    // typing "<Di" matches "<div></div>".
                    prefix.isEmpty() || it.label.removePrefix("<").startsWith(prefix, ignoreCase = true)
                }
                // If no tag matches, control falls through to the member and identifier paths
                // instead of returning null.
                if (items.isNotEmpty()) {
                    // replaceStart is the '<' itself, so the inserted snippet replaces the whole
                    // typed "<prefix" rather than nesting a second '<'.
                    return CompletionContext(
                        prefix = "<$prefix",
                        replaceStart = i,
                        replaceEnd = cursor,
                        items = items.take(12),
                    )
                }
            }
        }

        // Member-like completions (after '.')
        if (cursor > 0) {
            // Member names are letters, digits and '_' only; any other character before the '.'
            // stops the scan without a match.
            var i = cursor - 1
            while (i >= 0 && (text[i].isLetterOrDigit() || text[i] == '_')) i--
            if (i >= 0 && text[i] == '.') {
                // The replace range starts after the '.', so the dot stays and only the typed
                // member prefix is replaced.
                val start = i + 1
                val prefix = text.substring(start, cursor)
                // Java shares the kotlin member table, and typescript and tsx share the javascript
                // table; other ids such as "python" look themselves up directly, and ids with no
                // table yield an empty list.
                val langKey = when (language.id) {
                    "java" -> "kotlin"
                    "typescript", "tsx" -> "javascript"
                    else -> language.id
                }
                // This branch runs even with an empty prefix and without forceShow, so typing '.'
                // alone lists up to 12 members.
                val members = (commonMemberMethods[langKey] ?: emptyList()).filter {
                    prefix.isEmpty() || it.label.startsWith(prefix, ignoreCase = true)
                }
                // With no matching member, control falls through to the identifier path, so a
                // prefix like ".xyz" can still match document symbols or keywords.
                if (members.isNotEmpty()) {
                    return CompletionContext(prefix, start, cursor, members.take(12))
                }
            }
        }

        // Identifier-ish prefix at cursor
        var wordStart = cursor
        // isIdentChar accepts '#', so typing "#inc" keeps the '#' in the prefix and can match the
        // "#include" snippet.
        while (wordStart > 0 && isIdentChar(text[wordStart - 1])) wordStart--
        val prefix = text.substring(wordStart, cursor)
        // An empty prefix means the cursor is not inside a word; suggestions then appear only when
        // explicitly forced.
        if (prefix.isEmpty() && !forceShow) return null

        // merged keeps first-seen order across sources, which later decides ties after sorting.
        val merged = mutableListOf<CompletionItem>()
        val seen = HashSet<String>()

        // The first item with a given label wins. Because snippets are added first, a "for"
        // snippet shadows the plain "for" keyword.
        fun addIfMatch(item: CompletionItem) {
            if (item.label in seen) return
            // A label identical to the typed prefix is excluded, since inserting it would change
            // nothing. Only labels actually added are recorded in seen, so a rejected label never
            // blocks a later item.
            if (prefix.isEmpty() || (item.label.startsWith(prefix, ignoreCase = true) && item.label != prefix)) {
                seen.add(item.label)
                merged.add(item)
            }
        }

        // Snippets first
        for (item in snippetsForLanguage(language.id)) addIfMatch(item)

        // Document symbols (identifiers near cursor)
        for (sym in extractDocumentSymbols(text, cursor, wordStart until cursor)) {
            // Words that are already language keywords, types or constants are skipped here, so
            // they appear later with their proper kind and detail.
            if (sym !in language.keywords && sym !in language.types && sym !in language.constants) {
                addIfMatch(
                    CompletionItem(
                        label = sym,
                        insertText = sym,
                        cursorBackOffset = 0,
                        kind = CompletionKind.SYMBOL,
                        detail = "In file",
                    ),
                )
            }
        }

        // Language vocabulary (cached sorts)
        val vocab = getSortedVocabulary(language)
        // The loops run keywords, then types, then constants; with duplicates across lists, the
        // earlier kind keeps the label.
        for (kw in vocab.keywords) {
            addIfMatch(CompletionItem(kw, kw, 0, CompletionKind.KEYWORD, "Keyword"))
        }
        for (t in vocab.types) {
            addIfMatch(CompletionItem(t, t, 0, CompletionKind.TYPE, "Type"))
        }
        for (c in vocab.constants) {
            addIfMatch(CompletionItem(c, c, 0, CompletionKind.CONSTANT, "Constant"))
        }

        // Returns null rather than an empty context, so callers can treat null as "hide the
        // popup".
        if (merged.isEmpty()) return null
        // Exact-case prefix matches sort first; typing "Str" puts "String" above "strip". Ties
        // fall to CompletionKind declaration order, then shorter labels. sortedWith is stable, so
        // full ties keep insertion order.
        val sorted = merged.sortedWith(
            compareByDescending<CompletionItem> { prefix.isNotEmpty() && it.label.startsWith(prefix, ignoreCase = false) }
                .thenBy { it.kind.ordinal }
                .thenBy { it.label.length },
        )
        // The list is capped at 16 here, against 12 for the tag and member paths.
        return CompletionContext(prefix, wordStart, cursor, sorted.take(16))
    }

    /**
     * Rebuilds the text as before + insertText + after and places a collapsed selection. For
     * example, with text "pri", range 0..3 and println() (offset 1), the result is "println()"
     * with the cursor at 8, between the parentheses.
     */
    fun applyCompletion(
        value: TextFieldValue,
        context: CompletionContext,
        item: CompletionItem,
    ): TextFieldValue {
        val text = value.text
        // Both ends are clamped because the context may have been computed against older text than
        // value.
        val start = context.replaceStart.coerceIn(0, text.length)
        // end is clamped to at least start, so an inverted range becomes an empty one and the
        // substring calls cannot throw.
        val end = context.replaceEnd.coerceIn(start, text.length)
        val before = text.substring(0, start)
        val insert = item.insertText
        val after = text.substring(end)
        val newText = before + insert + after
        // The result is clamped so that an offset larger than insertText cannot move the cursor
        // before the start of the text.
        val cursor = (start + item.insertText.length - item.cursorBackOffset).coerceIn(0, newText.length)
        return TextFieldValue(newText, TextRange(cursor))
    }

    // ── Helpers ──

    private fun getSortedVocabulary(language: CodeLanguage): SortedVocabulary =
        synchronized(vocabCache) {
            // Entries are keyed only by language id and never replaced, so the first lists seen
            // for an id are the ones used afterwards. The lock lets concurrent suggest calls share
            // the cache.
            vocabCache.getOrPut(language.id) {
                SortedVocabulary(
                    keywords = language.keywords.sorted(),
                    types = language.types.sorted(),
                    constants = language.constants.sorted(),
                )
            }
        }

    /**
     * Collects distinct identifiers within 8000 characters on either side of the cursor, in order
     * of first appearance, stopping at 80. Words shorter than two characters, and the word being
     * typed, are left out.
     */
    private fun extractDocumentSymbols(
        text: String,
        cursor: Int,
        excludeWordRange: IntRange,
    ): List<String> {
        // The window bounds the scan cost in large files; a window edge can fall inside a word, so
        // a fragment of that word may be collected.
        val windowStart = (cursor - 8000).coerceAtLeast(0)
        val windowEnd = (cursor + 8000).coerceAtMost(text.length)
        val symbols = LinkedHashSet<String>()
        var i = windowStart
        // The 80-symbol cap is checked only between words, so the scan ends as soon as 80 distinct
        // words are found, favouring text nearer the window start.
        while (i < windowEnd && symbols.size < 80) {
            // A word must start with a letter or '_'. Leading digits are skipped one at a time, so
            // "3abc" yields "abc".
            if (!text[i].isLetter() && text[i] != '_') {
                i++
                continue
            }
            val start = i
            // After the first character, isIdentChar also takes digits and '#', so "a#b" is one
            // word.
            while (i < windowEnd && isIdentChar(text[i])) i++
            val word = text.substring(start, i)
            // Skips any word overlapping the typed range. With "cou|nt" under the cursor, the
            // whole word "count" is excluded, so the user's own partial word is never suggested
            // back.
            val skip = start <= excludeWordRange.last && i >= excludeWordRange.first
            // An empty excludeWordRange (wordStart equal to cursor) never overlaps a word in
            // practice, because the character before the cursor is then not an identifier
            // character.
            if (word.length >= 2 && !skip) symbols.add(word)
        }
        return symbols.toList()
    }

    /**
     * '#' counts as an identifier character for both prefix detection and symbol extraction.
     */
    private fun isIdentChar(c: Char): Boolean = c.isLetterOrDigit() || c == '_' || c == '#'

    /**
     * Returns per-language snippets whose cursorBackOffset positions the caret inside the
     * template. For python "def", the insert "def ():\n    " is 12 long and the offset is 8, so
     * the caret sits at 4, right after "def ". Unknown ids get no snippets.
     */
    private fun snippetsForLanguage(langId: String): List<CompletionItem> = when (langId) {
            "kotlin" -> listOf(
                CompletionItem(
                    "fun",
                    "fun () {\n    \n}",
                    9,
                    CompletionKind.SNIPPET,
                    "Function",
                ),
                CompletionItem("println()", "println()", 1, CompletionKind.FUNCTION, "Print"),
                CompletionItem(
                    "data class",
                    "data class (\n    val \n)",
                    13,
                    CompletionKind.SNIPPET,
                    "Data class",
                ),
                CompletionItem(
                    "when",
                    "when () {\n    else -> \n}",
                    17,
                    CompletionKind.SNIPPET,
                    "Branch",
                ),
                CompletionItem(
                    "for",
                    "for (item in ) {\n    \n}",
                    9,
                    CompletionKind.SNIPPET,
                    "Loop",
                ),
                CompletionItem(
                    "viewModelScope.launch",
                    "viewModelScope.launch {\n    \n}",
                    2,
                    CompletionKind.SNIPPET,
                    "Coroutine",
                ),
            )
            "python" -> listOf(
                CompletionItem(
                    "def",
                    "def ():\n    ",
                    8,
                    CompletionKind.SNIPPET,
                    "Function",
                ),
                CompletionItem("print()", "print()", 1, CompletionKind.FUNCTION, "Print"),
                CompletionItem(
                    "if __name__",
                    "if __name__ == \"__main__\":\n    ",
                    0,
                    CompletionKind.SNIPPET,
                    "Main guard",
                ),
                CompletionItem(
                    "class",
                    "class :\n    def __init__(self):\n        ",
                    34,
                    CompletionKind.SNIPPET,
                    "Class",
                ),
                CompletionItem(
                    "for",
                    "for item in :\n    ",
                    6,
                    CompletionKind.SNIPPET,
                    "Loop",
                ),
                CompletionItem(
                    "with open",
                    "with open(\"\", \"r\") as f:\n    ",
                    15,
                    CompletionKind.SNIPPET,
                    "File I/O",
                ),
            )
            "javascript", "typescript", "tsx" -> javascriptSnippets
            "java" -> listOf(
                CompletionItem(
                    "System.out.println()",
                    "System.out.println();",
                    2,
                    CompletionKind.FUNCTION,
                    "Print",
                ),
                CompletionItem(
                    "public class",
                    "public class  {\n    \n}",
                    8,
                    CompletionKind.SNIPPET,
                    "Class",
                ),
                CompletionItem(
                    "public static void main",
                    "public static void main(String[] args) {\n    \n}",
                    2,
                    CompletionKind.SNIPPET,
                    "Entry",
                ),
                CompletionItem(
                    "for",
                    "for (int i = 0; i < ; i++) {\n    \n}",
                    14,
                    CompletionKind.SNIPPET,
                    "Loop",
                ),
            )
            "c", "cpp" -> cSnippets
            "go" -> listOf(
                CompletionItem(
                    "func",
                    "func () {\n\t\n}",
                    7,
                    CompletionKind.SNIPPET,
                    "Function",
                ),
                CompletionItem(
                    "fmt.Println()",
                    "fmt.Println()",
                    1,
                    CompletionKind.FUNCTION,
                    "Print",
                ),
                CompletionItem(
                    "if err != nil",
                    "if err != nil {\n\treturn err\n}",
                    0,
                    CompletionKind.SNIPPET,
                    "Error check",
                ),
                CompletionItem(
                    "struct",
                    "type  struct {\n\t\n}",
                    12,
                    CompletionKind.SNIPPET,
                    "Struct",
                ),
            )
            "rust" -> listOf(
                CompletionItem(
                    "fn",
                    "fn () {\n    \n}",
                    9,
                    CompletionKind.SNIPPET,
                    "Function",
                ),
                CompletionItem(
                    "println!()",
                    "println!(\"{}\", );",
                    2,
                    CompletionKind.FUNCTION,
                    "Macro",
                ),
                CompletionItem(
                    "match",
                    "match  {\n    _ => todo!(),\n}",
                    22,
                    CompletionKind.SNIPPET,
                    "Match",
                ),
                CompletionItem(
                    "struct",
                    "struct  {\n    \n}",
                    8,
                    CompletionKind.SNIPPET,
                    "Struct",
                ),
                CompletionItem(
                    "impl",
                    "impl  {\n    \n}",
                    8,
                    CompletionKind.SNIPPET,
                    "Impl",
                ),
            )
            "sql" -> listOf(
                CompletionItem(
                    "SELECT ... FROM",
                    "SELECT * FROM  WHERE ;",
                    8,
                    CompletionKind.SNIPPET,
                    "Query",
                ),
                CompletionItem(
                    "INSERT INTO",
                    "INSERT INTO  () VALUES ();",
                    14,
                    CompletionKind.SNIPPET,
                    "Insert",
                ),
                CompletionItem(
                    "CREATE TABLE",
                    "CREATE TABLE  (\n    id INT PRIMARY KEY\n);",
                    28,
                    CompletionKind.SNIPPET,
                    "DDL",
                ),
                CompletionItem(
                    "LEFT JOIN",
                    "LEFT JOIN  ON ",
                    4,
                    CompletionKind.SNIPPET,
                    "Join",
                ),
            )
            "ruby" -> listOf(
                CompletionItem(
                    "def",
                    "def \n  \nend",
                    4,
                    CompletionKind.SNIPPET,
                    "Method",
                ),
                CompletionItem("puts", "puts ", 0, CompletionKind.FUNCTION, "Print"),
            )
            "php" -> listOf(
                CompletionItem(
                    "function",
                    "function () {\n    \n}",
                    9,
                    CompletionKind.SNIPPET,
                    "Function",
                ),
                CompletionItem("echo", "echo \"\";", 2, CompletionKind.KEYWORD, "Print"),
            )
            "swift" -> listOf(
                CompletionItem(
                    "func",
                    "func () {\n    \n}",
                    9,
                    CompletionKind.SNIPPET,
                    "Function",
                ),
                CompletionItem("print()", "print()", 1, CompletionKind.FUNCTION, "Print"),
                CompletionItem(
                    "guard let",
                    "guard let  else { return }",
                    16,
                    CompletionKind.SNIPPET,
                    "Guard",
                ),
            )
            "dart" -> listOf(
                CompletionItem(
                    "void",
                    "void () {\n  \n}",
                    7,
                    CompletionKind.SNIPPET,
                    "Function",
                ),
                CompletionItem(
                    "print()",
                    "print();",
                    2,
                    CompletionKind.FUNCTION,
                    "Print",
                ),
                CompletionItem("final", "final  = ;", 4, CompletionKind.KEYWORD, "Variable"),
            )
            "shell" -> listOf(
                CompletionItem(
                    "if / fi",
                    "if [  ]; then\n  \nfi",
                    13,
                    CompletionKind.SNIPPET,
                    "Branch",
                ),
                CompletionItem("echo", "echo \"\"", 1, CompletionKind.KEYWORD, "Print"),
            )
            else -> emptyList()
        }

    /**
     * C and C++ share this list. For "#include", the insert "#include <>" is 11 long and the
     * offset is 1, so the caret lands at 10, between the angle brackets.
     */
    private val cSnippets = listOf(
        CompletionItem(
            "#include",
            "#include <>",
            1,
            CompletionKind.SNIPPET,
            "Header",
        ),
        CompletionItem(
            "printf()",
            "printf(\"\\n\");",
            5,
            CompletionKind.FUNCTION,
            "Print",
        ),
        CompletionItem(
            "std::cout",
            "std::cout <<  << '\\n';",
            8,
            CompletionKind.SNIPPET,
            "Stream",
        ),
        CompletionItem(
            "for",
            "for (int i = 0; i < ; ++i) {\n    \n}",
            14,
            CompletionKind.SNIPPET,
            "Loop",
        ),
    )

    /**
     * JavaScript, TypeScript and TSX share this list. For "console.log()", the insert is 14 long
     * and the offset is 2, so the caret lands at 12, between the parentheses and before the
     * semicolon.
     */
    private val javascriptSnippets = listOf(
        CompletionItem(
            "function",
            "function () {\n  \n}",
            8,
            CompletionKind.SNIPPET,
            "Function",
        ),
        CompletionItem(
            "const arrow",
            "const  = () => {\n  \n};",
            16,
            CompletionKind.SNIPPET,
            "Arrow fn",
        ),
        CompletionItem(
            "console.log()",
            "console.log();",
            2,
            CompletionKind.FUNCTION,
            "Log",
        ),
        CompletionItem(
            "async function",
            "async function () {\n  \n}",
            8,
            CompletionKind.SNIPPET,
            "Async fn",
        ),
        CompletionItem(
            "try / catch",
            "try {\n  \n} catch (err) {\n  \n}",
            21,
            CompletionKind.SNIPPET,
            "Try/Catch",
        ),
        CompletionItem(
            "import",
            "import {  } from \"\";",
            11,
            CompletionKind.SNIPPET,
            "Import",
        ),
    )
}
