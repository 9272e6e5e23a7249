/*
 * Ranks directories before files by swapping the arguments, since compareValues orders false
 * before true.
 */
package com.example.data.remote

/** Descending order - directories come first. */
class DescendingDirectoryComparator : Comparator<RemoteEntry> {
    override fun compare(a: RemoteEntry, b: RemoteEntry) = compareValues(b.isDirectory, a.isDirectory)
}
