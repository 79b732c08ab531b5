/*
 * First version of the fee collection screen: a top bar with its title and back. Issue 12 completes it.
 */
package com.garvalin.chatbfaceattendance.ui.fee

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvalin.chatbfaceattendance.data.repository.FeeCollectionRepository
import com.garvalin.chatbfaceattendance.ui.theme.ChatBBackground
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextDark

@Composable
fun FeeCollectionScreen(repository: FeeCollectionRepository, onBack: () -> Unit, onOpenStudentFeeDetails: (subscriptionCode: String) -> Unit) {
    Column(Modifier.fillMaxSize().background(ChatBBackground).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            Text("Fee Collection", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = ChatBTextDark)
        }
    }
}
