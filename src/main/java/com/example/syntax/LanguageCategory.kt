/*
 * A fixed set of language groups, each carrying a display label string.
 */
package com.example.syntax

enum class LanguageCategory(val label: String) {
    POPULAR("Popular"), SYSTEMS("Systems"), WEB("Web"), MOBILE("Mobile & JVM"), SCRIPTING("Scripting"), DATA_CONFIG("Data & Config");
}
