package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Content of the feedback button: mail icon followed by its label
internal val feedbackButtonContent: @Composable (RowScope.() -> Unit) = {
    Icon(
        Icons.Outlined.Email,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(8.dp))
    Text("Send Feedback or Report a Bug")
}

// Content of the website button: globe icon followed by its label
internal val websiteButtonContent: @Composable (RowScope.() -> Unit) = {
    Icon(
        Icons.Outlined.Language,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(8.dp))
    Text("Visit app-site.example")
}
