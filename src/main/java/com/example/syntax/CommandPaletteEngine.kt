/*
 * Turns a raw command-palette query into one ranked list of symbol, file, in-file line, go-to-line
 * and built-in action entries. parseQueryIntent reads an optional leading prefix to pick a mode.
 * buildResults then gathers candidates for that mode, scores them mostly with fuzzyMatch, and
 * sorts all categories together. The symbols it ranks come from extractSymbols, which walks file
 * content line by line and tries language-specific regexes to pull at most one declaration per
 * line with its character offset. The object keeps no mutable state, since the regexes and the
 * action list are fixed values, so its functions can be called in any order.
 */
package com.example.syntax

object CommandPaletteEngine {

    /**
     * With an empty query in commands mode every action gets the same score of 10, and the sort is
     * stable, so they appear in the order listed here.
     */
    val builtInActions: List<PaletteActionItem> = listOf(
        PaletteActionItem(PaletteActionId.NEW_FILE, "New Code File", "Create a new file in local workspace"),
        PaletteActionItem(PaletteActionId.OPEN_DEVICE_FILE, "Open File from Device", "Browse device storage via Android picker"),
        PaletteActionItem(PaletteActionId.FIND_REPLACE, "Find & Replace in File", "Open inline search & replace bar", true),
        PaletteActionItem(PaletteActionId.GOTO_LINE, "Go to Line...", "Jump to a specific line number", true),
        PaletteActionItem(PaletteActionId.SAVE_ACTIVE, "Save / Push Active File", "Save locally or upload to connected FTP", true),
        PaletteActionItem(PaletteActionId.TOGGLE_THEME, "Toggle Light / Dark Theme", "Switch between cozy light and dark palettes"),
        PaletteActionItem(PaletteActionId.THEME_MATCH_SYSTEM, "Match System Light / Dark Theme", "Follow your device appearance automatically"),
        PaletteActionItem(PaletteActionId.TOGGLE_WORD_WRAP, "Toggle Word Wrap", "Wrap or scroll long code lines"),
        PaletteActionItem(PaletteActionId.TOGGLE_LINE_NUMBERS, "Toggle Line Number Gutter", "Show or hide line numbers"),
        PaletteActionItem(PaletteActionId.CONNECT_FTP, "FTP / SFTP Explorer", "Connect or manage remote servers"),
        PaletteActionItem(PaletteActionId.UPLOAD_FILES, "Upload Files to FTP", "Pick files to upload to connected server"),
        PaletteActionItem(PaletteActionId.OPEN_SETTINGS, "Editor & Theme Settings", "Customize font size, indent, and completion")
    )

    // ─── Fuzzy Matcher ───

    /**
     * Subsequence fuzzy matcher with acronym, camelCase, and separator boundary bonuses.
     * Returns null if query is not a subsequence of target (case-insensitive).
     */
    fun fuzzyMatch(query: String, target: String): FuzzyMatchResult? {
        // A blank query matches any target with score 0 and no highlights, so callers that want to
        // treat a blank query differently check for emptiness themselves.
        val cleanQuery = query.trim()
        if (cleanQuery.isEmpty()) return FuzzyMatchResult(0, emptyList())
        if (target.isEmpty()) return null
        // A query longer than the target cannot be a subsequence of it, so this returns early
        // before scanning.
        if (cleanQuery.length > target.length) return null

        val matchedIndices = ArrayList<Int>(cleanQuery.length)
        var queryIdx = 0
        var targetIdx = 0
        var score = 0
        var lastMatchIdx = -1
        var consecutiveRun = 0

        // The match is greedy: each query character takes the first equal target character after
        // the previous match and never backtracks, so the score describes the leftmost alignment
        // rather than the best one.
        while (queryIdx < cleanQuery.length && targetIdx < target.length) {
            val qChar = cleanQuery[queryIdx]
            val tChar = target[targetIdx]
            if (qChar.equals(tChar, ignoreCase = true)) {
                matchedIndices.add(targetIdx)

                // Basic scoring components
                var localWeight = 0

                // 1. Boundary / Acronym matching (very high signal)
                if (targetIdx == 0) {
                    // A match on the very first target character earns the largest boundary bonus.
                    localWeight += 34
                } else {
                    val prevChar = target[targetIdx - 1]
                    when {
                        // A character that follows a separator counts as the start of a word
                        // segment, for example the 'b' in "a_b" or "src/b".
                        prevChar in charArrayOf('_', '-', '.', '/', '\\', ' ', ':') -> {
                            localWeight += 28
                        }
                        // Lower-to-upper transitions mark camelCase humps, for example the 'M' in
                        // "fuzzyMatch".
                        tChar.isUpperCase() && prevChar.isLowerCase() -> {
                            localWeight += 26
                        }
                        else -> {
                            // A match in the middle of a word still earns a small positive weight,
                            // so scattered matches are not scored at zero.
                            localWeight += 10
                        }
                    }
                }

                // 2. Character identity
                if (qChar == tChar) localWeight += 4

                // 3. Continuity bonus
                if (lastMatchIdx == targetIdx - 1) {
                    // Because lastMatchIdx starts at -1, a match at index 0 also counts as
                    // continuing a run. The bonus grows by 5 per run step and stops growing at 25
                    // + 14 = 39 from the fifth consecutive match. Example: "ab" against "abc"
                    // gives 'a' 34+4+19 = 57 and 'b' 10+4+24 = 38, a total of 95.
                    consecutiveRun++
                    localWeight += (consecutiveRun * 5).coerceAtMost(25) + 14
                } else {
                    if (lastMatchIdx >= 0) {
                        // The gap penalty is twice the number of skipped characters, capped at 14.
                        // A match at 2 followed by one at 6 skips 3 characters and costs 6, and
                        // gaps of 7 or more all cost 14.
                        val gap = targetIdx - lastMatchIdx - 1
                        localWeight -= (gap * 2).coerceAtMost(14)
                    }
                    // Any gap ends the current run, so the next adjacent match restarts the
                    // continuity bonus at 5.
                    consecutiveRun = 0
                }

                score += localWeight
                lastMatchIdx = targetIdx
                queryIdx++
            }
            // The target index advances on every iteration, matched or not, which makes the loop
            // linear in the target length.
            targetIdx++
        }

        // If the target ran out before every query character was placed, the query is not a
        // subsequence and there is no result.
        if (queryIdx < cleanQuery.length) return null // not a full subsequence

        // Direct substring bonus, larger for a prefix
        if (target.contains(cleanQuery, ignoreCase = true)) {
            // The substring test runs on the whole target, independent of the greedy alignment
            // above. Continuing the "ab"/"abc" example, the prefix bonus lifts 95 to 155.
            if (target.startsWith(cleanQuery, ignoreCase = true)) {
                score += 60
            } else {
                score += 36
            }
        }

        // Small penalty for overall length span
        val spanPenalty = (target.length - cleanQuery.length).coerceAtMost(40) / 3
        // The penalty is the number of unmatched characters, capped at 40, then integer-divided by
        // 3, so it never exceeds 13. For "ab"/"abc" it is 1/3 = 0, and the final score stays 155.
        // A 3-char query against a 10-char target loses 7/3 = 2.
        score -= spanPenalty

        return FuzzyMatchResult(score, matchedIndices)
    }

    // ─── Regex Language-Aware Symbol Extractor ───

    // Pre-compiled regex constants
    private val kotlinJavaLikeRegex = Regex("^\\s*(?:(?:public|private|protected|internal|open|abstract|final|override|suspend|inline|tailrec|operator|infix|static|synchronized|async|export|default)\\s+)*(?:(fun|class|interface|object|enum\\s+class|data\\s+class|sealed\\s+class|sealed\\s+interface|record)\\s+([A-Za-z_$][A-Za-z0-9_$]*)|([A-Za-z_$][\\w<>, ?\\[\\]]+?)\\s+([A-Za-z_$][A-Za-z0-9_$]*)\\s*\\([^;]*\\)\\s*(?:\\{|throws|where|:|$))")
    /**
     * Group 1 is "function", "function*" or "class", and group 2 is the declared name. An optional
     * export/default and async prefix is allowed.
     */
    private val jsTsFunctionRegex = Regex("^\\s*(?:export\\s+(?:default\\s+)?)?(?:async\\s+)?(function\\*?|class)\\s+([A-Za-z_$][A-Za-z0-9_$]*)")
    /**
     * Matches const/let/var bindings whose value is a function expression or an arrow function.
     * Group 1 is the bound name.
     */
    private val jsTsConstArrowRegex = Regex("^\\s*(?:export\\s+)?(?:const|let|var)\\s+([A-Za-z_$][A-Za-z0-9_$]*)\\s*(?::[^=]+)?=\\s*(?:async\\s+)?(?:function\\b|\\([^)]*\\)\\s*(?::[^=]+)?=>|[A-Za-z_$][A-Za-z0-9_$]*\\s*=>)")
    /**
     * Matches a name followed by a parameter list, an optional type annotation and an opening
     * brace. Group 1 is the method name. Control-flow lines such as "if (x) {" also fit this shape
     * and are removed through excludedCalls.
     */
    private val jsTsMethodRegex = Regex("^\\s*(?:async\\s+|static\\s+|get\\s+|set\\s+|public\\s+|private\\s+|protected\\s+)*([A-Za-z_\$][A-Za-z0-9_\$]*)\\s*\\([^)]*\\)\\s*(?::\\s*[\\w<>\\[\\] |&]+)?\\s*\\{")
    /**
     * Group 1 is def, class or module. Group 2 allows dotted names and a trailing ? or !
     * character.
     */
    private val pythonRubyRegex = Regex("^\\s*(?:async\\s+)?(def|class|module)\\s+([A-Za-z_][A-Za-z0-9_.]*[?!]?)")
    /**
     * Group 1 is the Rust item keyword and group 2 its name. Visibility such as pub(crate) and
     * qualifier words may precede it.
     */
    private val rustRegex = Regex("^\\s*(?:pub(?:\\([^)]*\\))?\\s+)?(?:async\\s+|unsafe\\s+|const\\s+|extern\\s+)*(fn|struct|enum|trait|impl|mod|macro_rules!)\\s+([A-Za-z_][A-Za-z0-9_]*)")
    /**
     * Groups 1 and 2 are the optional receiver and the function name. Groups 3 and 4 are the word
     * "type" and the type name of a struct or interface declaration. Only one pair is filled per
     * match.
     */
    private val goRegex = Regex("^\\s*(?:func\\s*(\\([^)]*\\))?\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*[(\\[]|(type)\\s+([A-Za-z_][A-Za-z0-9_]*)\\s+(?:struct|interface)\\b)")
    /**
     * Group 2 is the name after "function" (Lua style, dots and colons allowed). Group 3 is the
     * name in a shell-style "name() {" definition.
     */
    private val shellLuaRegex = Regex("^\\s*(?:(local\\s+)?function\\s+([A-Za-z_][A-Za-z0-9_.:]*)|([A-Za-z_][A-Za-z0-9_]*)\\s*\\(\\s*\\)\\s*\\{)")
    /**
     * The pattern matches case-insensitively, so "create table" also matches. Group 1 is the
     * object type and group 2 is the name, which may follow an opening quote, backtick or bracket.
     */
    private val sqlRegex = Regex("^\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?(TABLE|VIEW|FUNCTION|PROCEDURE|TRIGGER|INDEX)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?[`\"'\\[]?([A-Za-z_][A-Za-z0-9_.]*)", RegexOption.IGNORE_CASE)
    /**
     * Captures everything before the first '{' on a line, with no braces inside, as a selector.
     */
    private val cssRegex = Regex("^\\s*([^{}]+?)\\s*\\{")
    /**
     * Allows up to three leading spaces and one to six hashes. Group 1 is the hash run and group 2
     * the heading text.
     */
    private val markdownHeadingRegex = Regex("^\\s{0,3}(#{1,6})\\s+(.+)$")
    /**
     * Finds an element's tag name and the value of its quoted id attribute anywhere on the line.
     */
    private val htmlIdRegex = Regex("<([A-Za-z][A-Za-z0-9:-]*)\\b[^>]*?\\bid\\s*=\\s*[\"']([^\"']+)[\"']")
    /**
     * Captures a possibly quoted key followed by ':' or '='. Dots and dashes are allowed in the
     * key.
     */
    private val structuredKeyRegex = Regex("^\\s*[\"']?([A-Za-z_][A-Za-z0-9_.-]*)[\"']?\\s*[:=]")

    /**
     * These words fit the call-or-method shapes matched by the regexes but are keywords or common
     * calls, so they are never reported as symbol names.
     */
    private val excludedCalls = setOf(
        "if", "else", "for", "while", "when", "switch", "catch", "return",
        "throw", "typeof", "sizeof", "await", "yield", "new", "delete", "print",
        "println", "super", "this", "assert", "require", "check"
    )

    /**
     * Produces at most one symbol per line, in line order. Each symbol carries its 1-based line
     * number and the absolute character offset of its name within content.
     */
    fun extractSymbols(
        content: String,
        language: CodeLanguage,
        fileName: String,
        relativePath: String,
        documentId: String? = null,
        localPath: String? = null,
        remotePath: String? = null
    ): List<PaletteSymbol> {
        // Blank or whitespace-only content yields no symbols, without splitting.
        if (content.isBlank()) return emptyList()

        val symbols = ArrayList<PaletteSymbol>()
        // Splitting only on '\n' leaves any '\r' at the end of each line. Adding line.length + 1
        // per line therefore keeps offsets equal to indices in the original string for both LF and
        // CRLF text.
        val lines = content.split('\n')
        var currentOffset = 0

        lines.forEachIndexed { lineIdx, line ->
            val lineNum = lineIdx + 1
            val trimmed = line.trim()

            // Empty lines and lines that start like a comment are skipped, but their length still
            // advances the offset below.
            if (trimmed.isNotEmpty() && !isCommentLine(trimmed, language)) {
                val symbol = extractLineSymbol(
                    line = line,
                    trimmed = trimmed,
                    language = language,
                    lineNumber = lineNum,
                    lineStartOffset = currentOffset,
                    fileName = fileName,
                    relativePath = relativePath,
                    documentId = documentId,
                    localPath = localPath,
                    remotePath = remotePath
                )
                if (symbol != null) {
                    symbols.add(symbol)
                }
            }
            // Advance offset including newline character
            currentOffset += line.length + 1
        }

        return symbols
    }

    /**
     * Only the start of the trimmed line is checked, so code followed by a trailing comment is
     * still parsed, and lines inside a block comment are skipped only when they begin with a
     * comment marker.
     */
    private fun isCommentLine(trimmed: String, language: CodeLanguage): Boolean {
        return when (language.commentSyntax) {
            // For C-style languages, a trimmed line beginning with '*' is treated as a
            // block-comment continuation line.
            CommentSyntax.C_STYLE -> trimmed.startsWith("//") || trimmed.startsWith("/*") || trimmed.startsWith("*")
            CommentSyntax.HASH -> trimmed.startsWith("#")
            CommentSyntax.HASH_AND_C -> trimmed.startsWith("#") || trimmed.startsWith("//") || trimmed.startsWith("/*")
            CommentSyntax.SQL, CommentSyntax.LUA -> trimmed.startsWith("--")
            CommentSyntax.HTML_XML -> trimmed.startsWith("<!--")
            // Languages without comment syntax never skip a line.
            CommentSyntax.NONE -> false
        }
    }

    /**
     * Dispatches on language flags and ids in a fixed order, and the first branch that applies
     * decides the result. The JS/TS/PHP branch is the only one that can fall through, to the
     * Kotlin/Java-like pattern at the end, which also serves every language not listed.
     */
    private fun extractLineSymbol(
        line: String,
        trimmed: String,
        language: CodeLanguage,
        lineNumber: Int,
        lineStartOffset: Int,
        fileName: String,
        relativePath: String,
        documentId: String?,
        localPath: String?,
        remotePath: String?
    ): PaletteSymbol? {
        // Shared by all branches so every symbol records the same file, location and document
        // fields. The detail text is the trimmed line cut to 64 characters.
        fun makeSymbol(name: String, kind: SymbolKind): PaletteSymbol {
            // Uses the first occurrence of the name in the raw line. Example: in "  fun foo()" the
            // name "foo" is at 6. For built names such as "## Setup" or "<div#main>" that may not
            // appear literally, indexOf gives -1, which becomes 0, pointing at the line start.
            val nameIdx = line.indexOf(name).coerceAtLeast(0)
            return PaletteSymbol(
                name = name,
                detail = trimmed.take(64),
                kind = kind,
                lineNumber = lineNumber,
                charOffset = lineStartOffset + nameIdx,
                fileName = fileName,
                relativePath = relativePath,
                language = language,
                documentId = documentId,
                localPath = localPath,
                remotePath = remotePath
            )
        }

        // 1. Markdown specialized
        if (language.isMarkdown) {
            // A non-heading Markdown line yields nothing. A heading's symbol name keeps its hash
            // run, for example "## Setup".
            val m = markdownHeadingRegex.find(line) ?: return null
            val lvl = m.groupValues[1]
            val txt = m.groupValues[2].trim()
            if (txt.isNotEmpty()) {
                return makeSymbol("$lvl $txt", SymbolKind.HEADING)
            }
            return null
        }

        // 2. HTML specialized
        if (language.id in setOf("html", "xml")) {
            // Only the first element with an id on a line is reported.
            val m = htmlIdRegex.find(line)
            if (m != null) {
                val tag = m.groupValues[1]
                val idVal = m.groupValues[2]
                // The name joins tag and id, as in "<div#main>".
                return makeSymbol("<$tag#$idVal>", SymbolKind.TAG)
            }
            return null
        }

        // 3. CSS specialized
        if (language.id in setOf("css", "scss")) {
            // Any line containing '{' produces a rule whose name is the text before the brace.
            val m = cssRegex.find(line)
            if (m != null) {
                val selectorPath = m.groupValues[1].trim()
                // Lines starting with "//" are excluded here because they are not dropped earlier
                // if the language's comment syntax does not cover them.
                if (selectorPath.isNotEmpty() && !selectorPath.startsWith("//")) {
                    return makeSymbol(selectorPath, SymbolKind.RULE)
                }
            }
            return null
        }

        // 4. SQL specialized
        if (language.id == "sql") {
            // Only CREATE statements for the listed object types become symbols.
            val m = sqlRegex.find(line)
            if (m != null) {
                val type = m.groupValues[1].uppercase()
                val tableName = m.groupValues[2]
                // Functions and procedures are reported as functions. Tables, views, triggers and
                // indexes are all reported as classes.
                val kind = if (type in setOf("FUNCTION", "PROCEDURE")) SymbolKind.FUNCTION else SymbolKind.CLASS
                return makeSymbol(tableName, kind)
            }
            return null
        }

        // 5. YAML / JSON / TOML / INI structured keys
        if (language.id in setOf("yaml", "json", "toml", "ini")) {
            // Check indentation: at most 2 leading spaces or tabs,
            // to avoid polluting with every nested parameter key, yet allowing key indexing.
            val indentLen = line.takeWhile { it == ' ' || it == '\t' }.length
            // Tabs and spaces each count as one character, so two tabs pass this check but three
            // spaces do not, and deeper nested keys are ignored.
            if (indentLen <= 2) {
                // At most one key per line is taken: the first key-like token followed by ':' or
                // '='.
                val m = structuredKeyRegex.find(line)
                if (m != null) {
                    val key = m.groupValues[1]
                    return makeSymbol(key, SymbolKind.KEY)
                }
            }
            return null
        }

        // 6. Scripting Python / Ruby specialized
        if (language.id in setOf("python", "ruby")) {
            // Python and Ruby lines that are not definitions yield nothing and do not reach the
            // fallback.
            val m = pythonRubyRegex.find(line) ?: return null
            val definer = m.groupValues[1]
            val name = m.groupValues[2]
            val kind = if (definer == "def") {
                // An indented def is treated as a method and a top-level def as a function. Class
                // and module both become classes.
                if (line.startsWith(" ") || line.startsWith("\t")) SymbolKind.METHOD else SymbolKind.FUNCTION
            } else {
                SymbolKind.CLASS
            }
            return makeSymbol(name, kind)
        }

        // 7. Rust specialized
        if (language.id == "rust") {
            // Only declarations matching the Rust pattern count. Otherwise no symbol, with no
            // fallback.
            val m = rustRegex.find(line) ?: return null
            val definer = m.groupValues[1]
            val name = m.groupValues[2]
            val kind = when (definer) {
                "fn" -> if (line.startsWith(" ") || line.startsWith("\t")) SymbolKind.METHOD else SymbolKind.FUNCTION
                "trait" -> SymbolKind.INTERFACE
                else -> SymbolKind.CLASS
            }
            // Struct, enum, impl, mod and macro_rules! all fall under the class kind. Only trait
            // maps to interface.
            return makeSymbol(name, kind)
        }

        // 8. Go specialized
        if (language.id == "go") {
            // Non-matching Go lines return null instead of reaching the fallback.
            val m = goRegex.find(line) ?: return null
            val funcName = m.groupValues[2]
            val typeName = m.groupValues[4]
            return when {
                funcName.isNotEmpty() -> {
                    // A function with a receiver in parentheses, as in "func (s *S) Run(", is a
                    // method.
                    val isRcv = trimmed.startsWith("func (")
                    makeSymbol(funcName, if (isRcv) SymbolKind.METHOD else SymbolKind.FUNCTION)
                }
                typeName.isNotEmpty() -> {
                    // The interface check searches the whole trimmed line, not only the keyword
                    // position.
                    val isInterface = trimmed.contains("interface")
                    makeSymbol(typeName, if (isInterface) SymbolKind.INTERFACE else SymbolKind.CLASS)
                }
                else -> null
            }
        }

        // 9. Shell / Lua
        if (language.id in setOf("shell", "lua")) {
            // The name comes from whichever alternative matched: the "function" form in group 2,
            // otherwise the "name()" form in group 3.
            val m = shellLuaRegex.find(line) ?: return null
            val name = m.groupValues[2].ifEmpty { m.groupValues[3] }
            if (name.isNotEmpty() && name !in excludedCalls) {
                return makeSymbol(name, SymbolKind.FUNCTION)
            }
            return null
        }

        // 10. JS / TS specialized (high priority class/function/methods)
        if (language.id in setOf("javascript", "typescript", "jsx", "tsx", "php")) {
            // Check standard function or class decl
            val mFn = jsTsFunctionRegex.find(line)
            // "function*" generators are reported as functions. Only "class" gives the class kind.
            if (mFn != null) {
                val type = mFn.groupValues[1]
                val name = mFn.groupValues[2]
                val kind = if (type == "class") SymbolKind.CLASS else SymbolKind.FUNCTION
                return makeSymbol(name, kind)
            }
            // Arrow functions / assigned functions
            val mArrow = jsTsConstArrowRegex.find(line)
            // Arrow and function-expression assignments are named after the variable they are
            // assigned to.
            if (mArrow != null) {
                return makeSymbol(mArrow.groupValues[1], SymbolKind.FUNCTION)
            }
            // Class methods
            if (language.id != "php") {
                val mMethod = jsTsMethodRegex.find(line)
                if (mMethod != null) {
                    val mName = mMethod.groupValues[1]
                    // An excluded word does not end the search here. The line still continues to
                    // the Kotlin/Java-like fallback below.
                    if (mName !in excludedCalls) {
                        return makeSymbol(mName, SymbolKind.METHOD)
                    }
                }
            }
        }

        // 11. Default Kotlin / Java / C#-like fallback
        val m = kotlinJavaLikeRegex.find(line) ?: return null
        // For the keyword form, group 1 holds the keyword and group 2 the name. For the "type
        // name(...)" form, group 4 holds the method name (group 3, its return type, is not used).
        // Only one of these sets is filled.
        val keyword = m.groupValues[1]
        val typeName = m.groupValues[2]
        val methodName = m.groupValues[4]

        if (typeName.isNotEmpty()) {
            // explicit keyword (class, interface, object, enum class)
            val kind = if (keyword != "fun") {
                when {
                    keyword.contains("interface") -> SymbolKind.INTERFACE
                    else -> SymbolKind.CLASS
                }
            } else {
                // As in the Python and Rust branches, indentation alone decides method versus
                // top-level function.
                if (line.startsWith(" ") || line.startsWith("\t")) SymbolKind.METHOD else SymbolKind.FUNCTION
            }
            return makeSymbol(typeName, kind)
        } else if (methodName.isNotEmpty() && methodName !in excludedCalls && !trimmed.startsWith("return ")) {
            return makeSymbol(methodName, SymbolKind.FUNCTION)
        }

        return null
    }

    // ─── In-File Textual Match Search ──

    fun searchInFileLines(
        content: String,
        query: String,
        maxResults: Int = 60
    ): List<PaletteLineMatch> {
        // Empty content returns immediately. Whitespace-only content still loops but adds nothing,
        // since every trimmed line is empty.
        if (content.isEmpty()) return emptyList()
        val cleanQuery = query.trim()
        val lines = content.split('\n')
        val results = ArrayList<PaletteLineMatch>()
        var currentOffset = 0

        lines.forEachIndexed { lineIdx, line ->
            val trimmedLeading = line.indexOfFirst { !it.isWhitespace() }.coerceAtLeast(0)
            // The leading-whitespace count is used to turn column positions in the trimmed preview
            // back into absolute offsets in content. A blank line gives 0.
            val lineTrimmed = line.trim()

            // With no query, the first 30 non-blank lines are listed in file order with a
            // zero-width span at the first visible character. maxResults is not applied in this
            // case.
            if (cleanQuery.isEmpty()) {
                if (lineTrimmed.isNotEmpty() && results.size < 30) {
                    results.add(
                        PaletteLineMatch(
                            lineNumber = lineIdx + 1,
                            preview = lineTrimmed.take(120),
                            matchStartOffset = currentOffset + trimmedLeading,
                            matchEndOffset = currentOffset + trimmedLeading,
                            matchedIndices = emptyList(),
                            score = 0
                        )
                    )
                }
            } else {
                if (lineTrimmed.isNotEmpty()) {
                    // Both the preview and the search are limited to the first 120 characters of
                    // the trimmed line, so text beyond that point is never matched.
                    val trimmedCapped = lineTrimmed.take(120)
                    // Exact contains match highlight first
                    val containsIdx = trimmedCapped.indexOf(cleanQuery, ignoreCase = true)
                    // An exact case-insensitive hit takes precedence. Fuzzy matching runs only
                    // when the line does not contain the query.
                    if (containsIdx >= 0) {
                        // The highlight indices are relative to the preview string, cut off at its
                        // end.
                        val indices = (containsIdx until (containsIdx + cleanQuery.length).coerceAtMost(trimmedCapped.length)).toList()
                        // The score decreases with how far into the line the hit starts, staying
                        // between 120 and 180. Example: a hit at column 5 scores 175. The end
                        // offset is capped at the line's own length.
                        results.add(
                            PaletteLineMatch(
                                lineNumber = lineIdx + 1,
                                preview = trimmedCapped,
                                matchStartOffset = currentOffset + trimmedLeading + containsIdx,
                                matchEndOffset = (currentOffset + trimmedLeading + containsIdx + cleanQuery.length).coerceAtMost(currentOffset + line.length),
                                matchedIndices = indices,
                                score = 180 - containsIdx.coerceAtMost(60)
                            )
                        )
                    } else {
                        // Collect fuzzy subsequence only if no direct contains
                        val fuzzy = fuzzyMatch(cleanQuery, trimmedCapped)
                        // A fuzzy hit is reported as a zero-width span at its first matched
                        // character. Its score comes straight from fuzzyMatch, with no further
                        // scaling.
                        if (fuzzy != null) {
                            results.add(
                                PaletteLineMatch(
                                    lineNumber = lineIdx + 1,
                                    preview = trimmedCapped,
                                    matchStartOffset = currentOffset + trimmedLeading + (fuzzy.matchedIndices.firstOrNull() ?: 0),
                                    matchEndOffset = currentOffset + trimmedLeading + (fuzzy.matchedIndices.firstOrNull() ?: 0),
                                    matchedIndices = fuzzy.matchedIndices,
                                    score = fuzzy.score
                                )
                            )
                        }
                    }
                }
            }
            // Adding 1 accounts for the '\n' removed by the split, so offsets stay absolute across
            // lines.
            currentOffset += line.length + 1
        }

        // Results for an empty query keep their file order and skip sorting.
        if (cleanQuery.isEmpty()) return results

        // The sort is stable, so equal scores stay in line order before being cut to maxResults.
        return results
            .sortedByDescending { it.score }
            .take(maxResults)
    }

    // ─── Intent & Scope Parsing ───

    fun parseQueryIntent(rawQuery: String, selectedMode: PaletteMode): Pair<PaletteMode, String> {
        // A leading ">" selects commands, "@" functions, and "/" in-file search, and the prefix is
        // removed. ":" also selects in-file search but keeps the colon so buildResults can read a
        // line jump. Example: "  @ foo" becomes FUNCTIONS with query "foo". Without a prefix the
        // selected mode is kept and the query is trimmed on both sides.
        val trimmed = rawQuery.trimStart()
        return when {
            trimmed.startsWith(">") -> PaletteMode.COMMANDS to trimmed.drop(1).trimStart()
            trimmed.startsWith("@") -> PaletteMode.FUNCTIONS to trimmed.drop(1).trimStart()
            trimmed.startsWith("/") -> PaletteMode.IN_FILE to trimmed.drop(1).trimStart()
            trimmed.startsWith(":") -> PaletteMode.IN_FILE to trimmed
            else -> selectedMode to rawQuery.trim()
        }
    }

    /**
     * Each enabled category contributes its own sorted and capped slice to one list, which is then
     * sorted again by score across categories. Because of this, the bonuses and offsets below
     * decide how categories interleave.
     */
    fun buildResults(
        rawQuery: String,
        selectedMode: PaletteMode,
        files: List<PaletteFileItem>,
        symbols: List<PaletteSymbol>,
        activeDocumentId: String?,
        activeDocumentText: String?
    ): List<CommandPaletteEntry> {
        // The mode may be overridden by a prefix in the query, so every later check uses the
        // parsed intent, not selectedMode.
        val (intent, query) = parseQueryIntent(rawQuery, selectedMode)
        val aggregated = ArrayList<CommandPaletteEntry>()

        // Parse line navigation target (:42, or a plain number in in-file mode)
        val lineRadarTarget: Int? = when {
            // ":42" gives 42. ":abc" or a bare ":" gives null, and no jump entry is added.
            query.startsWith(":") -> query.drop(1).trim().toIntOrNull()
            // In in-file mode a bare number also counts as a line target, without the colon.
            intent == PaletteMode.IN_FILE && query.toIntOrNull() != null -> query.toIntOrNull()
            else -> null
        }

        // Add Go to Line radar if valid
        if (lineRadarTarget != null && lineRadarTarget > 0 && activeDocumentText != null) {
            val maxLines = activeDocumentText.count { it == '\n' } + 1
            val safeTarget = lineRadarTarget.coerceAtMost(maxLines)
            aggregated.add(
                CommandPaletteEntry.GoToLineEntry(
                    lineNumber = safeTarget,
                    totalLines = maxLines
                )
            )

            // If navigation intent exists strictly, we return only go-to line entry to avoid noise
            if (query.startsWith(":")) {
                // Only the colon form returns early. A bare number in in-file mode also runs the
                // text search below.
                return aggregated
            }
        }

        // 1. Functions and Symbols (@ search) or Selected Mode Symbol/File Search
        if (intent == PaletteMode.ALL || intent == PaletteMode.FUNCTIONS) {
            // Symbols are scored one by one, then sorted and capped at 60 in functions mode or 14
            // in all mode.
            val matchedSymbols = symbols.mapNotNull { symbol ->
                // Score calculation
                var baseScore = 0

                // Symbols from the active document get a score bonus
                val isActiveFile = symbol.documentId != null && symbol.documentId == activeDocumentId
                // The active-document bonus requires a non-null documentId that equals the active
                // id.
                if (isActiveFile) {
                    baseScore += 35
                }

                if (query.isEmpty()) {
                    // Allow all symbols if intent is explicitly @ functions, or just in active file tab for ALL mode
                    if (intent == PaletteMode.FUNCTIONS || symbol.documentId == activeDocumentId) {
                        baseScore += 50 // Base baseline score
                        // Favor symbols at top of file
                        baseScore -= symbol.lineNumber / 100
                        CommandPaletteEntry.SymbolEntry(symbol, emptyList(), baseScore)
                    } else null
                } else {
                    val result = fuzzyMatch(query, symbol.name)
                    if (result != null) {
                        // Matched symbols get a flat 15 on top of the fuzzy score and any
                        // active-file bonus, lifting them over equally matched files and actions.
                        val finalScore = result.score + baseScore + 15
                        CommandPaletteEntry.SymbolEntry(symbol, result.matchedIndices, finalScore)
                    } else null
                }
            }.sortedByDescending { it.score }
                .take(if (intent == PaletteMode.FUNCTIONS) 60 else 14)

            aggregated.addAll(matchedSymbols)
        }

        // 2. Search Files (Fuzzy search by filename and path)
        if (intent == PaletteMode.ALL || intent == PaletteMode.FILES) {
            // Open tabs get 20 extra. Results are sorted and capped at 60 in files mode or 12 in
            // all mode.
            val matchedFiles = files.mapNotNull { file ->
                var baseScore = if (file.isOpenTab) 20 else 0

                if (query.isEmpty()) {
                    // With no query every file is listed, at 40, or 60 if it is an open tab.
                    baseScore += 40
                    CommandPaletteEntry.FileEntry(file, emptyList(), baseScore)
                } else {
                    // Check fuzzy match on filename first
                    val nameFuzzy = fuzzyMatch(query, file.name)
                    val pathFuzzy = fuzzyMatch(query, file.relativePath)

                    val bestFuzzy = when {
                        nameFuzzy != null -> {
                            // A name match gets 20 extra and wins unless the path match beats it
                            // by more. Example: name 90 and path 105 give 110 ≥ 105, so the name
                            // match is used with score 110.
                            if (pathFuzzy == null || nameFuzzy.score + 20 >= pathFuzzy.score) {
                                // Translate filename matched indices to relative path indices
                                val offset = file.relativePath.lastIndexOf(file.name).coerceAtLeast(0)
                                val shiftedIndices = nameFuzzy.matchedIndices.map { it + offset }
                                FuzzyMatchResult(nameFuzzy.score + 20, shiftedIndices)
                            } else {
                                pathFuzzy
                            }
                        }
                        // If only the path matches, its result is used as is, with no name bonus.
                        pathFuzzy != null -> pathFuzzy
                        else -> null
                    }

                    if (bestFuzzy != null) {
                        // The open-tab bonus is added after choosing between name and path
                        // matches.
                        val totalScore = bestFuzzy.score + baseScore
                        CommandPaletteEntry.FileEntry(file, bestFuzzy.matchedIndices, totalScore)
                    } else null
                }
            }.sortedByDescending { it.score }
                .take(if (intent == PaletteMode.FILES) 60 else 12)

            aggregated.addAll(matchedFiles)
        }

        // 3. In-File Match Lines (Textual Search)
        if (activeDocumentText != null && (intent == PaletteMode.IN_FILE || (intent == PaletteMode.ALL && query.length >= 2))) {
            // In all mode, line search runs only for queries of at least two characters and
            // returns up to 10 lines. In in-file mode it returns up to 60.
            val maxLines = if (intent == PaletteMode.IN_FILE) 60 else 10
            val lineMatches = searchInFileLines(activeDocumentText, query, maxLines)
            lineMatches.forEach { lineMatch ->
                val priority = if (intent == PaletteMode.IN_FILE) lineMatch.score else (lineMatch.score - 12)
                // In all mode each line hit is lowered by 12, so it ranks below symbols and files
                // with similar match quality.
                aggregated.add(CommandPaletteEntry.LineMatchEntry(lineMatch, priority))
            }
        }

        // 4. Commands and Action Search
        if (intent == PaletteMode.COMMANDS || (intent == PaletteMode.ALL && query.length >= 2)) {
            // Actions that require an open document are filtered out when there is no active
            // document id.
            val hasActiveFile = activeDocumentId != null
            val filteredCommands = builtInActions.filter { cmd ->
                !cmd.requiresActiveDoc || hasActiveFile
            }

            val matchedActions = filteredCommands.mapNotNull { action ->
                if (query.isEmpty()) {
                    // An empty query reaches this branch only in commands mode, since all mode
                    // requires two characters.
                    CommandPaletteEntry.ActionEntry(action, emptyList(), 10)
                } else {
                    val fuzzy = fuzzyMatch(query, action.title)
                    if (fuzzy != null) {
                        // Actions get 30 extra in commands mode but lose 20 in all mode, where
                        // they compete with code results. Each mode keeps at most 12 actions.
                        val score = if (intent == PaletteMode.COMMANDS) fuzzy.score + 30 else fuzzy.score - 20
                        CommandPaletteEntry.ActionEntry(action, fuzzy.matchedIndices, score)
                    } else null
                }
            }.sortedByDescending { it.score }
                .take(12)

            // After this step, every category is merged, sorted by score and cut to 70 entries.
            // The sort is stable, so on ties the earlier category order is kept: go-to-line,
            // symbols, files, lines, then actions.
            aggregated.addAll(matchedActions)
        }

        // Final global sort across all categories (overall best relevance)
        return aggregated.sortedByDescending { it.score }.take(70)
    }
}
