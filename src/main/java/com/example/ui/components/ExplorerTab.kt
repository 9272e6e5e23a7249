/*
 * Names the two explorer tabs, LOCAL and REMOTE, in declaration order.
 */
package com.example.ui.components

enum class ExplorerTab { LOCAL, REMOTE }
