/*
 * Holds every fixed icon and text label of the registered users screen as a ready-made composable
 * value, built once when the object is first used, so each caller passes the same lambda instance
 * on every recomposition instead of allocating a new one. Values typed with a RowScope receiver
 * fit button content slots, while the plain ones fit slots that take no receiver. Nothing here
 * holds mutable state: colors come from the chatB theme values and typography from MaterialTheme
 * at the moment a lambda runs. No call order is needed, because each value stands alone.
 */
@file:Suppress("unused", "ktlint:standard:function-naming")

package com.garvalin.chatbfaceattendance.ui.users

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvalin.chatbfaceattendance.ui.theme.ChatBGreen as chatBGreen
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextDark as chatBTextDark
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextGrey as chatBTextGrey

/** Static composable lambdas used by the registered users screen. */
object ComposableSingletonsRegisteredUsersScreen {
    /**
     * The Back description is what accessibility services announce, so keep it if the icon
     * changes.
     */
    internal val backIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                tint = chatBGreen,
            )
        }

    /**
     * Shares the chatBGreen tint with the back arrow, so the top bar actions stay one color.
     */
    internal val filterIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.FilterList,
                contentDescription = "Filter users",
                tint = chatBGreen,
            )
        }

    /**
     * MaterialTheme.typography is read when this lambda runs inside a composition, not when the
     * object is built, so it follows whatever theme wraps the caller.
     */
    internal val searchPlaceholder: @Composable () -> Unit =
        {
            Text(
                text = "Search users",
                color = chatBTextGrey,
                style = MaterialTheme.typography.bodySmall,
            )
        }

    /**
     * A null contentDescription makes accessibility services skip this icon, so the nearby search
     * label is the only thing announced; 19.dp keeps it smaller than the default icon size.
     */
    internal val searchIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null,
                modifier = Modifier.size(19.dp),
                tint = chatBTextGrey,
            )
        }

    /**
     * White bold text suits a filled container color behind it; on a light background it would not
     * be readable.
     */
    internal val importButtonText: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Import",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge,
            )
        }

    /**
     * At 22.dp the icon is slightly larger than the search icon; the Add user description is its
     * only accessible label.
     */
    internal val addUserIcon: @Composable RowScope.() -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = "Add user",
                modifier = Modifier.size(22.dp),
                tint = Color.White,
            )
        }

    internal val addUserDialogTitle: @Composable () -> Unit =
        {
            Text(
                text = "Add User",
                fontWeight = FontWeight.Bold,
            )
        }

    internal val addStaffButtonText: @Composable RowScope.() -> Unit =
        {
            Text(text = "Staff")
        }

    internal val addStudentButtonText: @Composable RowScope.() -> Unit =
        {
            Text(text = "Student")
        }

    /**
     * Emits no UI, so passing it fills a required slot with nothing visible.
     */
    internal val emptyAddUserConfirmButton: @Composable () -> Unit = { }

    internal val addUserCancelButtonText: @Composable RowScope.() -> Unit =
        {
            Text(text = "Cancel")
        }

    /**
     * Title and body below form the import dialog's fixed text.
     */
    internal val importDialogTitle: @Composable () -> Unit =
        {
            Text(text = "Import Users")
        }

    internal val importDialogText: @Composable () -> Unit =
        {
            Text(text = "Select which users you want to import.")
        }

    internal val importStudentsButtonText: @Composable RowScope.() -> Unit =
        {
            Text(text = "Students")
        }

    internal val importStaffButtonText: @Composable RowScope.() -> Unit =
        {
            Text(text = "Staff")
        }

    /**
     * A second empty lambda and a separate instance from the earlier one, though both render
     * nothing.
     */
    internal val emptyImportConfirmButton: @Composable () -> Unit = { }

    internal val importDoneButtonText: @Composable RowScope.() -> Unit =
        {
            Text(text = "Done")
        }

    internal val importFailedTitle: @Composable () -> Unit =
        {
            Text(text = "Import Failed")
        }

    internal val importErrorOkButtonText: @Composable RowScope.() -> Unit =
        {
            Text(text = "OK")
        }

    /**
     * Uses chatBTextDark so the filter sheet title stands out from the grey Clear all action.
     */
    internal val filterDialogTitle: @Composable () -> Unit =
        {
            Text(
                text = "Filter registered users",
                color = chatBTextDark,
                fontWeight = FontWeight.Bold,
            )
        }

    /**
     * Grey text marks Clear all as the secondary action next to Apply.
     */
    internal val clearFiltersButtonText: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Clear all",
                color = chatBTextGrey,
            )
        }

    internal val applyFiltersButtonText: @Composable RowScope.() -> Unit =
        {
            Text(text = "Apply")
        }

    /**
     * Grey tint keeps the per-user options icon quieter than the green top bar icons.
     */
    internal val userOptionsIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.MoreVert,
                contentDescription = "User options",
                tint = chatBTextGrey,
            )
        }

    internal val improveRecognitionMenuText: @Composable () -> Unit =
        {
            Text(text = "Improve Recognition")
        }

    /**
     * Shares its literal color with the Delete button text; change both together so the
     * destructive actions match.
     */
    internal val deleteUserMenuText: @Composable () -> Unit =
        {
            Text(
                text = "Delete User",
                color = Color(0xFFD32F2F),
            )
        }

    internal val deleteButtonText: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Delete",
                color = Color(0xFFD32F2F),
            )
        }

    /**
     * Same text as the earlier Cancel but a separate instance, so editing one leaves the other
     * unchanged.
     */
    internal val deleteCancelButtonText: @Composable RowScope.() -> Unit =
        {
            Text(text = "Cancel")
        }

    /**
     * Title for the delete confirmation, paired with the Delete and Cancel labels above.
     */
    internal val deleteUserDialogTitle: @Composable () -> Unit =
        {
            Text(text = "Delete User?")
        }
}
