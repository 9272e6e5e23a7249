/*
 * Names three fixed document source kinds, LOCAL, REMOTE and SAF, carrying no data.
 */
package com.example.ui.viewmodel

enum class DocumentSource { LOCAL, REMOTE, SAF }
