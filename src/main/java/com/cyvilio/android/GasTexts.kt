package com.cyvilio.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared, stateless composable lambdas used by the orders and deliveries screens.
internal object GasTexts {
    /**
     * Lambdas with a RowScope receiver fill button content slots, so an icon and text placed
     * together line up horizontally.
     */
    internal val understoodButton: @Composable RowScope.() -> Unit = { Text(text = "Entendi") }

    /**
     * Lambdas with a LazyItemScope receiver are emitted as items of a lazy list. Each one is a
     * single shared instance, so recomposition reuses the same lambda.
     */
    internal val offlineNotice: @Composable LazyItemScope.() -> Unit = {

        Text(text = "Sem conexão · exibindo a última consulta. Conecte para confirmar alterações.", color = MaterialTheme.colorScheme.error)
    }

    /**
     * Full width makes the indeterminate bar span the list row instead of shrinking to its minimum
     * size.
     */
    internal val progressBar: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    internal val header: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Pedidos e entregas", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text(text = "Clientes, recebimentos e entregadores em um só lugar.")
    }

    /**
     * The icon has no content description because the Text beside it already labels the button, so
     * screen readers announce "Atualizar" once rather than twice.
     */
    internal val refreshButton: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Refresh, contentDescription = null)
        Text(text = "Atualizar")
    }

    internal val newOrderButton: @Composable RowScope.() -> Unit = { Text(text = "Novo pedido no PDV") }

    internal val noOrdersNotice: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Nenhum pedido neste filtro.", modifier = Modifier.padding(20.dp))
    }

    /**
     * Plain () -> Unit lambdas fill label, placeholder and icon slots, which take no receiver
     * scope.
     */
    internal val customersChip: @Composable () -> Unit = { Text(text = "Clientes e recompra") }

    internal val customerSearchLabel: @Composable () -> Unit = { Text(text = "Buscar por nome ou telefone") }

    internal val orderSearchLabel: @Composable () -> Unit = { Text(text = "Nome, telefone ou pedido") }

    /**
     * The description is null here because the search field's label and placeholder already
     * describe it.
     */
    internal val searchIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Search, contentDescription = null) }

    /**
     * The placeholder asks for dates in year-month-day order, matching the "Até" field below.
     */
    internal val fromDateLabel: @Composable () -> Unit = { Text(text = "De · AAAA-MM-DD") }

    internal val toDateLabel: @Composable () -> Unit = { Text(text = "Até · AAAA-MM-DD") }

    internal val allDriversChip: @Composable () -> Unit = { Text(text = "Todos entregadores") }

    internal val markDeliveredButton: @Composable RowScope.() -> Unit = { Text(text = "Marcar como entregue") }

    internal val driverCopyButton: @Composable RowScope.() -> Unit = { Text(text = "Via entregador") }

    internal val cancelDeliveryButton: @Composable RowScope.() -> Unit = { Text(text = "Cancelar entrega · PIN e motivo") }

    internal val editOrderButton: @Composable RowScope.() -> Unit = { Text(text = "Editar pedido") }

    internal val customerReceiptButton: @Composable RowScope.() -> Unit = { Text(text = "Cupom cliente") }

    internal val changeForLabel: @Composable () -> Unit = { Text(text = "Troco para R$ · opcional") }

    internal val deliveryNotesLabel: @Composable () -> Unit = { Text(text = "Observações da entrega") }

    /**
     * These stepper icons stand alone with no text, so their content descriptions are the only
     * accessible label for the decrease and increase buttons.
     */
    internal val decreaseIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Remove, contentDescription = "Diminuir") }

    internal val increaseIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Add, contentDescription = "Aumentar") }

    internal val confirmDispatchButton: @Composable RowScope.() -> Unit = { Text(text = "Confirmar saída") }

    internal val payNowChip: @Composable () -> Unit = { Text(text = "Pagar agora") }

    internal val payOnDeliveryChip: @Composable () -> Unit = { Text(text = "Na entrega") }

    internal val cashReceivedLabel: @Composable () -> Unit = { Text(text = "Valor recebido em dinheiro") }

    internal val dispatchNotesLabel: @Composable () -> Unit = { Text(text = "Observações da saída") }

    internal val driverNameLabel: @Composable () -> Unit = { Text(text = "Nome *") }

    internal val driverPhoneLabel: @Composable () -> Unit = { Text(text = "Telefone · opcional") }

    internal val driverVehicleLabel: @Composable () -> Unit = { Text(text = "Veículo / modelo · opcional") }

    internal val driverPlateLabel: @Composable () -> Unit = { Text(text = "Placa · opcional") }

    internal val saveDriverButton: @Composable RowScope.() -> Unit = { Text(text = "Salvar entregador") }

    internal val registerDriverNowButton: @Composable RowScope.() -> Unit = { Text(text = "Cadastrar entregador agora") }

    internal val registerCustomerNowButton: @Composable RowScope.() -> Unit = { Text(text = "Cadastrar cliente agora") }

    internal val adminPinLabel: @Composable () -> Unit = { Text(text = "PIN do administrador") }

    internal val cancelReasonLabel: @Composable () -> Unit = { Text(text = "Motivo do cancelamento") }

    internal val confirmCancelButton: @Composable RowScope.() -> Unit = { Text(text = "Confirmar cancelamento") }

    /**
     * This is an icon-only close control, so "Fechar" is its only accessible name.
     */
    internal val closeIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Close, contentDescription = "Fechar") }

    internal val registerDriverButton: @Composable RowScope.() -> Unit = { Text(text = "Cadastrar entregador") }

    internal val checkOperationTitle: @Composable () -> Unit = { Text(text = "Confira a operação") }
}
