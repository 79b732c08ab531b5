/*
 * Holds ready-made composable lambdas for the settings UI: two tinted icons, a storage-full
 * notice, three button labels and a title. Being values, not functions, they are passed straight
 * into content slots, and each receiver type decides which slots accept it. They keep no state and
 * need no call order.
 */
package com.garvalin.chatbfaceattendance.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvalin.chatbfaceattendance.ui.theme.ChatBGreen as chatBGreen
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextDark as chatBTextDark
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextGrey as chatBTextGrey

/**
 * The auto-mirrored vector flips in right-to-left layouts, and the content description is what
 * screen readers announce.
 */
internal val backIcon: @Composable () -> Unit = @Composable {
  Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Back",
      tint = chatBGreen)
}

internal val copyDeviceIdIcon: @Composable () -> Unit = @Composable {
  Icon(imageVector = Icons.Default.ContentCopy,
      contentDescription = "Copy Device ID",
      tint = chatBGreen)
}

/**
 * The ColumnScope receiver means only column-scoped slots accept this, and the inner Column adds
 * its own 14 dp padding.
 */
internal val storageFullNotice: @Composable ColumnScope.() -> Unit =
{
  Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment =
      Alignment.Start) {
    // Heading and the CLEAR DATA label share this color literal, tying the warning to its action.
    Text(text = "Storage Full", color = Color(0xFFD32F2F), fontSize = 14.sp, fontWeight =
        FontWeight.Bold)
    Spacer(modifier = Modifier.height(3.dp))
    Text(text = "Increase the storage limit or clear local data before recording new data.",
        color = Color(0xFF8B1A1A),
        fontSize = 12.sp)
  }
}

internal val clearDataButtonText: @Composable RowScope.() -> Unit =
{
  Text(text = "CLEAR DATA", color = Color(0xFFD32F2F), fontWeight = FontWeight.Bold)
}

/**
 * Grey and not bold, so cancel reads as secondary beside OK.
 */
internal val cancelButtonText: @Composable RowScope.() -> Unit =
{
  Text(text = "CANCEL", color = chatBTextGrey)
}

internal val okButtonText: @Composable RowScope.() -> Unit =
{
  Text(text = "OK", color = chatBGreen, fontWeight = FontWeight.Bold)
}

/**
 * No receiver, so it fits plain composable slots.
 */
internal val dataManagementTitle: @Composable () -> Unit = @Composable {
  Text(text = "Data Management", color = chatBTextDark, fontWeight = FontWeight.Bold)
}
