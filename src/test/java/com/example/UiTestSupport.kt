/*
 * What the UI test classes share: the activity's view model, waiting with the main looper's clock
 * running, and putting back the stores that outlive a test in this JVM.
 */
package com.example

import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.example.data.local.AppDatabase
import com.example.data.local.EditorSettings
import com.example.ui.viewmodel.EditorViewModel
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

internal typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

internal val AppRule.model get() = ViewModelProvider(activity)[EditorViewModel::class.java]

/** Also lets the main looper's clock run, for the view model's delayed jobs. */
internal fun AppRule.idleUntil(timeoutMillis: Long = 10_000, cond: () -> Boolean) = waitUntil(timeoutMillis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    cond()
}

internal fun AppRule.exists(tag: String) = onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

/** The preferences store and the database live as long as the JVM: leave them as found. */
internal fun AppRule.leaveStoresAsFound() {
    val d = EditorSettings()
    if (model.settings.value != d) {
        model.setSyntaxPalette(d.preferredDarkPaletteId)
        model.setSyntaxPalette(d.preferredLightPaletteId)
        model.setThemeMode(d.themeMode)
        model.setFontSize(d.fontSizeSp)
        model.setTabSize(d.tabSize)
        model.setWordWrap(d.wordWrap)
        model.setShowLineNumbers(d.showLineNumbers)
        model.setAutoIndent(d.autoIndent)
        model.setAutoComplete(d.autoComplete)
        model.setShowAccessoryBar(d.showAccessoryBar)
        idleUntil { model.settings.value == d }
    }
    runBlocking { AppDatabase.getInstance(activity).recentFileDao().clearAll() }
}
