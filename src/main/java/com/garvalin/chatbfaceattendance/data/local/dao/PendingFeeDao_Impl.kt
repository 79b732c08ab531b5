package com.garvalin.chatbfaceattendance.data.local.dao

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.EntityUpsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.garvalin.chatbfaceattendance.data.local.entity.PendingFeeEntity
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room3.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class PendingFeeDao_Impl(
  __db: RoomDatabase,
) : PendingFeeDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfPendingFeeEntity: EntityUpsertAdapter<PendingFeeEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfPendingFeeEntity = EntityUpsertAdapter<PendingFeeEntity>(object :
        EntityInsertAdapter<PendingFeeEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `pending_fees` (`studentId`,`month`,`studentName`,`memberCode`,`subscriptionCode`,`totalAmount`,`paidAmount`,`dueAmount`,`overdueAmount`,`isOverdue`,`status`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PendingFeeEntity) {
        statement.bindText(1, entity.studentId)
        statement.bindText(2, entity.month)
        statement.bindText(3, entity.studentName)
        statement.bindText(4, entity.memberCode)
        statement.bindText(5, entity.subscriptionCode)
        statement.bindDouble(6, entity.totalAmount)
        statement.bindDouble(7, entity.paidAmount)
        statement.bindDouble(8, entity.dueAmount)
        statement.bindDouble(9, entity.overdueAmount)
        val _tmp: Int = if (entity.isOverdue) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindText(11, entity.status)
        statement.bindLong(12, entity.updatedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<PendingFeeEntity>() {
      protected override fun createQuery(): String = "UPDATE `pending_fees` SET `studentId` = ?,`month` = ?,`studentName` = ?,`memberCode` = ?,`subscriptionCode` = ?,`totalAmount` = ?,`paidAmount` = ?,`dueAmount` = ?,`overdueAmount` = ?,`isOverdue` = ?,`status` = ?,`updatedAt` = ? WHERE `studentId` = ? AND `month` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PendingFeeEntity) {
        statement.bindText(1, entity.studentId)
        statement.bindText(2, entity.month)
        statement.bindText(3, entity.studentName)
        statement.bindText(4, entity.memberCode)
        statement.bindText(5, entity.subscriptionCode)
        statement.bindDouble(6, entity.totalAmount)
        statement.bindDouble(7, entity.paidAmount)
        statement.bindDouble(8, entity.dueAmount)
        statement.bindDouble(9, entity.overdueAmount)
        val _tmp: Int = if (entity.isOverdue) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindText(11, entity.status)
        statement.bindLong(12, entity.updatedAt)
        statement.bindText(13, entity.studentId)
        statement.bindText(14, entity.month)
      }
    })
  }

  public override suspend fun upsert(pendingFee: PendingFeeEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfPendingFeeEntity.upsert(_connection, pendingFee)
  }

  public override suspend fun upsertAll(pendingFees: List<PendingFeeEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfPendingFeeEntity.upsert(_connection, pendingFees)
  }

  public override suspend fun getStudentPendingFee(studentId: String, month: String): PendingFeeEntity? {
    val _sql: String = """
        |
        |        SELECT *
        |        FROM pending_fees
        |        WHERE studentId = ?
        |        AND month = ?
        |        LIMIT 1
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, studentId)
        _argIndex = 2
        _stmt.bindText(_argIndex, month)
        val _columnIndexOfStudentId: Int = getColumnIndexOrThrow(_stmt, "studentId")
        val _columnIndexOfMonth: Int = getColumnIndexOrThrow(_stmt, "month")
        val _columnIndexOfStudentName: Int = getColumnIndexOrThrow(_stmt, "studentName")
        val _columnIndexOfMemberCode: Int = getColumnIndexOrThrow(_stmt, "memberCode")
        val _columnIndexOfSubscriptionCode: Int = getColumnIndexOrThrow(_stmt, "subscriptionCode")
        val _columnIndexOfTotalAmount: Int = getColumnIndexOrThrow(_stmt, "totalAmount")
        val _columnIndexOfPaidAmount: Int = getColumnIndexOrThrow(_stmt, "paidAmount")
        val _columnIndexOfDueAmount: Int = getColumnIndexOrThrow(_stmt, "dueAmount")
        val _columnIndexOfOverdueAmount: Int = getColumnIndexOrThrow(_stmt, "overdueAmount")
        val _columnIndexOfIsOverdue: Int = getColumnIndexOrThrow(_stmt, "isOverdue")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: PendingFeeEntity?
        if (_stmt.step()) {
          val _tmpStudentId: String
          _tmpStudentId = _stmt.getText(_columnIndexOfStudentId)
          val _tmpMonth: String
          _tmpMonth = _stmt.getText(_columnIndexOfMonth)
          val _tmpStudentName: String
          _tmpStudentName = _stmt.getText(_columnIndexOfStudentName)
          val _tmpMemberCode: String
          _tmpMemberCode = _stmt.getText(_columnIndexOfMemberCode)
          val _tmpSubscriptionCode: String
          _tmpSubscriptionCode = _stmt.getText(_columnIndexOfSubscriptionCode)
          val _tmpTotalAmount: Double
          _tmpTotalAmount = _stmt.getDouble(_columnIndexOfTotalAmount)
          val _tmpPaidAmount: Double
          _tmpPaidAmount = _stmt.getDouble(_columnIndexOfPaidAmount)
          val _tmpDueAmount: Double
          _tmpDueAmount = _stmt.getDouble(_columnIndexOfDueAmount)
          val _tmpOverdueAmount: Double
          _tmpOverdueAmount = _stmt.getDouble(_columnIndexOfOverdueAmount)
          val _tmpIsOverdue: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOverdue).toInt()
          _tmpIsOverdue = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = PendingFeeEntity(_tmpStudentId,_tmpMonth,_tmpStudentName,_tmpMemberCode,_tmpSubscriptionCode,_tmpTotalAmount,_tmpPaidAmount,_tmpDueAmount,_tmpOverdueAmount,_tmpIsOverdue,_tmpStatus,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getFeesForMonth(month: String): List<PendingFeeEntity> {
    val _sql: String = """
        |
        |        SELECT *
        |        FROM pending_fees
        |        WHERE month = ?
        |        ORDER BY studentName COLLATE NOCASE ASC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, month)
        val _columnIndexOfStudentId: Int = getColumnIndexOrThrow(_stmt, "studentId")
        val _columnIndexOfMonth: Int = getColumnIndexOrThrow(_stmt, "month")
        val _columnIndexOfStudentName: Int = getColumnIndexOrThrow(_stmt, "studentName")
        val _columnIndexOfMemberCode: Int = getColumnIndexOrThrow(_stmt, "memberCode")
        val _columnIndexOfSubscriptionCode: Int = getColumnIndexOrThrow(_stmt, "subscriptionCode")
        val _columnIndexOfTotalAmount: Int = getColumnIndexOrThrow(_stmt, "totalAmount")
        val _columnIndexOfPaidAmount: Int = getColumnIndexOrThrow(_stmt, "paidAmount")
        val _columnIndexOfDueAmount: Int = getColumnIndexOrThrow(_stmt, "dueAmount")
        val _columnIndexOfOverdueAmount: Int = getColumnIndexOrThrow(_stmt, "overdueAmount")
        val _columnIndexOfIsOverdue: Int = getColumnIndexOrThrow(_stmt, "isOverdue")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<PendingFeeEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingFeeEntity
          val _tmpStudentId: String
          _tmpStudentId = _stmt.getText(_columnIndexOfStudentId)
          val _tmpMonth: String
          _tmpMonth = _stmt.getText(_columnIndexOfMonth)
          val _tmpStudentName: String
          _tmpStudentName = _stmt.getText(_columnIndexOfStudentName)
          val _tmpMemberCode: String
          _tmpMemberCode = _stmt.getText(_columnIndexOfMemberCode)
          val _tmpSubscriptionCode: String
          _tmpSubscriptionCode = _stmt.getText(_columnIndexOfSubscriptionCode)
          val _tmpTotalAmount: Double
          _tmpTotalAmount = _stmt.getDouble(_columnIndexOfTotalAmount)
          val _tmpPaidAmount: Double
          _tmpPaidAmount = _stmt.getDouble(_columnIndexOfPaidAmount)
          val _tmpDueAmount: Double
          _tmpDueAmount = _stmt.getDouble(_columnIndexOfDueAmount)
          val _tmpOverdueAmount: Double
          _tmpOverdueAmount = _stmt.getDouble(_columnIndexOfOverdueAmount)
          val _tmpIsOverdue: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOverdue).toInt()
          _tmpIsOverdue = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = PendingFeeEntity(_tmpStudentId,_tmpMonth,_tmpStudentName,_tmpMemberCode,_tmpSubscriptionCode,_tmpTotalAmount,_tmpPaidAmount,_tmpDueAmount,_tmpOverdueAmount,_tmpIsOverdue,_tmpStatus,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countForMonth(month: String): Int {
    val _sql: String = """
        |
        |        SELECT COUNT(*)
        |        FROM pending_fees
        |        WHERE month = ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, month)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteMonth(month: String): Unit {
    val _sql: String = """
        |
        |        DELETE FROM pending_fees
        |        WHERE month = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, month)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteBeforeMonth(month: String): Unit {
    val _sql: String = """
        |
        |        DELETE FROM pending_fees
        |        WHERE month < ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, month)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
