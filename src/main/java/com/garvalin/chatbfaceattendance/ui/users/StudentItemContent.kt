/*
 * Renders one lazy-list row by casting the item at the given index to StudentEntity and showing it
 * in a UserCard with three callbacks: a click, a no-op and a delete.
 */
package com.garvalin.chatbfaceattendance.ui.users

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.garvalin.chatbfaceattendance.data.local.StudentDao
import com.garvalin.chatbfaceattendance.data.local.StudentEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each callback is remembered against its inputs, so recomposition reuses it until the entity or
 * its captured objects change. Delete only launches deleteStudentById on coroutineScope and
 * returns at once. An item that is not a StudentEntity throws ClassCastException.
 */
internal class StudentItemContent(private val items: List<Any?>, private val onStudentClick: (StudentEntity) -> Unit, private val coroutineScope: CoroutineScope, private val dao: StudentDao) { @Composable operator fun invoke(scope: LazyItemScope, index: Int) { val entity = items[index] as StudentEntity; UserCard(entity, remember(onStudentClick, entity) { { onStudentClick(entity) } }, remember { {} }, remember(coroutineScope, dao, entity) { { coroutineScope.launch { dao.deleteStudentById(entity.studentId) } } }) } }
