/*
 * Exercises LocalWorkspaceRepository against the real app files folder under Robolectric, writing
 * every file under repo.workspaceRoot. One test takes a folder and files through create, list,
 * write, read, rename and delete. The other checks that binary content, files one byte over the
 * text limit, and an 8 GiB file are refused.
 */
package com.example.data.workspace

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class LocalWorkspaceRepositoryTest {
    private val repo = LocalWorkspaceRepository(ApplicationProvider.getApplicationContext())
    private val root = repo.workspaceRoot.absolutePath

    @Test
    fun filesAndFoldersAreCreatedListedEditedRenamedAndDeleted() = runBlocking<Unit> {
        // The folder is asked for as " src " but is listed as "src", so surrounding spaces are
        // trimmed.
        val dir = repo.createDirectory(root, " src ")
        // The slash in the name places Main.kt inside the src folder made just before.
        val file = repo.createFile(root, "src/Main.kt", "fun main() {}")
        repo.createFile(root, "a.txt", "")
        // Folders come before files in a listing.
        assertEquals(listOf("src" to true, "a.txt" to false), repo.listDirectory(root).map { it.name to it.isDirectory })
        assertEquals("/src/Main.kt", repo.listDirectory(dir.absolutePath).single().relativePath)
        // The project-wide list gives paths with no leading slash, unlike listDirectory's
        // relativePath.
        assertEquals(listOf("a.txt", "src/Main.kt"), repo.listAllProjectFiles().map { it.relativePath })

        repo.writeTextFile(file.absolutePath, "val x = 1")
        assertEquals("val x = 1", repo.readTextFile(file.absolutePath))
        val renamed = repo.renameFile(file.absolutePath, "App.kt")
        assertFalse(file.exists())
        assertEquals("val x = 1", renamed.readText())
        // The old path no longer exists after the rename, so renaming it again throws.
        assertThrows(IllegalStateException::class.java) { runBlocking { repo.renameFile(file.absolutePath, "B.kt") } }

        assertTrue(repo.deleteRecursively(dir.absolutePath))
        // Listing a folder that does not exist returns the root's contents, which after the delete
        // is only a.txt.
        assertEquals(listOf("a.txt"), repo.listDirectory("$root/missing").map { it.name })
    }

    @Test
    fun binaryAndOversizedFilesAreRefused() = runBlocking<Unit> {
        // The zero byte in the middle marks the content as binary.
        val binary = File(root, "blob.dat").apply { writeBytes(byteArrayOf(0x50, 0, 0x4B)) }
        assertThrows(BinaryFileException::class.java) { runBlocking { repo.readTextFile(binary.path) } }
        assertNull(repo.readTextFilePreview(binary.path))
        // One byte over MAX_TEXT_FILE_BYTES is enough to be refused.
        val big = File(root, "big.txt").apply { writeBytes(ByteArray(LocalWorkspaceRepository.MAX_TEXT_FILE_BYTES.toInt() + 1) { 'a'.code.toByte() }) }
        assertThrows(IllegalStateException::class.java) { runBlocking { repo.readTextFile(big.path) } }
        // A device file far larger than memory is refused without being read whole.
        val huge = File(root, "huge.txt").apply { RandomAccessFile(this, "rw").use { it.setLength(8L shl 30) } }
        assertThrows(IllegalStateException::class.java) { runBlocking { repo.readUriText(Uri.fromFile(huge)) } }
        // Deleted so the large file does not stay in the workspace after the test.
        huge.delete()
    }
}
