package com.example.data.workspace

/** Thrown when a file can't be opened as text. */
class BinaryFileException(fileName: String) :
    IllegalStateException("$fileName is a binary file and can't be opened as text")
