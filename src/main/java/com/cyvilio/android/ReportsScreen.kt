package com.cyvilio.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import org.json.JSONObject

/** The "reports" screen: the operations report between two dates, filtered by device, operator and cash shift. */
@Composable
internal fun ReportsScreen(viewModel: MainViewModel, ui: AppUiState, modifier: Modifier) {
    var from by rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    var to by rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    var devices by remember { mutableStateOf(emptySet<String>()) }
    var operators by remember { mutableStateOf(emptySet<String>()) }
    var shifts by remember { mutableStateOf(emptySet<String>()) }
    LaunchedEffect(Unit) { viewModel.refreshEmployees() }
    val report = ui.operationsReport
    Column(modifier.verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Field(from, "De (AAAA-MM-DD)") { from = it.take(10) }
        Field(to, "Até (AAAA-MM-DD)") { to = it.take(10) }
        ReportFilter("Aparelhos", ui.devices.map { ReportFilterOption(it.id, it.name) }, devices) { devices = it }
        ReportFilter("Operadores", ui.employees.map { ReportFilterOption(it.id, it.name) }, operators) { operators = it }
        ReportFilter("Turnos de caixa", objects168(report?.optJSONArray("shifts")).map {
            ReportFilterOption(it.optString("id"), "${it.optString("operatorName")} · ${it.optString("openedAt").take(16)} · ${it.optString("status")}")
        }, shifts) { shifts = it }
        Button(onClick = { viewModel.loadOperationsReport(from, to, devices.toList(), operators.toList(), shifts.toList()) }, enabled = !ui.operationsReportLoading) {
            Text("Gerar relatório")
        }
        report?.let { ReportResult(it) }
    }
}

@Composable
private fun ReportFilter(title: String, options: List<ReportFilterOption>, selected: Set<String>, onChange: (Set<String>) -> Unit) {
    if (options.isEmpty()) return
    Text(title, fontWeight = FontWeight.Bold)
    // Bounded so the list sits inside the scrolling column; every option is composed.
    LazyColumn(Modifier.heightIn(max = 800.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        items(options.size, key = ReportMultiChoiceKey({ it.value }, options), contentType = ReportMultiChoiceContentType(ReportMultiChoiceNoContentType, options)) { index ->
            ReportMultiChoiceItem(options, selected, onChange).invoke(this, index)
        }
    }
}

@Composable
private fun ReportResult(report: JSONObject) {
    val totals = report.optJSONObject("totals") ?: JSONObject()
    Text("Vendas: ${totals.optInt("salesCount")} · ${money(totals.optLong("grossCents"))}", fontWeight = FontWeight.Bold)
    Text("Ticket médio: ${money(totals.optLong("averageTicketCents"))} · Lucro: ${money(totals.optLong("profitCents"))}")
    Text("Canceladas: ${totals.optInt("cancelledCount")} · ${money(totals.optLong("cancelledCents"))}")
    objects168(report.optJSONArray("payments")).forEach { Text("${it.optString("label")}: ${money(it.optLong("totalCents"))} (${it.optInt("count")})") }
    objects168(report.optJSONArray("operators")).forEach { Text("Operador ${it.optString("name")}: ${money(it.optLong("totalCents"))}", color = Muted) }
    objects168(report.optJSONArray("shifts")).forEach {
        Text("Caixa ${it.optString("status")}: abertura ${money(it.optLong("openingCents"))}" +
            if (it.has("closingCents")) " · fechamento ${money(it.optLong("closingCents"))}" else "", color = Muted)
    }
}
