/*
 * Checks how LanguageRegistry resolves filenames and ids, and the rules its language table keeps:
 * unique ids, one owner for each extension, and every category in use.
 */
package com.example.syntax

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LanguageRegistryTest {
    @Test
    fun filesAreDetectedByExtensionAndExactName() {
        // Extensions match regardless of case ("app.PY") and directory parts are ignored. Exact
        // names such as Dockerfile and Makefile are recognised, and unknown or missing extensions
        // give plaintext.
        mapOf(
            "Main.kt" to "kotlin", "build.gradle.kts" to "kotlin", "src/app.PY" to "python", "index.tsx" to "tsx",
            "README.md" to "markdown", "docker/Dockerfile" to "dockerfile", "Makefile" to "makefile",
            ".bashrc" to "shell", "config.yml" to "yaml", "notes" to "plaintext", "data.bin" to "plaintext",
        ).forEach { (name, id) -> assertEquals(name, id, LanguageRegistry.detectForFilename(name).id) }
        assertTrue(LanguageRegistry.isImageFilename("shot.PNG"))
        assertFalse(LanguageRegistry.isImageFilename("Main.kt"))
        // An unknown id falls back to plaintext rather than failing.
        assertEquals("plaintext", LanguageRegistry.findById("cobol").id)
        assertEquals("rust", LanguageRegistry.findById("rust").id)
    }

    @Test
    fun everyIdTheSyntaxCodeBranchesOnIsRegisteredOnceWithOneOwnerPerExtension() {
        val languages = LanguageRegistry.allLanguages
        val ids = languages.map { it.id }
        // Duplicate ids would make distinct() shorter than the list.
        assertEquals(ids.distinct(), ids)
        listOf(
            "kotlin", "java", "python", "javascript", "typescript", "jsx", "tsx", "c", "cpp", "go", "rust", "php",
            "swift", "dart", "ruby", "shell", "lua", "sql", "html", "xml", "css", "scss", "markdown", "json", "yaml",
            "toml", "ini", "plaintext",
        ).forEach { assertTrue(it, it in ids) }
        val extensions = languages.flatMap { it.extensions }
        // An extension claimed by two languages would appear twice here.
        assertEquals(extensions.distinct(), extensions)
        // Every LanguageCategory entry is used by at least one language.
        assertEquals(LanguageCategory.entries.toSet(), languages.map { it.category }.toSet())
    }
}
