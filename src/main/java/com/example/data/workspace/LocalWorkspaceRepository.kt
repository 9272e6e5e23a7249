/*
 * Manages on-device file storage for text editing, a per-server remote cache and an upload staging
 * area, running all blocking work on Dispatchers.IO. Text reads from files or content URIs must
 * pass a 5 MB size cap and a NUL-byte check (looksBinary) before being decoded as UTF-8. Content
 * URIs go through the ContentResolver, and queryDisplayName supplies their file names. Each of the
 * three root directories is created lazily on first access and is shared by every method that
 * builds paths under it.
 */
package com.example.data.workspace

import android.content.ContentResolver
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import com.example.syntax.LanguageRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.InputStream

/**
 * Manages workspace directories on device.
 * Remote files are cached per server under remote_cache/.
 */
class LocalWorkspaceRepository(private val context: Context) {

    /**
     * Created on first access, with the mkdirs result ignored. listDirectory falls back to this
     * root, and both listing methods compute relative paths against it.
     */
    val workspaceRoot: File by lazy {
        File(context.filesDir, "workspace").apply { mkdirs() }
    }
    private val remoteCacheRoot: File by lazy {
        File(context.filesDir, "remote_cache").apply { mkdirs() }
    }
    /**
     * Lives under cacheDir, so the system may clear it. Staged names get a timestamp prefix to
     * keep them apart.
     */
    private val uploadStagingRoot: File by lazy {
        File(context.cacheDir, "upload_staging").apply { mkdirs() }
    }

    suspend fun listDirectory(directoryPath: String): List<LocalFileItem> = withContext(Dispatchers.IO) {
        // A missing path or a non-directory silently lists the workspace root instead of failing.
        // Entries sort directories first, then by case-insensitive name. The relative path keeps
        // its leading separator, so workspace/src/a.kt gives "/src/a.kt", and the root itself
        // gives "/".
        val dir = File(directoryPath).takeIf { it.exists() && it.isDirectory } ?: workspaceRoot
        (dir.listFiles()?.toList() ?: emptyList())
            .sortedWith(compareByDescending<File> { it.isDirectory }.thenBy { it.name.lowercase() })
            .map { file ->
                LocalFileItem(
                    name = file.name,
                    absolutePath = file.absolutePath,
                    relativePath = file.absolutePath.removePrefix(workspaceRoot.absolutePath).ifEmpty { "/" },
                    isDirectory = file.isDirectory,
                    sizeBytes = if (file.isFile) file.length() else 0L,
                    lastModified = file.lastModified()
                )
            }
    }

    suspend fun createFile(directoryPath: String, fileName: String, initialContent: String): File =
        withContext(Dispatchers.IO) {
            val parent = File(directoryPath).apply { mkdirs() }
            // The trimmed name may contain separators, such as "src/Main.kt", so parentFile.mkdirs
            // creates the nested folders. writeText overwrites any existing file.
            File(parent, fileName.trim()).apply {
                parentFile?.mkdirs()
                writeText(initialContent, Charsets.UTF_8)
            }
        }

    suspend fun createDirectory(parentPath: String, folderName: String): File = withContext(Dispatchers.IO) {
        // mkdirs returns false when the folder already exists; that result is ignored, so an
        // existing folder is returned as is.
        File(File(parentPath), folderName.trim()).apply { mkdirs() }
    }

    /**
     * Routes through readTextFileChecked so the size and binary guards always apply.
     */
    suspend fun readTextFile(path: String): String = readTextFileChecked(File(path))

    private fun ensureTextFile(file: File) {
        // Rejects oversized files before reading any content.
        if (file.length() > MAX_TEXT_FILE_BYTES) {
            throw IllegalStateException("${file.name} is too large to edit (${file.length() / 1024} KB)")
        }
        val head = ByteArray(BINARY_SNIFF_BYTES)
        // A single read may fill fewer than 8192 bytes, and an empty file returns -1, which skips
        // the binary check.
        val read = file.inputStream().use { it.read(head) }
        if (read > 0 && looksBinary(head, read)) {
            throw BinaryFileException(file.name)
        }
    }

    /** Recursive scan of the workspace root (bounded, skips build and VCS directories). */
    suspend fun listAllProjectFiles(maxFiles: Int = 500): List<LocalFileItem> = withContext(Dispatchers.IO) {
        val skipDirs = setOf(".git", ".gradle", "build", "node_modules", ".idea", "__pycache__")
        val results = mutableListOf<LocalFileItem>()
        // Breadth-first scan. The dot-prefix test also skips any hidden directory not listed in
        // skipDirs.
        val queue = ArrayDeque<File>()
        queue.add(workspaceRoot)
        while (queue.isNotEmpty() && results.size < maxFiles) {
            val dir = queue.removeFirst()
            val children = dir.listFiles()?.sortedBy { it.name.lowercase() } ?: emptyList()
            for (child in children) {
                when {
                    child.isDirectory -> {
                        if (child.name !in skipDirs && !child.name.startsWith(".")) {
                            queue.add(child)
                        }
                    }
                    child.isFile -> {
                        // The leading separator is trimmed here, unlike in listDirectory, so
                        // entries read "src/a.kt".
                        val rel = child.absolutePath.removePrefix(workspaceRoot.absolutePath)
                            .trimStart(File.separatorChar)
                            .ifEmpty { child.name }
                        results.add(
                            LocalFileItem(
                                name = child.name,
                                absolutePath = child.absolutePath,
                                relativePath = rel,
                                isDirectory = false,
                                sizeBytes = child.length(),
                                lastModified = child.lastModified()
                            )
                        )
                        // This break exits only the child loop; the while condition then stops the
                        // scan at maxFiles.
                        if (results.size >= maxFiles) break
                    }
                }
            }
        }
        // Re-sorts by relative path, so the output order does not follow the breadth-first visit
        // order.
        results.sortedBy { it.relativePath.lowercase() }
    }

    /** Best-effort text preview (text files only, size-capped). */
    suspend fun readTextFilePreview(path: String, maxBytes: Long = 512_000L): String? =
        withContext(Dispatchers.IO) {
            val file = File(path)
            // Returns null rather than throwing for a missing file, a directory, a file over
            // maxBytes, an image name, a read failure or text containing NUL.
            if (!file.exists() || !file.isFile || file.length() > maxBytes) return@withContext null
            if (LanguageRegistry.isImageFilename(file.name)) return@withContext null
            runCatching {
                val text = file.readText(Charsets.UTF_8)
                if (text.indexOf('\u0000') >= 0) null else text
            }.getOrNull()
        }

    suspend fun readTextFileChecked(file: File): String = withContext(Dispatchers.IO) {
        // The file is opened twice: once to sniff the head, then once for the full read.
        ensureTextFile(file)
        file.readText(Charsets.UTF_8)
    }

    suspend fun writeTextFile(path: String, content: String): Unit = withContext(Dispatchers.IO) {
        File(path).apply {
            // Creates missing parent folders and overwrites existing content.
            parentFile?.mkdirs()
            writeText(content, Charsets.UTF_8)
        }
    }

    suspend fun renameFile(path: String, newName: String): File = withContext(Dispatchers.IO) {
        val source = File(path)
        val dest = File(source.parentFile, newName.trim())
        // renameTo reports failure by returning false, which is turned into an exception here. The
        // destination stays in the source's directory.
        if (!source.renameTo(dest)) {
            throw IllegalStateException("Could not rename ${source.name} to $newName")
        }
        dest
    }

    suspend fun deleteRecursively(path: String): Boolean = withContext(Dispatchers.IO) {
        File(path).deleteRecursively()
    }

    fun getRemoteCacheFile(serverId: Long, remotePath: String): File {
        // Stripping leading slashes keeps the path relative to the server folder. Every ".."
        // becomes "_", so "/a/../b.txt" maps to "a/_/b.txt". Parent folders are created on the
        // caller's thread.
        val safe = remotePath.trimStart('/').replace("..", "_")
        return File(File(remoteCacheRoot, "server_$serverId"), safe).apply {
            parentFile?.mkdirs()
        }
    }

    suspend fun readUriText(uri: Uri): Pair<String, String> = withContext(Dispatchers.IO) {
        val name = queryDisplayName(uri) ?: "untitled.txt"
        // At most one byte past the size cap is read, so an oversized stream is refused without
        // loading it whole. Only the first 8192 bytes are sniffed for NUL.
        val text = context.contentResolver.openInputStream(uri)?.use { input ->
            val buffer = ByteArray(MAX_TEXT_FILE_BYTES.toInt() + 1)
            var size = 0
            while (size < buffer.size) {
                val read = input.read(buffer, size, buffer.size - size)
                if (read < 0) break
                size += read
            }
            if (size > MAX_TEXT_FILE_BYTES) {
                throw IllegalStateException("$name is too large to edit (over ${MAX_TEXT_FILE_BYTES / 1024} KB)")
            }
            val bytes = buffer.copyOf(size)
            if (looksBinary(bytes, bytes.size.coerceAtMost(BINARY_SNIFF_BYTES))) {
                throw BinaryFileException(name)
            }
            bytes.toString(Charsets.UTF_8)
        } ?: throw IllegalStateException("Unable to read selected file")
        name to text
    }

    suspend fun writeUriText(uri: Uri, content: String) = withContext(Dispatchers.IO) {
        // Mode "wt" truncates the target, so shorter content leaves no stale tail.
        context.contentResolver.openOutputStream(uri, "wt")?.use { out ->
            out.write(content.toByteArray(Charsets.UTF_8))
            out.flush()
        } ?: throw IllegalStateException("Unable to write to destination")
    }

    /** Copies the content at [uri] into the upload staging directory. */
    suspend fun stageUriForUpload(uri: Uri): Pair<String, File> = withContext(Dispatchers.IO) {
        // Drops any path components from the display name. A null or blank name becomes a
        // timestamped default. The pair returned is the display name and the staged copy.
        val name = queryDisplayName(uri)
            ?.substringAfterLast('/')
            ?.substringAfterLast('\\')
            ?.takeIf { it.isNotBlank() }
            ?: "upload_${System.currentTimeMillis()}"
        val staged = File(uploadStagingRoot, "${System.currentTimeMillis()}_$name")
        staged.parentFile?.mkdirs()
        context.contentResolver.openInputStream(uri)?.use { input ->
            staged.outputStream().use { output -> input.copyTo(output) }
        } ?: throw IllegalStateException("Could not open selected file for upload")
        name to staged
    }

    /** Writes [content] to a new file in the upload staging directory. */
    suspend fun stageTextForUpload(fileName: String, content: String): File = withContext(Dispatchers.IO) {
        // Same name cleanup as stageUriForUpload, with a .txt default.
        val safeName = fileName.substringAfterLast('/').substringAfterLast('\\').ifBlank {
            "upload_${System.currentTimeMillis()}.txt"
        }
        val staged = File(uploadStagingRoot, "${System.currentTimeMillis()}_$safeName")
        staged.parentFile?.mkdirs()
        staged.writeText(content, Charsets.UTF_8)
        staged
    }

    fun queryDisplayName(uri: Uri): String? {
        // File URIs have no provider to query, so their last path segment is used directly.
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            return uri.lastPathSegment
        }
        context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                // A provider may omit the column, which gives -1. In that case, or when the cursor
                // is empty or null, the code falls back to the last path segment.
                val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (idx >= 0) return cursor.getString(idx)
            }
        }
        return uri.lastPathSegment?.substringAfterLast('/')
    }


    suspend fun decodeImage(path: String?, uri: Uri?, maxDimension: Int = 2048): DecodedImage =
        withContext(Dispatchers.IO) {
            // The bounds-only pass fills outWidth and outHeight without allocating pixels. That
            // pass consumes the stream, so open() is called again for the real decode.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            fun open(): InputStream = when {
                path != null -> File(path).inputStream()
                uri != null -> context.contentResolver.openInputStream(uri)
                    ?: throw IllegalStateException("Unable to open image")
                else -> throw IllegalStateException("Unable to open image")
            }
            open().use { BitmapFactory.decodeStream(it, null, options) }
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                throw IllegalStateException("Unsupported or corrupt image")
            }
            var sample = 1
            // Doubles the sample while the halved size still reaches maxDimension. For 5000x3000
            // with a maximum of 2048: 5000/2=2500 ≥ 2048 gives sample 2, then 5000/4=1250 stops,
            // so the decode is about 2500x1500.
            while (maxOf(options.outWidth, options.outHeight) / (sample * 2) >= maxDimension) {
                sample *= 2
            }
            val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sample }
            val bitmap = open().use { BitmapFactory.decodeStream(it, null, decodeOptions) }
                ?: throw IllegalStateException("Unsupported or corrupt image")
            // Reports the original dimensions, not those of the subsampled bitmap.
            DecodedImage(bitmap, options.outWidth, options.outHeight)
        }

    companion object {
        private const val BINARY_SNIFF_BYTES = 8192

        /**
         * Any zero byte in the first length bytes marks the data as binary. length must not exceed
         * head.size.
         */
        fun looksBinary(head: ByteArray, length: Int = head.size): Boolean {
            for (i in 0 until length) {
                if (head[i] == 0.toByte()) return true
            }
            return false
        }
        /**
         * 5 MiB, which is 5,242,880 bytes.
         */
        const val MAX_TEXT_FILE_BYTES = 5L * 1024 * 1024
    }
}
