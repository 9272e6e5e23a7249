/*
 * Declares a Preferences DataStore named editor_prefs on Context; the property delegate yields one
 * shared instance per process.
 */
package com.example.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

private val Context.editorDataStore: DataStore<Preferences> by preferencesDataStore(name = "editor_prefs")
