/*
 * Every language the editor knows, with lookups by id and by file name.
 */
package com.example.syntax

import androidx.compose.ui.graphics.Color

/**
 * Keeps every language the editor offers in one list and answers each lookup by a linear scan over
 * it. Each lookup takes the first match in list order, so an extension or exact file name claimed
 * by two entries would resolve to the earlier one; the entries here list each extension and each
 * file name once. An object's property initializers run top to bottom, which is why plaintext and
 * the shared word sets sit above allLanguages. imageExtensions is used only inside functions, so
 * it can sit below.
 */
object LanguageRegistry {
    /**
     * The fallback for findById and detectForFilename, and also the last entry in allLanguages, so
     * a lookup that ends on plain text returns this same instance whether it matched or fell
     * through. It lists txt, text and log, so "server.log" resolves here by its extension rather
     * than by fallback. It is filed under DATA_CONFIG alongside JSON, YAML and the other config
     * formats.
     */
    val plaintext = CodeLanguage(
        id = "plaintext",
        displayName = "Plain Text",
        shortBadge = "TXT",
        accentColor = Color(0xFF9E9E9E),
        category = LanguageCategory.DATA_CONFIG,
        extensions = listOf("txt", "text", "log"),
        lineCommentPrefix = "",
        commentSyntax = CommentSyntax.NONE,
        supportsSingleQuoteStrings = false,
    )

    // Space-separated word lists keep the keyword, type and constant sets below readable.
    private fun words(list: String): Set<String> = list.split(' ').toSet()

    /**
     * Shared by C, C++ and Objective-C. The latter two add their own words with Set plus, so an
     * edit here changes all three. Every list passed to words must use single spaces: words splits
     * on each space, so two in a row would add an extra empty entry. The result is a Set, so
     * membership tests and unions ignore order and duplicates.
     */
    private val cKeywords = words("auto break case const continue default do else enum extern for goto if inline register restrict return sizeof static struct switch typedef union volatile while")
    /**
     * The C type names, reused by C++ and Objective-C. Those two extend the set through Set plus
     * with their own types, such as wchar_t or NSString.
     */
    private val cTypes = words("char double float int long short signed unsigned void size_t int8_t int16_t int32_t int64_t uint8_t uint16_t uint32_t uint64_t bool FILE")
    /**
     * Used as is by JavaScript and JSX, and as the base of tsKeywords, so TypeScript and TSX pick
     * up any change here too. Contextual words such as of, from and async sit in the same set as
     * reserved ones; the set draws no line between them.
     */
    private val jsKeywords = words("async await break case catch class const continue debugger default delete do else export extends finally for from function if import in instanceof let new of return static super switch this throw try typeof var void while with yield")
    /**
     * The literal values shared by JavaScript, TypeScript, JSX and TSX. NaN and Infinity are
     * global names rather than keywords, but they are grouped here with true, false, null and
     * undefined.
     */
    private val jsConstants = words("true false null undefined NaN Infinity")
    /**
     * The union of jsKeywords and the TypeScript-only words. Set plus keeps a word present in both
     * only once, so repeating a JavaScript keyword in the added list would change nothing.
     * Example: "await" comes from jsKeywords and "satisfies" from the added list, and each appears
     * once in the set used by TypeScript and TSX.
     */
    private val tsKeywords = jsKeywords + words("abstract as declare enum implements interface keyof namespace private protected public readonly type satisfies")
    /**
     * Primitive and common generic type names for TypeScript and TSX. "void" is in both this set
     * and jsKeywords, and therefore in tsKeywords, so one word can belong to more than one set.
     */
    private val tsTypes = words("any boolean never number object string symbol unknown void bigint Array Promise Record Partial Readonly Map Set")

    /**
     * Forty entries in lookup order, grouped by the comment markers, though the category argument
     * is what each entry actually stores. Every id is distinct, which findById needs to give one
     * answer. Arguments an entry leaves out take CodeLanguage's defaults. JSX and TSX combine
     * script keywords with isMarkup, and JSON, YAML, TOML and INI set isStructuredConfig. In these
     * Kotlin literals, \n and \" are escapes, so starter templates hold real line breaks and
     * quotes. PowerShell's constants are written \$true so the set holds the text $true instead of
     * a string template.
     */
    val allLanguages: List<CodeLanguage> = listOf(
        // ── Popular ──
        CodeLanguage(
            id = "kotlin", displayName = "Kotlin", shortBadge = "KT", accentColor = Color(0xFF7F52FF),
            category = LanguageCategory.POPULAR, extensions = listOf("kt", "kts"),
            keywords = words("as break class continue do else for fun if in interface is object package return super this throw try typealias typeof val var when while by catch constructor delegate dynamic field file finally get import init param property receiver set setparam where abstract actual annotation companion const crossinline data enum expect external final infix inline inner internal lateinit noinline open operator out override private protected public reified sealed suspend tailrec vararg value"),
            types = words("Any Unit Nothing String Int Long Short Byte Double Float Boolean Char Array List MutableList Map MutableMap Set MutableSet Pair Triple"),
            constants = words("true false null"),
            supportsTripleQuotes = true, supportsAnnotations = true,
            starterTemplate = "fun main() {\n    println(\"Hello, world!\")\n}\n",
        ),
        CodeLanguage(
            id = "java", displayName = "Java", shortBadge = "JAVA", accentColor = Color(0xFFE76F00),
            category = LanguageCategory.POPULAR, extensions = listOf("java"),
            keywords = words("abstract assert break case catch class const continue default do else enum extends final finally for goto if implements import instanceof interface native new package private protected public record return sealed static strictfp super switch synchronized this throw throws transient try var void volatile while yield permits non-sealed"),
            types = words("boolean byte char double float int long short String Object Integer Long Double Boolean List Map Set"),
            constants = words("true false null"),
            supportsTripleQuotes = true, supportsAnnotations = true,
            starterTemplate = "public class Main {\n    public static void main(String[] args) {\n        System.out.println(\"Hello, world!\");\n    }\n}\n",
        ),
        CodeLanguage(
            id = "python", displayName = "Python", shortBadge = "PY", accentColor = Color(0xFF3776AB),
            category = LanguageCategory.POPULAR, extensions = listOf("py", "pyw", "pyi"),
            lineCommentPrefix = "#", commentSyntax = CommentSyntax.HASH,
            keywords = words("and as assert async await break class continue def del elif else except finally for from global if import in is lambda nonlocal not or pass raise return try while with yield match case"),
            types = words("int float complex str bytes bool list tuple dict set frozenset object type"),
            constants = words("True False None"),
            supportsTripleQuotes = true, supportsAnnotations = true,
            starterTemplate = "def main():\n    print(\"Hello, world!\")\n\n\nif __name__ == \"__main__\":\n    main()\n",
        ),
        CodeLanguage(
            id = "javascript", displayName = "JavaScript", shortBadge = "JS", accentColor = Color(0xFFD4B106),
            category = LanguageCategory.POPULAR, extensions = listOf("js", "mjs", "cjs"),
            keywords = jsKeywords, constants = jsConstants,
            supportsBacktickStrings = true,
            starterTemplate = "function main() {\n  console.log(\"Hello, world!\");\n}\n\nmain();\n",
        ),
        CodeLanguage(
            id = "typescript", displayName = "TypeScript", shortBadge = "TS", accentColor = Color(0xFF3178C6),
            category = LanguageCategory.POPULAR, extensions = listOf("ts", "mts", "cts"),
            keywords = tsKeywords, types = tsTypes, constants = jsConstants,
            supportsBacktickStrings = true, supportsAnnotations = true,
            starterTemplate = "function main(): void {\n  console.log(\"Hello, world!\");\n}\n\nmain();\n",
        ),
        // ── Systems ──
        CodeLanguage(
            id = "c", displayName = "C", shortBadge = "C", accentColor = Color(0xFF5C6BC0),
            category = LanguageCategory.SYSTEMS, extensions = listOf("c", "h"),
            keywords = cKeywords, types = cTypes, constants = words("NULL true false EOF"),
            starterTemplate = "#include <stdio.h>\n\nint main(void) {\n    printf(\"Hello, world!\\n\");\n    return 0;\n}\n",
        ),
        CodeLanguage(
            id = "cpp", displayName = "C++", shortBadge = "C++", accentColor = Color(0xFF00599C),
            category = LanguageCategory.SYSTEMS, extensions = listOf("cpp", "cc", "cxx", "hpp", "hh", "hxx"),
            keywords = cKeywords + words("alignas alignof catch class concept consteval constexpr constinit co_await co_return co_yield decltype delete explicit export friend mutable namespace new noexcept operator private protected public requires static_assert static_cast dynamic_cast reinterpret_cast const_cast template this throw try typeid typename using virtual"),
            types = cTypes + words("wchar_t char8_t char16_t char32_t std string vector map unordered_map set unique_ptr shared_ptr"),
            constants = words("nullptr NULL true false"),
            starterTemplate = "#include <iostream>\n\nint main() {\n    std::cout << \"Hello, world!\" << '\\n';\n    return 0;\n}\n",
        ),
        CodeLanguage(
            id = "csharp", displayName = "C#", shortBadge = "C#", accentColor = Color(0xFF68217A),
            category = LanguageCategory.SYSTEMS, extensions = listOf("cs", "csx"),
            keywords = words("abstract as base break case catch checked class const continue default delegate do else enum event explicit extern finally fixed for foreach goto if implicit in interface internal is lock namespace new operator out override params private protected public readonly record ref return sealed sizeof stackalloc static struct switch this throw try typeof unchecked unsafe using var virtual void volatile while async await get set init yield"),
            types = words("bool byte char decimal double float int long object sbyte short string uint ulong ushort dynamic String List Dictionary Task"),
            constants = words("true false null"),
            starterTemplate = "using System;\n\nclass Program\n{\n    static void Main()\n    {\n        Console.WriteLine(\"Hello, world!\");\n    }\n}\n",
        ),
        CodeLanguage(
            id = "rust", displayName = "Rust", shortBadge = "RS", accentColor = Color(0xFFCE422B),
            category = LanguageCategory.SYSTEMS, extensions = listOf("rs"),
            keywords = words("as async await break const continue crate dyn else enum extern fn for if impl in let loop match mod move mut pub ref return self Self static struct super trait type unsafe use where while"),
            types = words("i8 i16 i32 i64 i128 isize u8 u16 u32 u64 u128 usize f32 f64 bool char str String Vec Option Result Box HashMap"),
            constants = words("true false None Some Ok Err"),
            supportsSingleQuoteStrings = false,
            starterTemplate = "fn main() {\n    println!(\"Hello, world!\");\n}\n",
        ),
        CodeLanguage(
            id = "go", displayName = "Go", shortBadge = "GO", accentColor = Color(0xFF00ADD8),
            category = LanguageCategory.SYSTEMS, extensions = listOf("go"),
            keywords = words("break case chan const continue default defer else fallthrough for func go goto if import interface map package range return select struct switch type var"),
            types = words("bool byte complex64 complex128 error float32 float64 int int8 int16 int32 int64 rune string uint uint8 uint16 uint32 uint64 uintptr any"),
            constants = words("true false nil iota"),
            supportsBacktickStrings = true,
            starterTemplate = "package main\n\nimport \"fmt\"\n\nfunc main() {\n\tfmt.Println(\"Hello, world!\")\n}\n",
        ),
        CodeLanguage(
            id = "zig", displayName = "Zig", shortBadge = "ZIG", accentColor = Color(0xFFF7A41D),
            category = LanguageCategory.SYSTEMS, extensions = listOf("zig"),
            keywords = words("align allowzero and anyframe anytype asm async await break catch comptime const continue defer else enum errdefer error export extern fn for if inline noalias nosuspend or orelse packed pub resume return struct suspend switch test threadlocal try union unreachable usingnamespace var volatile while"),
            types = words("i8 i16 i32 i64 u8 u16 u32 u64 isize usize f32 f64 bool void noreturn type anyerror"),
            constants = words("true false null undefined"),
        ),
        // ── Web ──
        CodeLanguage(
            id = "html", displayName = "HTML", shortBadge = "HTML", accentColor = Color(0xFFE34F26),
            category = LanguageCategory.WEB, extensions = listOf("html", "htm", "xhtml"),
            lineCommentPrefix = "<!--", commentSyntax = CommentSyntax.HTML_XML, isMarkup = true,
            starterTemplate = "<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n  <meta charset=\"utf-8\">\n  <title>Hello</title>\n</head>\n<body>\n  <h1>Hello, world!</h1>\n</body>\n</html>\n",
        ),
        CodeLanguage(
            id = "css", displayName = "CSS", shortBadge = "CSS", accentColor = Color(0xFF1572B6),
            category = LanguageCategory.WEB, extensions = listOf("css"),
            lineCommentPrefix = "",
            keywords = words("important media import supports keyframes font-face charset layer container"),
            constants = words("inherit initial unset revert none auto transparent"),
            starterTemplate = "body {\n  margin: 0;\n  font-family: sans-serif;\n}\n",
        ),
        CodeLanguage(
            id = "scss", displayName = "SCSS", shortBadge = "SCSS", accentColor = Color(0xFFCC6699),
            category = LanguageCategory.WEB, extensions = listOf("scss"),
            keywords = words("import use forward mixin include extend function return if else each for while media"),
            constants = words("inherit initial unset none auto transparent true false null"),
        ),
        CodeLanguage(
            id = "jsx", displayName = "JSX", shortBadge = "JSX", accentColor = Color(0xFF61DAFB),
            category = LanguageCategory.WEB, extensions = listOf("jsx"),
            keywords = jsKeywords, constants = jsConstants,
            supportsBacktickStrings = true, isMarkup = true,
        ),
        CodeLanguage(
            id = "tsx", displayName = "TSX", shortBadge = "TSX", accentColor = Color(0xFF2F74C0),
            category = LanguageCategory.WEB, extensions = listOf("tsx"),
            keywords = tsKeywords, types = tsTypes, constants = jsConstants,
            supportsBacktickStrings = true, supportsAnnotations = true, isMarkup = true,
        ),
        CodeLanguage(
            id = "php", displayName = "PHP", shortBadge = "PHP", accentColor = Color(0xFF777BB4),
            category = LanguageCategory.WEB, extensions = listOf("php", "phtml"),
            commentSyntax = CommentSyntax.HASH_AND_C,
            keywords = words("abstract and array as break callable case catch class clone const continue declare default do echo else elseif empty enddeclare endfor endforeach endif endswitch endwhile enum extends final finally fn for foreach function global goto if implements include include_once instanceof insteadof interface isset list match namespace new or print private protected public readonly require require_once return static switch throw trait try unset use var while xor yield"),
            types = words("int float bool string array object mixed void never iterable self parent"),
            constants = words("true false null TRUE FALSE NULL"),
            starterTemplate = "<?php\n\necho \"Hello, world!\\n\";\n",
        ),
        CodeLanguage(
            id = "graphql", displayName = "GraphQL", shortBadge = "GQL", accentColor = Color(0xFFE10098),
            category = LanguageCategory.WEB, extensions = listOf("graphql", "gql"),
            lineCommentPrefix = "#", commentSyntax = CommentSyntax.HASH,
            keywords = words("query mutation subscription fragment on type input enum interface union scalar schema extend implements directive repeatable"),
            types = words("Int Float String Boolean ID"),
            constants = words("true false null"),
            supportsSingleQuoteStrings = false, supportsTripleQuotes = true,
        ),
        // ── Mobile & JVM ──
        CodeLanguage(
            id = "swift", displayName = "Swift", shortBadge = "SWIFT", accentColor = Color(0xFFF05138),
            category = LanguageCategory.MOBILE, extensions = listOf("swift"),
            keywords = words("associatedtype class deinit enum extension fileprivate func import init inout internal let open operator private precedencegroup protocol public rethrows static struct subscript typealias var break case catch continue default defer do else fallthrough for guard if in repeat return throw switch where while as async await is some any self Self super throws try"),
            types = words("Int Double Float Bool String Character Array Dictionary Set Optional Void"),
            constants = words("true false nil"),
            supportsSingleQuoteStrings = false, supportsTripleQuotes = true, supportsAnnotations = true,
            starterTemplate = "import Foundation\n\nprint(\"Hello, world!\")\n",
        ),
        CodeLanguage(
            id = "dart", displayName = "Dart", shortBadge = "DART", accentColor = Color(0xFF0175C2),
            category = LanguageCategory.MOBILE, extensions = listOf("dart"),
            keywords = words("abstract as assert async await base break case catch class const continue covariant default deferred do dynamic else enum export extends extension external factory final finally for get hide if implements import in interface is late library mixin new on operator part required rethrow return sealed set show static super switch sync this throw try typedef var void when while with yield"),
            types = words("int double num String bool List Map Set Future Stream Object Never"),
            constants = words("true false null"),
            supportsTripleQuotes = true, supportsAnnotations = true,
            starterTemplate = "void main() {\n  print('Hello, world!');\n}\n",
        ),
        CodeLanguage(
            id = "objectivec", displayName = "Objective-C", shortBadge = "OBJC", accentColor = Color(0xFF438EFF),
            category = LanguageCategory.MOBILE, extensions = listOf("m", "mm"),
            keywords = cKeywords + words("self super id Class SEL IMP instancetype nonatomic atomic strong weak copy assign readonly readwrite nullable nonnull"),
            types = cTypes + words("BOOL NSInteger NSUInteger CGFloat NSString NSArray NSDictionary NSObject"),
            constants = words("YES NO nil Nil NULL"),
            supportsAnnotations = true,
        ),
        CodeLanguage(
            id = "scala", displayName = "Scala", shortBadge = "SCALA", accentColor = Color(0xFFDC322F),
            category = LanguageCategory.MOBILE, extensions = listOf("scala", "sc"),
            keywords = words("abstract case catch class def do else enum export extends final finally for given if implicit import lazy match new object override package private protected return sealed super then this throw trait try type using val var while with yield"),
            types = words("Int Long Double Float Boolean Char String Unit Any AnyRef Nothing Option List Map Seq"),
            constants = words("true false null None Nil"),
            supportsTripleQuotes = true, supportsAnnotations = true,
        ),
        CodeLanguage(
            id = "groovy", displayName = "Groovy", shortBadge = "GVY", accentColor = Color(0xFF4298B8),
            category = LanguageCategory.MOBILE, extensions = listOf("groovy", "gradle", "gvy"),
            exactFileNames = listOf("Jenkinsfile"),
            keywords = words("abstract as assert break case catch class const continue def default do else enum extends final finally for goto if implements import in instanceof interface native new package private protected public return static super switch synchronized this throw throws trait transient try var void volatile while"),
            types = words("boolean byte char double float int long short String Object List Map"),
            constants = words("true false null"),
            supportsTripleQuotes = true, supportsAnnotations = true,
        ),
        // ── Scripting ──
        CodeLanguage(
            id = "shell", displayName = "Shell", shortBadge = "SH", accentColor = Color(0xFF4EAA25),
            category = LanguageCategory.SCRIPTING, extensions = listOf("sh", "bash", "zsh", "ksh"),
            exactFileNames = listOf(".bashrc", ".bash_profile", ".zshrc", ".profile"),
            lineCommentPrefix = "#", commentSyntax = CommentSyntax.HASH,
            keywords = words("if then else elif fi case esac for select while until do done in function time return break continue exit export local readonly declare shift source alias unset trap"),
            constants = words("true false"),
            supportsBacktickStrings = true,
            starterTemplate = "#!/usr/bin/env bash\nset -euo pipefail\n\necho \"Hello, world!\"\n",
        ),
        CodeLanguage(
            id = "powershell", displayName = "PowerShell", shortBadge = "PS", accentColor = Color(0xFF5391FE),
            category = LanguageCategory.SCRIPTING, extensions = listOf("ps1", "psm1", "psd1"),
            lineCommentPrefix = "#", commentSyntax = CommentSyntax.HASH,
            keywords = words("begin break catch class continue data do dynamicparam else elseif end enum exit filter finally for foreach function if in param process return switch throw trap try until using while"),
            constants = words("\$true \$false \$null"),
            starterTemplate = "Write-Output \"Hello, world!\"\n",
        ),
        CodeLanguage(
            id = "ruby", displayName = "Ruby", shortBadge = "RB", accentColor = Color(0xFFCC342D),
            category = LanguageCategory.SCRIPTING, extensions = listOf("rb", "rake", "gemspec"),
            exactFileNames = listOf("Gemfile", "Rakefile"),
            lineCommentPrefix = "#", commentSyntax = CommentSyntax.HASH,
            keywords = words("BEGIN END alias and begin break case class def defined? do else elsif end ensure for if in module next not or redo rescue retry return self super then undef unless until when while yield require attr_accessor attr_reader"),
            constants = words("true false nil"),
            starterTemplate = "def main\n  puts \"Hello, world!\"\nend\n\nmain\n",
        ),
        CodeLanguage(
            id = "perl", displayName = "Perl", shortBadge = "PL", accentColor = Color(0xFF39457E),
            category = LanguageCategory.SCRIPTING, extensions = listOf("pl", "pm"),
            lineCommentPrefix = "#", commentSyntax = CommentSyntax.HASH,
            keywords = words("my our local sub if elsif else unless while until for foreach do last next redo return package use require no and or not eq ne lt gt le ge cmp print"),
            starterTemplate = "#!/usr/bin/env perl\nuse strict;\nuse warnings;\n\nprint \"Hello, world!\\n\";\n",
        ),
        CodeLanguage(
            id = "lua", displayName = "Lua", shortBadge = "LUA", accentColor = Color(0xFF000080),
            category = LanguageCategory.SCRIPTING, extensions = listOf("lua"),
            lineCommentPrefix = "--", commentSyntax = CommentSyntax.LUA,
            keywords = words("and break do else elseif end for function goto if in local not or repeat return then until while"),
            constants = words("true false nil"),
            starterTemplate = "local function main()\n  print(\"Hello, world!\")\nend\n\nmain()\n",
        ),
        CodeLanguage(
            id = "r", displayName = "R", shortBadge = "R", accentColor = Color(0xFF276DC3),
            category = LanguageCategory.SCRIPTING, extensions = listOf("r"),
            lineCommentPrefix = "#", commentSyntax = CommentSyntax.HASH,
            keywords = words("if else repeat while function for in next break return library require"),
            constants = words("TRUE FALSE NULL NA NaN Inf T F"),
            starterTemplate = "print(\"Hello, world!\")\n",
        ),
        CodeLanguage(
            id = "elixir", displayName = "Elixir", shortBadge = "EX", accentColor = Color(0xFF6E4A7E),
            category = LanguageCategory.SCRIPTING, extensions = listOf("ex", "exs"),
            lineCommentPrefix = "#", commentSyntax = CommentSyntax.HASH,
            keywords = words("after alias and catch cond def defmacro defmodule defp defprotocol defimpl defstruct do else end fn for if import in not or quote receive require rescue try unless unquote use when with"),
            constants = words("true false nil"),
            supportsTripleQuotes = true, supportsAnnotations = true,
            starterTemplate = "defmodule Hello do\n  def main do\n    IO.puts(\"Hello, world!\")\n  end\nend\n",
        ),
        // ── Data & Config ──
        CodeLanguage(
            id = "markdown", displayName = "Markdown", shortBadge = "MD", accentColor = Color(0xFF6E7681),
            category = LanguageCategory.DATA_CONFIG, extensions = listOf("md", "markdown", "mdown"),
            lineCommentPrefix = "<!--", commentSyntax = CommentSyntax.HTML_XML, isMarkdown = true,
            starterTemplate = "# Title\n\nSome **bold** text and a [link](https://example.com).\n",
        ),
        CodeLanguage(
            id = "json", displayName = "JSON", shortBadge = "JSON", accentColor = Color(0xFFCB8A00),
            category = LanguageCategory.DATA_CONFIG, extensions = listOf("json", "jsonc", "webmanifest"),
            lineCommentPrefix = "", commentSyntax = CommentSyntax.NONE,
            constants = words("true false null"),
            supportsSingleQuoteStrings = false, isStructuredConfig = true,
            starterTemplate = "{\n  \"name\": \"example\",\n  \"version\": 1\n}\n",
        ),
        CodeLanguage(
            id = "yaml", displayName = "YAML", shortBadge = "YML", accentColor = Color(0xFFCB171E),
            category = LanguageCategory.DATA_CONFIG, extensions = listOf("yaml", "yml"),
            lineCommentPrefix = "#", commentSyntax = CommentSyntax.HASH,
            constants = words("true false null yes no on off"),
            isStructuredConfig = true,
            starterTemplate = "name: example\nversion: 1\n",
        ),
        CodeLanguage(
            id = "toml", displayName = "TOML", shortBadge = "TOML", accentColor = Color(0xFF9C4221),
            category = LanguageCategory.DATA_CONFIG, extensions = listOf("toml"),
            lineCommentPrefix = "#", commentSyntax = CommentSyntax.HASH,
            constants = words("true false"),
            supportsTripleQuotes = true, isStructuredConfig = true,
            starterTemplate = "[package]\nname = \"example\"\nversion = \"0.1.0\"\n",
        ),
        CodeLanguage(
            id = "ini", displayName = "INI / Properties", shortBadge = "INI", accentColor = Color(0xFF7A7A7A),
            category = LanguageCategory.DATA_CONFIG, extensions = listOf("ini", "cfg", "conf", "properties"),
            exactFileNames = listOf(".editorconfig", ".gitconfig"),
            lineCommentPrefix = "#", commentSyntax = CommentSyntax.HASH,
            constants = words("true false"),
            isStructuredConfig = true,
        ),
        CodeLanguage(
            id = "xml", displayName = "XML", shortBadge = "XML", accentColor = Color(0xFF0060AC),
            category = LanguageCategory.DATA_CONFIG, extensions = listOf("xml", "xsd", "xsl", "svg", "plist"),
            lineCommentPrefix = "<!--", commentSyntax = CommentSyntax.HTML_XML, isMarkup = true,
            starterTemplate = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root>\n</root>\n",
        ),
        CodeLanguage(
            id = "sql", displayName = "SQL", shortBadge = "SQL", accentColor = Color(0xFF336791),
            category = LanguageCategory.DATA_CONFIG, extensions = listOf("sql"),
            lineCommentPrefix = "--", commentSyntax = CommentSyntax.SQL,
            keywords = words("SELECT FROM WHERE INSERT INTO VALUES UPDATE SET DELETE CREATE TABLE VIEW INDEX TRIGGER PROCEDURE FUNCTION DROP ALTER ADD COLUMN PRIMARY KEY FOREIGN REFERENCES UNIQUE NOT NULL DEFAULT CHECK CONSTRAINT JOIN INNER LEFT RIGHT FULL OUTER CROSS ON AS AND OR IN IS LIKE BETWEEN EXISTS GROUP BY HAVING ORDER ASC DESC LIMIT OFFSET UNION ALL DISTINCT CASE WHEN THEN ELSE END BEGIN COMMIT ROLLBACK TRANSACTION IF REPLACE WITH RETURNS RETURN"),
            types = words("INT INTEGER BIGINT SMALLINT DECIMAL NUMERIC REAL FLOAT DOUBLE CHAR VARCHAR TEXT BLOB BOOLEAN DATE TIME TIMESTAMP"),
            constants = words("TRUE FALSE NULL"),
            starterTemplate = "SELECT *\nFROM example\nWHERE id = 1;\n",
        ),
        CodeLanguage(
            id = "dockerfile", displayName = "Dockerfile", shortBadge = "DOCK", accentColor = Color(0xFF2496ED),
            category = LanguageCategory.DATA_CONFIG, extensions = listOf("dockerfile"),
            exactFileNames = listOf("Dockerfile", "Containerfile"),
            lineCommentPrefix = "#", commentSyntax = CommentSyntax.HASH,
            keywords = words("FROM AS RUN CMD LABEL EXPOSE ENV ADD COPY ENTRYPOINT VOLUME USER WORKDIR ARG ONBUILD STOPSIGNAL HEALTHCHECK SHELL"),
            starterTemplate = "FROM alpine:latest\nWORKDIR /app\nCOPY . .\nCMD [\"sh\"]\n",
        ),
        CodeLanguage(
            id = "makefile", displayName = "Makefile", shortBadge = "MAKE", accentColor = Color(0xFF427819),
            category = LanguageCategory.DATA_CONFIG, extensions = listOf("mk", "mak"),
            exactFileNames = listOf("Makefile", "makefile", "GNUmakefile"),
            lineCommentPrefix = "#", commentSyntax = CommentSyntax.HASH,
            keywords = words("ifeq ifneq ifdef ifndef else endif include define endef export unexport override vpath"),
        ),
        plaintext,
    )

    /**
     * Kept apart from the languages because no language lists these extensions: detectForFilename
     * returns plaintext for "photo.png", so callers must ask isImageFilename instead. Entries are
     * lowercase because the extension is lowercased before the membership test.
     */
    private val imageExtensions = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp")

    /**
     * A null id or one that matches nothing returns plaintext instead of failing. Ids are full
     * names, so findById("typescript") finds TypeScript while findById("ts") falls back to
     * plaintext. findById("plaintext") returns the same fallback instance.
     */
    fun findById(id: String?): CodeLanguage = allLanguages.firstOrNull { it.id == id } ?: plaintext

    /**
     * Makes two passes over allLanguages, first by exact file name and then by extension, and
     * returns plaintext when neither matches. Examples: "src/Makefile" matches the makefile entry
     * by name, "Main.KT" matches Kotlin through the extension "kt", and "Dockerfile.dev" has
     * extension "dev", matches nothing and gives plaintext.
     */
    fun detectForFilename(name: String): CodeLanguage {
        // Only the part after the last forward slash is examined, so a full remote path such as
        // /srv/app/build.gradle works. A backslash is not treated as a separator.
        val fileName = name.substringAfterLast('/')
        // Exact names are tested first and case-sensitively. That is how ".bashrc" reaches Shell
        // although the text after its dot is "bashrc", and why the makefile entry lists both
        // "Makefile" and "makefile". "MAKEFILE" matches neither name and, having no dot, ends as
        // plaintext.
        allLanguages.firstOrNull { fileName in it.exactFileNames }?.let { return it }
        // Takes the text after the last dot, or nothing when there is no dot. "archive.tar.gz"
        // gives "gz", and "Dockerfile" gives nothing, but it has already matched by name above.
        // Kotlin's lowercase() uses the invariant locale, so the result does not depend on device
        // settings.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        // Returns the first entry whose extension list contains ext. No entry lists an empty
        // extension, so names without a dot land on plaintext.
        return allLanguages.firstOrNull { ext in it.extensions } ?: plaintext
    }

    /**
     * Works on the whole string rather than the last path segment, so the dot may sit in a folder
     * name: "/img.v2/readme" yields "v2/readme" and is not an image. "photo.PNG" returns true
     * because of the lowercasing, and a name with no dot returns false.
     */
    fun isImageFilename(name: String): Boolean = name.substringAfterLast('.', "").lowercase() in imageExtensions
}
