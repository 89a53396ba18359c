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
internal object `ComposableSingletons$GasModule168Kt` {
    /**
     * Lambdas with a RowScope receiver fill button content slots, so an icon and text placed
     * together line up horizontally.
     */
    internal val `lambda$_752979644`: @Composable RowScope.() -> Unit = { Text(text = "Entendi") }

    /**
     * Lambdas with a LazyItemScope receiver are emitted as items of a lazy list. Each one is a
     * single shared instance, so recomposition reuses the same lambda.
     */
    internal val `lambda$1798423367`: @Composable LazyItemScope.() -> Unit = {

        Text(text = "Sem conexão · exibindo a última consulta. Conecte para confirmar alterações.", color = MaterialTheme.colorScheme.error)
    }

    /**
     * Full width makes the indeterminate bar span the list row instead of shrinking to its minimum
     * size.
     */
    internal val `lambda$111468991`: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    internal val `lambda$_1007037140`: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Pedidos e entregas", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text(text = "Clientes, recebimentos e entregadores em um só lugar.")
    }

    /**
     * The icon has no content description because the Text beside it already labels the button, so
     * screen readers announce "Atualizar" once rather than twice.
     */
    internal val `lambda$_752874247`: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Refresh, contentDescription = null)
        Text(text = "Atualizar")
    }

    internal val `lambda$_970224777`: @Composable RowScope.() -> Unit = { Text(text = "Novo pedido no PDV") }

    internal val `lambda$537330514`: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Nenhum pedido neste filtro.", modifier = Modifier.padding(20.dp))
    }

    /**
     * Plain () -> Unit lambdas fill label, placeholder and icon slots, which take no receiver
     * scope.
     */
    internal val `lambda$1740376043`: @Composable () -> Unit = { Text(text = "Clientes e recompra") }

    internal val `lambda$_1157835651`: @Composable () -> Unit = { Text(text = "Buscar por nome ou telefone") }

    internal val `lambda$_1748860646`: @Composable () -> Unit = { Text(text = "Nome, telefone ou pedido") }

    /**
     * The description is null here because the search field's label and placeholder already
     * describe it.
     */
    internal val `lambda$_779586984`: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Search, contentDescription = null) }

    /**
     * The placeholder asks for dates in year-month-day order, matching the "Até" field below.
     */
    internal val `lambda$762208374`: @Composable () -> Unit = { Text(text = "De · AAAA-MM-DD") }

    internal val `lambda$527670317`: @Composable () -> Unit = { Text(text = "Até · AAAA-MM-DD") }

    internal val `lambda$798624947`: @Composable () -> Unit = { Text(text = "Todos entregadores") }

    internal val `lambda$1861103758`: @Composable RowScope.() -> Unit = { Text(text = "Marcar como entregue") }

    internal val `lambda$_2138734907`: @Composable RowScope.() -> Unit = { Text(text = "Via entregador") }

    internal val `lambda$812818055`: @Composable RowScope.() -> Unit = { Text(text = "Cancelar entrega · PIN e motivo") }

    internal val `lambda$1919086031`: @Composable RowScope.() -> Unit = { Text(text = "Editar pedido") }

    internal val `lambda$825952462`: @Composable RowScope.() -> Unit = { Text(text = "Cupom cliente") }

    internal val `lambda$191985154`: @Composable () -> Unit = { Text(text = "Troco para R$ · opcional") }

    internal val `lambda$_1913567322`: @Composable () -> Unit = { Text(text = "Observações da entrega") }

    /**
     * These stepper icons stand alone with no text, so their content descriptions are the only
     * accessible label for the decrease and increase buttons.
     */
    internal val `lambda$_1713324590`: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Remove, contentDescription = "Diminuir") }

    internal val `lambda$_1441204549`: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Add, contentDescription = "Aumentar") }

    internal val `lambda$222154392`: @Composable RowScope.() -> Unit = { Text(text = "Confirmar saída") }

    internal val `lambda$318380000`: @Composable () -> Unit = { Text(text = "Pagar agora") }

    internal val `lambda$_1915644535`: @Composable () -> Unit = { Text(text = "Na entrega") }

    internal val `lambda$_1569119216`: @Composable () -> Unit = { Text(text = "Valor recebido em dinheiro") }

    internal val `lambda$_822633170`: @Composable () -> Unit = { Text(text = "Observações da saída") }

    internal val `lambda$2002738280`: @Composable () -> Unit = { Text(text = "Nome *") }

    internal val `lambda$_1646087279`: @Composable () -> Unit = { Text(text = "Telefone · opcional") }

    internal val `lambda$_1991003024`: @Composable () -> Unit = { Text(text = "Veículo / modelo · opcional") }

    internal val `lambda$1959048527`: @Composable () -> Unit = { Text(text = "Placa · opcional") }

    internal val `lambda$_1270453678`: @Composable RowScope.() -> Unit = { Text(text = "Salvar entregador") }

    internal val `lambda$_717946581`: @Composable RowScope.() -> Unit = { Text(text = "Cadastrar entregador agora") }

    internal val `lambda$1187146938`: @Composable RowScope.() -> Unit = { Text(text = "Cadastrar cliente agora") }

    internal val `lambda$1000743340`: @Composable () -> Unit = { Text(text = "PIN do administrador") }

    internal val `lambda$1324443747`: @Composable () -> Unit = { Text(text = "Motivo do cancelamento") }

    internal val `lambda$1170072706`: @Composable RowScope.() -> Unit = { Text(text = "Confirmar cancelamento") }

    /**
     * This is an icon-only close control, so "Fechar" is its only accessible name.
     */
    internal val `lambda$469772185`: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Close, contentDescription = "Fechar") }

    internal val `lambda$_183943631`: @Composable RowScope.() -> Unit = { Text(text = "Cadastrar entregador") }

    internal val `lambda$1765553053`: @Composable () -> Unit = { Text(text = "Confira a operação") }
}
