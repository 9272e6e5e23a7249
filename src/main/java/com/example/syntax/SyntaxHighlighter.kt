/*
 * Turns source text into a styled AnnotatedString by running one of three single-pass scanners
 * (markdown, HTML/XML markup, or generic code) over at most the first 120,000 characters, then
 * layering search-match backgrounds over the whole text. Styles come from a per-palette
 * PaletteStyles cache, and finished results are kept in a small LRU keyed by text, language,
 * palette and search state. The search helper produces the IntRange list that highlight expects,
 * and the comment-toggling helper rewrites whole lines of an edited text. Each scanner stops after
 * 3,500 spans and leaves the rest of the text unstyled.
 */
package com.example.syntax

import android.util.LruCache
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import com.example.ui.theme.SyntaxPalette

object SyntaxHighlighter {

    /**
     * Scanners only look at characters before this index. Longer texts are still appended in full
     * but get no syntax spans past it, and their results are not cached.
     */
    private const val MAX_HIGHLIGHTED_CHARS = 120_000
    /**
     * Span budget per scan. Each scanner loop exits once its counter reaches it.
     */
    private const val MAX_SPANS_PER_DOC = 3500

    /**
     * Keyed by palette id and never evicted, so one PaletteStyles lives for each distinct palette
     * id seen. Access is serialized on the map itself.
     */
    private val styleCache = HashMap<String, PaletteStyles>()
    /**
     * Holds the 12 most recently produced results. Every get and put synchronizes on this
     * instance.
     */
    private val highlightCache = object : LruCache<HighlightCacheKey, AnnotatedString>(12) {}

    private fun stylesFor(palette: SyntaxPalette): PaletteStyles = synchronized(styleCache) {
        styleCache.getOrPut(palette.id) { PaletteStyles(palette) }
    }

    fun highlight(
        code: String,
        language: CodeLanguage,
        palette: SyntaxPalette,
        searchMatches: List<IntRange> = emptyList(),
        activeMatchIndex: Int = -1
    ): AnnotatedString {
        if (code.isEmpty()) return AnnotatedString("")

        val searchHash = if (searchMatches.isEmpty()) 0 else searchMatches.hashCode()
        // The key holds the full code string, so the same text with a different language, palette,
        // match list or active index is a separate entry. An empty match list always hashes as 0.
        val cacheKey = HighlightCacheKey(code, language.id, palette.id, searchHash, activeMatchIndex)

        synchronized(highlightCache) {
            // On a hit the stored AnnotatedString is returned directly and none of the scanning
            // below runs.
            highlightCache.get(cacheKey)?.let { return it }
        }

        val styles = stylesFor(palette)

        val builder = AnnotatedString.Builder()
        // The whole text is appended before any style is added, because addStyle takes offsets
        // into this appended text.
        builder.append(code)

        val maxChars = code.length.coerceAtMost(MAX_HIGHLIGHTED_CHARS)
        if (maxChars > 0) {
            // Markdown is checked first. Markup languages other than html and xml fall through to
            // the generic scanner, which has its own tag-bracket step.
            if (language.isMarkdown) {
                highlightMarkdown(code, maxChars, styles, builder)
            } else if (language.isMarkup && (language.id == "html" || language.id == "xml")) {
                highlightMarkup(code, maxChars, styles, builder)
            } else {
                highlightGenericCode(code, maxChars, language, styles, builder)
            }
        }

        // Search backgrounds are added after syntax styles and cover the full text length, not
        // just the capped prefix. The match whose index equals activeMatchIndex gets the active
        // colour, and -1 selects none.
        searchMatches.forEachIndexed { index, range ->
            val start = range.first.coerceIn(0, code.length)
            // IntRange is inclusive, so the exclusive end is last + 1. An empty regex match such
            // as 5..4 gives start 5 and end 5, which the check below skips.
            val end = (range.last + 1).coerceIn(start, code.length)
            if (start < end) {
                val bg = if (index == activeMatchIndex) palette.searchActiveMatchBackground else palette.searchMatchBackground
                builder.addStyle(SpanStyle(background = bg), start, end)
            }
        }

        val result = builder.toAnnotatedString()
        // Only texts within the scan cap are cached, so oversized inputs are highlighted again on
        // every call.
        if (code.length <= MAX_HIGHLIGHTED_CHARS) {
            synchronized(highlightCache) {
                highlightCache.put(cacheKey, result)
            }
        }
        return result
    }

    /**
     * Walks the text once, trying token kinds in a fixed priority order, and jumps i past each
     * recognised token. Comments come before strings so that quotes inside a comment stay comment.
     * Triple quotes come before single strings so that a triple-quote opener is not read as an
     * empty string. Each step ends with continue so that a later rule never restyles the same
     * characters.
     */
    private fun highlightGenericCode(
        code: String, len: Int, lang: CodeLanguage, styles: PaletteStyles,
        builder: AnnotatedString.Builder
    ) {
        var i = 0
        var spans = 0
        val maxPos = len
        // Only these comment syntaxes recognise the slash-star block form.
        val hasBlockComments = lang.commentSyntax == CommentSyntax.C_STYLE ||
                lang.commentSyntax == CommentSyntax.HASH_AND_C ||
                lang.commentSyntax == CommentSyntax.SQL
        val isCCpp = lang.id == "c" || lang.id == "cpp"
        val isPython = lang.id == "python"

        // Both limits end the scan. Text after the stopping point keeps no syntax style.
        while (i < len && spans < MAX_SPANS_PER_DOC) {
            val c = code[i]

            // 1. Block comments /* ... */
            if (hasBlockComments && c == '/' && i + 1 < len && code[i + 1] == '*') {
                // An unclosed block comment runs to the scan limit, and a closed one includes the
                // two closing characters.
                val end = code.indexOf("*/", i + 2).let { if (it == -1) maxPos else (it + 2).coerceAtMost(maxPos) }
                builder.addStyle(styles.comment, i, end)
                spans++
                i = end
                continue
            }

            // 2. Lua block comments --[[ ... ]]
            if (lang.commentSyntax == CommentSyntax.LUA && c == '-' && i + 3 < len && code.startsWith("--[[", i)) {
                // Same end rule as block comments: the closing brackets are included, or the span
                // runs to the scan limit if they are never found.
                val end = code.indexOf("]]", i + 4).let { if (it == -1) maxPos else (it + 2).coerceAtMost(maxPos) }
                builder.addStyle(styles.comment, i, end)
                spans++
                i = end
                continue
            }

            // 3. HTML/XML comments <!-- ... -->
            if (lang.commentSyntax == CommentSyntax.HTML_XML && c == '<' && i + 3 < len && code.startsWith("<!--", i)) {
                // The end includes the three-character closer, clamped to the scan limit.
                val end = code.indexOf("-->", i + 4).let { if (it == -1) maxPos else (it + 3).coerceAtMost(maxPos) }
                builder.addStyle(styles.comment, i, end)
                spans++
                i = end
                continue
            }

            // 4. Line comments
            val isLineComment = when (lang.commentSyntax) {
                CommentSyntax.C_STYLE -> c == '/' && i + 1 < len && code[i + 1] == '/'
                CommentSyntax.HASH -> c == '#'
                CommentSyntax.HASH_AND_C -> (c == '#') || (c == '/' && i + 1 < len && code[i + 1] == '/')
                CommentSyntax.SQL, CommentSyntax.LUA -> c == '-' && i + 1 < len && code[i + 1] == '-'
                else -> false
            }

            if (isLineComment) {
                // The span stops before the newline, so the next loop iteration starts on the
                // newline itself.
                val end = code.indexOf('\n', i).let { if (it == -1 || it > maxPos) maxPos else it }
                builder.addStyle(styles.comment, i, end)
                spans++
                i = end
                continue
            }

            // 5. Triple-quoted strings """...""" (and '''...''' for Python)
            if (lang.supportsTripleQuotes) {
                // The double-quote triple form applies to every language that supports triple
                // quotes, while the single-quote form applies only to python.
                val isDq3 = c == '"' && i + 2 < len && code[i + 1] == '"' && code[i + 2] == '"'
                val isSq3 = isPython && c == '\'' && i + 2 < len && code[i + 1] == '\'' && code[i + 2] == '\''
                if (isDq3 || isSq3) {
                    val quote = if (c == '"') "\"\"\"" else "'''"
                    // The search for the matching closer starts after the three-character opener,
                    // so the opener cannot close itself.
                    val end = code.indexOf(quote, i + 3).let { if (it == -1) maxPos else (it + 3).coerceAtMost(maxPos) }
                    builder.addStyle(styles.string, i, end)
                    spans++
                    i = end
                    continue
                }
            }

            // 6. Strings
            if (c == '"' || (c == '\'' && lang.supportsSingleQuoteStrings) || (c == '`' && lang.supportsBacktickStrings)) {
                // Backtick strings may cross newlines. Other quotes stop at a newline or their
                // closing quote.
                val end = findStringEnd(code, len, i, c, c == '`')
                // In structured configs, a double-quoted string followed by optional spaces or
                // tabs and then a colon is a key. For example, "name": 1 styles "name" as
                // attribute, while a value string gets the string style.
                if (lang.isStructuredConfig && c == '"') {
                    var k = end
                    while (k < len && (code[k] == ' ' || code[k] == '\t')) k++
                    if (k < len && code[k] == ':') {
                        builder.addStyle(styles.attribute, i, end)
                    } else {
                        builder.addStyle(styles.string, i, end)
                    }
                } else {
                    builder.addStyle(styles.string, i, end)
                }
                spans++
                i = end
                continue
            }

            // 7. Annotations @Name
            if (lang.supportsAnnotations && c == '@' && i + 1 < len && isIdentStart(code[i + 1])) {
                // Covers the @ and the identifier after it, for example @Composable.
                var k = i + 1
                while (k < len && isIdentPart(code[k])) k++
                builder.addStyle(styles.annotation, i, k)
                spans++
                i = k
                continue
            }

            // 8. C/C++ preprocessor directive
            if (isCCpp && c == '#') {
                // For C and C++, # plus the identifier that follows, such as #include, is styled
                // as a keyword. The path or argument after it is scanned by the later rules.
                var k = i + 1
                while (k < len && isIdentPart(code[k])) k++
                builder.addStyle(styles.keyword, i, k)
                spans++
                i = k
                continue
            }

            // 9. Numbers
            val isDigit = c in '0'..'9'
            // A digit directly after an identifier character is not treated as the start of a
            // number.
            val prevCharIsIdent = i > 0 && isIdentPart(code[i - 1])
            if (isDigit && !prevCharIsIdent) {
                val end = findNumberEnd(code, len, i)
                builder.addStyle(styles.number, i, end)
                spans++
                i = end
                continue
            }

            // 10. HTML/XML Tag brackets
            if (lang.isMarkup && c == '<') {
                // A tag starts when a letter, a slash or a closing bracket follows the opening
                // bracket. For example, "</div" gets the tag style, and its '>' is left for the
                // operator rule.
                var k = i + 1
                if (k < len) {
                    val peek = code[k]
                    if (peek.isLetter() || peek == '/' || peek == '>') {
                        if (peek == '/') k++
                        val tagStart = k
                        // For "<>" no name characters follow, so k equals tagStart. Nothing is
                        // styled here, and the bracket falls through to the later rules.
                        while (k < len && (code[k].isLetterOrDigit() || code[k] == '.' || code[k] == '-')) k++
                        if (k > tagStart) {
                            builder.addStyle(styles.tag, i, k)
                            spans++
                            i = k
                            continue
                        }
                    }
                }
            }

            // 11. Keywords and Identifiers
            if (isIdentStart(c)) {
                var k = i + 1
                while (k < len && isIdentPart(code[k])) k++
                val word = code.substring(i, k)

                // Check if identifier is followed by ':' or '=' for structured configs
                var j = k
                // Only spaces are skipped here, not tabs, before testing for a key separator or a
                // call parenthesis.
                while (j < len && code[j] == ' ') j++
                val isAttributeKey = lang.isStructuredConfig && j < len && (code[j] == ':' || code[j] == '=')

                // The first matching case wins, in this order: config key, keyword, constant,
                // listed type, call, then a capitalised word. Identifiers that match nothing stay
                // unstyled but are still skipped as a whole.
                when {
                    isAttributeKey -> {
                        builder.addStyle(styles.attribute, i, k)
                        spans++
                    }
                    lang.keywords.contains(word) -> {
                        builder.addStyle(styles.keyword, i, k)
                        spans++
                    }
                    lang.constants.contains(word) -> {
                        builder.addStyle(styles.constant, i, k)
                        spans++
                    }
                    lang.types.contains(word) -> {
                        builder.addStyle(styles.type, i, k)
                        spans++
                    }
                    // The identifier is styled as a function when its next non-space character is
                    // an opening parenthesis, as in foo (x).
                    j < len && code[j] == '(' -> {
                        builder.addStyle(styles.function, i, k)
                        spans++
                    }
                    // A capital first letter with a lowercase letter later marks a type, so String
                    // qualifies while MAX_SIZE does not.
                    word[0] in 'A'..'Z' && hasLowercase(word) -> {
                        builder.addStyle(styles.type, i, k)
                        spans++
                    }
                }
                i = k
                continue
            }

            // 12. Operators
            if (spans < (MAX_SPANS_PER_DOC - 300) && isOperatorChar(c)) {
                // Operators stop being styled at 3,200 spans, which keeps the last 300 of the
                // budget for other tokens. Each operator character is its own one-character span.
                builder.addStyle(styles.operator, i, i + 1)
                spans++
            }
            i++
        }
    }

    /**
     * A tag-aware scanner for HTML and XML. Text outside tags is skipped unstyled. Each tag is
     * bounded by the first '>' after its '<'. For example, <a href='x'> styles the brackets and
     * '=' as operators, a as the tag name, href as attribute and 'x' as string.
     */
    private fun highlightMarkup(
        code: String, len: Int, styles: PaletteStyles,
        builder: AnnotatedString.Builder
    ) {
        var i = 0
        var spans = 0
        while (i < len && spans < MAX_SPANS_PER_DOC) {
            val c = code[i]
            if (c == '<') {
                // Check comment
                if (code.startsWith("<!--", i)) {
                    // Comments may span lines. An unclosed comment runs to the scan limit.
                    val end = code.indexOf("-->", i + 4).let { if (it == -1) len else (it + 3).coerceAtMost(len) }
                    builder.addStyle(styles.comment, i, end)
                    spans++
                    i = end
                    continue
                }
                // Doctype, CDATA or processing instruction
                if (code.startsWith("<!", i) || code.startsWith("<?", i)) {
                    // Any other form starting with "<!" or "<?" is styled up to and including the
                    // next '>'.
                    val end = code.indexOf('>', i + 2).let { if (it == -1) len else (it + 1).coerceAtMost(len) }
                    builder.addStyle(styles.annotation, i, end)
                    spans++
                    i = end
                    continue
                }

                val tagStart = i + 1
                // Without any later '>', the tag runs to the scan limit.
                val maxTagEnd = code.indexOf('>', tagStart).let { if (it == -1) len else it.coerceAtMost(len) }

                // Mark '<'
                builder.addStyle(styles.operator, i, tagStart.coerceAtMost(len))
                spans++
                var k = tagStart

                // Handle '/'
                if (k < maxTagEnd && code[k] == '/') {
                    builder.addStyle(styles.operator, k, k + 1)
                    spans++
                    k++
                }

                val nameStart = k
                // The name runs until whitespace, a slash or the tag end, so namespaced names like
                // svg:rect stay whole.
                while (k < maxTagEnd && !code[k].isWhitespace() && code[k] != '/') k++
                if (k > nameStart) {
                    builder.addStyle(styles.tagMedium, nameStart, k)
                    spans++
                }

                // Parse tag attributes
                while (k < maxTagEnd && spans < MAX_SPANS_PER_DOC) {
                    val peek = code[k]
                    if (peek == '"' || peek == '\'') {
                        // The quoted value cannot extend past the tag's bounding '>'.
                        val attrEnd = findStringEnd(code, len, k, peek, true).coerceAtMost(maxTagEnd)
                        builder.addStyle(styles.string, k, attrEnd)
                        spans++
                        k = attrEnd
                    } else if (peek.isLetter() || peek == '-' || peek == ':') {
                        val attrStart = k
                        // Attribute names may contain letters, digits, dash, underscore and colon.
                        // Every branch advances k, so the loop always makes progress.
                        while (k < maxTagEnd && (code[k].isLetterOrDigit() || code[k] == '-' || code[k] == '_' || code[k] == ':')) k++
                        builder.addStyle(styles.attribute, attrStart, k)
                        spans++
                    } else {
                        if (peek == '/' || peek == '=') {
                            builder.addStyle(styles.operator, k, k + 1)
                            spans++
                        }
                        k++
                    }
                }

                // Mark '>'
                if (maxTagEnd < len && code[maxTagEnd] == '>') {
                    // The closing bracket is styled only when one was actually found. Otherwise
                    // scanning resumes at the limit, which ends the loop.
                    builder.addStyle(styles.operator, maxTagEnd, maxTagEnd + 1)
                    spans++
                    i = maxTagEnd + 1
                } else {
                    i = maxTagEnd
                }
            } else {
                // Skip raw text up to the next '<'
                val next = code.indexOf('<', i + 1).let { if (it == -1 || it > len) len else it }
                // Raw text between tags gets no style, and scanning resumes at the next '<'.
                i = next
            }
        }
    }

    /**
     * Processes one line per iteration. A fenced-code state carries over between lines: fence
     * lines and lines inside fences are styled whole. Outside fences, a line-level heading or
     * list/quote marker is styled first, then three inline passes (backticks, bold, links) run
     * over the same line, so their spans may overlap.
     */
    private fun highlightMarkdown(
        code: String, len: Int, styles: PaletteStyles,
        builder: AnnotatedString.Builder
    ) {
        var i = 0
        var spans = 0
        var inCodeBlock = false
        while (i < len && spans < MAX_SPANS_PER_DOC) {
            // Without a newline the line ends at the limit, so the final line is cut at the scan
            // cap.
            val nl = code.indexOf('\n', i).let { if (it == -1 || it > len) len else it }
            val lineRaw = code.substring(i, nl)
            val lineTrimmed = lineRaw.trimStart()

            // Highlight fences ```
            if (lineTrimmed.startsWith("```")) {
                // The toggle happens before the inline passes below, so inline styling runs on a
                // closing fence line but not on an opening one.
                inCodeBlock = !inCodeBlock
                builder.addStyle(styles.commentNormal, i, nl)
                spans++
            } else if (inCodeBlock) {
                builder.addStyle(styles.string, i, nl)
                spans++
            } else {
                // Highlight Headings
                if (lineTrimmed.startsWith("#")) {
                    // Any line whose first non-space character is # counts as a heading, with no
                    // check for a following space.
                    builder.addStyle(styles.heading, i, nl)
                    spans++
                } else if (lineTrimmed.startsWith("- ") || lineTrimmed.startsWith("* ") || lineTrimmed.startsWith("> ")) {
                    // Only leading whitespace was trimmed, so the first occurrence of the marker
                    // character in the raw line is the marker itself. For "  - item" at offset 10,
                    // that is 2 + 10 = 12.
                    val markerIdx = lineRaw.indexOf(lineTrimmed[0], 0) + i
                    builder.addStyle(styles.tagBold, markerIdx, (markerIdx + 1).coerceAtMost(nl))
                    spans++
                }
            }

            if (!inCodeBlock) {
                // Inline backticks `
                var start = 0
                // Backticks pair in order of appearance. An unmatched final backtick is left
                // unstyled.
                while (start < lineRaw.length && spans < MAX_SPANS_PER_DOC) {
                    val q1 = lineRaw.indexOf('`', start)
                    if (q1 == -1) break
                    val q2 = lineRaw.indexOf('`', q1 + 1)
                    if (q2 == -1) break
                    builder.addStyle(styles.string, i + q1, i + q2 + 1)
                    spans++
                    start = q2 + 1
                }

                // Inline bold **...**
                start = 0
                while (start < lineRaw.length && spans < MAX_SPANS_PER_DOC) {
                    val q1 = lineRaw.indexOf("**", start)
                    if (q1 == -1) break
                    val q2 = lineRaw.indexOf("**", q1 + 2)
                    if (q2 == -1) break
                    // The span covers both asterisk pairs. In "a **b** c", q1 is 2 and q2 is 5,
                    // giving 2 to 7.
                    builder.addStyle(styles.constantBold, i + q1, i + q2 + 2)
                    spans++
                    start = q2 + 2
                }

                // Inline links [text](url)
                start = 0
                while (start < lineRaw.length && spans < MAX_SPANS_PER_DOC) {
                    val b1 = lineRaw.indexOf('[', start)
                    if (b1 == -1) break
                    val b2 = lineRaw.indexOf("](", b1 + 1)
                    if (b2 == -1) break
                    val b3 = lineRaw.indexOf(')', b2 + 2)
                    if (b3 == -1) break
                    // The whole link from [ to ) gets the type style. In "[t](u)", b1 is 0 and b3
                    // is 5, so the span is 0 to 6.
                    builder.addStyle(styles.type, i + b1, i + b3 + 1)
                    spans++
                    start = b3 + 1
                }
            }

            // Skips the newline so the next iteration starts at the following line.
            i = if (nl == len) len else nl + 1
        }
    }

    /**
     * Returns the exclusive end of a quoted run that starts at start. A closed string includes its
     * closing quote. A single-line string cut by a newline stops before it. An unclosed string
     * runs to len. For "a\"b", the escaped quote is skipped and the result is 6.
     */
    private fun findStringEnd(code: String, len: Int, start: Int, quote: Char, allowMultiline: Boolean): Int {
        var i = start + 1
        while (i < len) {
            val c = code[i]
            // A backslash skips the next character, even a quote or a newline. If that jumps past
            // len, the loop exits and len is returned.
            if (c == '\\') {
                i += 2
                continue
            }
            if (!allowMultiline && c == '\n') return i
            if (c == quote) {
                return i + 1
            }
            i++
        }
        return len
    }

    /**
     * Returns the exclusive end of a numeric literal. After a 0x or 0b prefix, it consumes digits,
     * a to f in either case, and underscores. Otherwise it consumes digits, dot, underscore and
     * the suffix letters f F L u, plus an exponent with an optional sign. For example, 1.5e-3f
     * ends at 7, and 0x1F ends at 4.
     */
    private fun findNumberEnd(code: String, len: Int, start: Int): Int {
        var i = start
        if (code[i] == '0' && i + 1 < len) {
            val peek = code[i + 1]
            if (peek == 'x' || peek == 'X' || peek == 'b' || peek == 'B') {
                i += 2
                while (i < len) {
                    val c = code[i]
                    if (c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F' || c == '_') i++
                    else break
                }
                return i
            }
        }
        while (i < len) {
            val c = code[i]
            if (c in '0'..'9' || c == '.' || c == '_' || c == 'f' || c == 'F' || c == 'L' || c == 'u') {
                i++
            } else if (c == 'e' || c == 'E') {
                // A sign directly after e or E belongs to the exponent, so both characters are
                // consumed together.
                if (i + 1 < len && (code[i + 1] == '+' || code[i + 1] == '-')) {
                    i += 2
                } else {
                    i++
                }
            } else {
                break
            }
        }
        return i
    }

    /**
     * Dollar signs and underscores count as identifier characters, so $name and _tmp are read as
     * single words.
     */
    private fun isIdentStart(c: Char): Boolean = c.isLetter() || c == '_' || c == '$'
    private fun isIdentPart(c: Char): Boolean = c.isLetterOrDigit() || c == '_' || c == '$'

    // True if any character after the first is lowercase
    private fun hasLowercase(word: String): Boolean {
        for (idx in 1 until word.length) {
            if (word[idx].isLowerCase()) return true
        }
        return false
    }

    /**
     * Only single characters are recognised. Multi-character operators become one span per
     * character.
     */
    private fun isOperatorChar(c: Char): Boolean = when (c) {
        '+', '-', '*', '/', '%', '=', '!', '<', '>', '&', '|', '^', '~', '?', ':' -> true
        else -> false
    }

    // --- Search Match Engine ---
    fun findSearchMatches(
        text: String,
        query: String,
        caseSensitive: Boolean,
        useRegex: Boolean
    ): List<IntRange> {
        // Matches are capped at 1,000. An invalid regex makes the Regex constructor throw, and the
        // catch below turns that into an empty list.
        if (query.isEmpty() || text.isEmpty()) return emptyList()
        return try {
            if (useRegex) {
                val flags = if (caseSensitive) emptySet() else setOf(RegexOption.IGNORE_CASE)
                val regex = Regex(query, flags)
                regex.findAll(text).map { it.range }.take(1000).toList()
            } else {
                val matches = ArrayList<IntRange>()
                // The literal search advances by the query length, so matches never overlap. In
                // "aaaa", the query "aa" gives 0..1 and 2..3.
                var pos = text.indexOf(query, startIndex = 0, ignoreCase = !caseSensitive)
                while (pos >= 0 && matches.size < 1000) {
                    matches.add(pos..(pos + query.length - 1))
                    pos = text.indexOf(query, startIndex = pos + query.length.coerceAtLeast(1), ignoreCase = !caseSensitive)
                }
                matches
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // --- Code Commenting Tools ---
    fun toggleLineComment(
        text: String,
        selectionStart: Int,
        selectionEnd: Int,
        language: CodeLanguage
    ): Pair<String, IntRange> {
        // When there is no line prefix, or the comment syntax is HTML_XML, the text and selection
        // are returned unchanged.
        val prefix = language.lineCommentPrefix
        if (prefix.isEmpty() || language.commentSyntax == CommentSyntax.HTML_XML) {
            return text to (selectionStart..selectionEnd)
        }

        val safeStart = selectionStart.coerceIn(0, text.length)
        val safeEnd = selectionEnd.coerceIn(safeStart, text.length)

        // Widens the selection to whole lines. If the selection starts just after a newline, the
        // lookup finds that newline and the block starts at safeStart. For "ab\ncd" with start 3,
        // the block starts at 3.
        val startOfLineIndex = text.lastIndexOf('\n', (safeStart - 1).coerceAtLeast(0)).let {
            if (it == -1 || safeStart == 0) 0 else it + 1
        }
        val endOfLineIndex = text.indexOf('\n', safeEnd).let {
            if (it == -1) text.length else it
        }

        val blockText = text.substring(startOfLineIndex, endOfLineIndex)
        val lines = blockText.split('\n')

        // The block counts as commented when every non-blank line starts with the prefix after its
        // indentation. Blank lines never decide the outcome.
        val allCommented = lines.all { it.isBlank() || it.trimStart().startsWith(prefix) }

        val newLines = if (!allCommented) {
            // The prefix and a space are put at column 0, before any indentation. For example, "
            // bar" becomes "//   bar" when the prefix is //. Blank lines are kept as they are.
            lines.map { if (it.isBlank()) it else "$prefix $it" }
        } else {
            lines.map {
                var cleaned = it
                // In this branch, every non-blank line begins with the prefix after leading
                // whitespace. So this first occurrence is the leading one, and one following space
                // is removed with it: "  // bar" becomes "  bar".
                val pIdx = cleaned.indexOf(prefix, startIndex = 0)
                if (pIdx >= 0) {
                    val afterIdx = pIdx + prefix.length
                    val removeSpace = afterIdx < cleaned.length && cleaned[afterIdx] == ' '
                    val removeLen = prefix.length + (if (removeSpace) 1 else 0)
                    cleaned = cleaned.removeRange(pIdx, pIdx + removeLen)
                }
                cleaned
            }
        }

        val newBlock = newLines.joinToString("\n")
        val newText = text.substring(0, startOfLineIndex) + newBlock + text.substring(endOfLineIndex)
        // The returned selection is collapsed to the end of the rewritten block.
        val newSelection = (startOfLineIndex + newBlock.length).coerceIn(0, newText.length)
        return newText to (newSelection..newSelection)
    }
}
