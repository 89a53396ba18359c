package com.cyvilio.android

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf

// MobileFinanceScreen calls these as plain functions and FinanceStatementPdf calls the money and
// date helpers as extensions; both forms lead to the one declared in MobileFinance.kt.
fun isReceivable(entry: FinanceSummary): Boolean = entry.isReceivable
fun isCancelled(entry: FinanceSummary): Boolean = entry.isCancelled
fun isOverdue(entry: FinanceSummary): Boolean = entry.isOverdue()
fun matches(entry: FinanceSummary, query: String): Boolean = entry.matches(query)
fun Long.mobileMoney(): String = mobileMoney(this)
fun String.mobileDate(): String = mobileDate(this)

/** The key MobileFinanceScreen's single-entry view selects an entry by: its id. */
fun financeDetailKey(entry: FinanceSummary): String = entry.id

/** FinanceSummary.kind values: an expense is what SaveAccountRequest sends as "payable". */
object FinanceKind {
    const val EXPENSE = "payable"
}

/** Writes the statement PDF to the picked document and returns the message to show. */
internal suspend fun saveFinancePdf(context: Context, company: String, rows: List<FinanceSummary>, uri: Uri): String =
    mutableStateOf("").also { saveFinanceStatement(context, company, rows, uri, it) }.value

/** Opens the share sheet with the statement PDF; returns the failure message, blank when shared. */
internal suspend fun shareFinancePdf(context: Context, company: String, rows: List<FinanceSummary>): String =
    mutableStateOf("").also { shareStatement(context, company, rows, it) }.value
