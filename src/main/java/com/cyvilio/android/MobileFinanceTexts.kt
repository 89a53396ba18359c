/*
 * Holds fixed Portuguese captions for finance screen controls as composable lambdas, so screens
 * can pass them straight into Compose slots. The receiver type of each lambda decides where it
 * fits: RowScope lambdas go into button content, LazyItemScope lambdas into lazy list items, and
 * the plain lambda into a label slot. As top-level vals, each lambda is created once and then
 * shared.
 */
package com.cyvilio.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The RowScope receiver matches the content parameter of Material3 buttons, so this lambda can be
 * passed as button content without a wrapper.
 */
internal val financeRefreshButton: @Composable RowScope.() -> Unit = { Text(text = "Atualizar") }

internal val financeClearButton: @Composable RowScope.() -> Unit = { Text(text = "Limpar") }

/**
 * With no receiver, this lambda matches a text field's label slot.
 */
internal val financeFilterLabel: @Composable () -> Unit = { Text(text = "Cliente, telefone, venda ou conta") }

/**
 * The LazyItemScope receiver lets this lambda serve as the content of a lazy list item, and the
 * 16.dp padding keeps the empty-filter message away from the list edges.
 */
internal val financeNoAccountsNotice: @Composable LazyItemScope.() -> Unit = { Text(text = "Nenhuma conta neste filtro. Tente outro nome ou consulte o histórico.", modifier = Modifier.padding(16.dp)) }

internal val financeCreateAccountButton: @Composable RowScope.() -> Unit = { Text(text = "Criar conta manual") }

internal val financeConfirmButton: @Composable RowScope.() -> Unit = { Text(text = "Confirmar") }

internal val financeBackButton: @Composable RowScope.() -> Unit = { Text(text = "Voltar") }

internal val financeCloseButton: @Composable RowScope.() -> Unit = { Text(text = "Fechar") }

internal val financeEditAccountButton: @Composable RowScope.() -> Unit = { Text(text = "Editar conta") }

/**
 * The bodySmall style sets this balance disclaimer in small type, below the main statement rows.
 */
internal val financeStatementNotice: @Composable LazyItemScope.() -> Unit = { Text(text = "Extrato de consulta, sem valor fiscal. O saldo corresponde à última sincronização.", style = MaterialTheme.typography.bodySmall) }

internal val financeSavePdfButton: @Composable RowScope.() -> Unit = { Text(text = "Salvar PDF") }

internal val financeShareButton: @Composable RowScope.() -> Unit = { Text(text = "Compartilhar") }

internal val financeCheckBalanceButton: @Composable RowScope.() -> Unit = { Text(text = "Consultar saldo atualizado") }
