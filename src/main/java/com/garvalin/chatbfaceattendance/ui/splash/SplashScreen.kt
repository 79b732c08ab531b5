/*
 * The logo screen shown while ChatBRoot reads the saved session. ChatBRoot owns the timing and
 * always passes an empty onFinished, so nothing here navigates.
 */
package com.garvalin.chatbfaceattendance.ui.splash

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvalin.chatbfaceattendance.R
import com.garvalin.chatbfaceattendance.ui.theme.ChatBDarkGreen

/**
 * The body never calls onFinished, so this screen only draws. Any move to another screen has to
 * come from the caller.
 */
@Composable
fun SplashScreen(onFinished: () -> Unit) {
    // The column fills the screen on white and centres its children on both axes, so the logo and
    // the name stay together in the middle on any screen size.
    Column(
        modifier = Modifier.fillMaxSize().background(Color.White),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The logo is a fixed 140 dp square, and accessibility services read the description
        // "Logo" for it.
        Image(
            painter = painterResource(R.drawable.faceapp_logo),
            contentDescription = "Logo",
            modifier = Modifier.size(140.dp)
        )
        // Puts a 20 dp gap between the logo and the app name.
        Spacer(Modifier.height(20.dp))
        // The name comes from the app_name string resource, so it follows the app's localized
        // label. It is drawn 22 sp bold in the dark brand green.
        Text(stringResource(R.string.app_name), fontSize = 22.sp, fontWeight = FontWeight.Bold, color = ChatBDarkGreen)
    }
}
