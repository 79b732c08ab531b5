/*
 * Keeps fixed pieces of home-screen UI as stored composable lambdas. They cover a log-out dialog's
 * title, body, red confirm label and power icon, a plain cancel label, a start button's icon and
 * label, two white 22 dp badge icons, and a centred footer caption. None of them read outside
 * state, so each instance is built once and can be reused across recompositions.
 */
package com.garvalin.chatbfaceattendance.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.garvalin.chatbfaceattendance.ui.theme.ChatBError
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextGrey

// Composable lambdas without captured state, shared by the home screen. The name differs from the
// ComposableSingletons$HomeScreenKt class that the Compose compiler makes for HomeScreen.kt.
object ComposableSingletonsHomeScreen {
    /**
     * The RowScope receiver lets this fill a row slot such as a button's content, and the
     * ChatBError colour with bold weight sets it apart from the plain cancel label.
     */
    internal val logOutConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Log out",
            color = ChatBError,
            fontWeight = FontWeight.Bold,
        )
    }
    
    /**
     * The icon is decorative, so its content description is null and screen readers skip it.
     */
    internal val logOutIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.PowerSettingsNew,
            contentDescription = null,
            tint = ChatBError,
        )
    }
    
    /**
     * This badge has a content description, so accessibility services announce pending sync;
     * padding is applied before size, so 8 dp on each side plus 22 dp gives 38 dp overall.
     */
    internal val syncPendingBadgeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.CloudUpload,
            contentDescription = "Cloud sync pending",
            modifier = Modifier
                .padding(8.dp)
                .size(22.dp),
            tint = Color.White,
        )
    }
    
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    
    internal val logOutText: @Composable () -> Unit = {
        Text(text = "You will need to sign in again to manage attendance.")
    }
    
    /**
     * The row receiver lays out the 17 dp icon, the 6 dp gap and the label left to right.
     */
    internal val startButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Face,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "Start",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge,
        )
    }
    
    internal val logOutTitle: @Composable () -> Unit = {
        Text(text = "Log out?")
    }
    
    /**
     * It takes up the same 38 dp as the cloud badge but has no content description.
     */
    internal val faceBadgeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Face,
            contentDescription = null,
            modifier = Modifier
                .padding(8.dp)
                .size(22.dp),
            tint = Color.White,
        )
    }
    
    /**
     * fillMaxWidth is needed so that TextAlign.Center centres the text across the whole list item.
     */
    internal val footerCaption: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Acme Roll Call",
            modifier = Modifier.fillMaxWidth(),
            color = ChatBTextGrey,
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center,
        )
    }
}
