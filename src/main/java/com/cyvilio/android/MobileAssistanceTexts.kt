/*
 * Supplies the fixed Portuguese wording of the assistance screen as composable lambdas, so the
 * screen can pass each one straight into a slot instead of building text inline. Each lambda's
 * receiver type follows the slot it fills: LazyItemScope for list items, RowScope for button
 * content, and no receiver for text-field label slots. Sizes and weights are set here, so the
 * screen's heading hierarchy is decided in this object.
 */
package com.cyvilio.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared, state-free composable lambdas used by the assistance screen.
internal object MobileAssistanceTexts {
    /**
     * At 25.sp this is the top heading, larger than the 19.sp section headings below.
     */
    internal val header: @Composable LazyItemScope.() -> Unit = {
                Text(
                    text = "Assistência técnica",
                    fontSize = 25.sp,
                    fontWeight = FontWeight.Bold
                )
            }

    internal val intro: @Composable LazyItemScope.() -> Unit = {
                Text(text = "Cliente, aparelho, peças e acompanhamento da ordem. As ordens ficam salvas neste aparelho e nesta empresa.")
            }

    /**
     * The RowScope receiver matches a Material3 Button content slot, so this and the other button
     * lambdas can be passed as button content unchanged.
     */
    internal val newOrderButton: @Composable RowScope.() -> Unit = {
                Text(text = "Receber aparelho • nova ordem")
            }

    /**
     * With no receiver it fits a label-style slot, such as a text field label.
     */
    internal val orderSearchLabel: @Composable () -> Unit = {
                Text(text = "Cliente, telefone, aparelho, série ou OS")
            }

    /**
     * The 20.dp padding keeps the empty-filter message from sitting flush against the list edges.
     */
    internal val noOrdersNotice: @Composable LazyItemScope.() -> Unit = {
                Text(
                    text = "Nenhuma ordem neste filtro.",
                    modifier = Modifier.padding(20.dp)
                )
            }

    internal val closeButton: @Composable RowScope.() -> Unit = {
                Text(text = "Fechar")
            }

    internal val customerAndDeviceHeader: @Composable LazyItemScope.() -> Unit = {
                Text(
                    text = "Cliente e aparelho",
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold
                )
            }

    /**
     * Emits two Texts in one item: the section heading and a bodySmall note saying stock moves at
     * sale time.
     */
    internal val partsAndServicesHeader: @Composable LazyItemScope.() -> Unit = {
                Text(
                    text = "Peças e serviços",
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Itens do catálogo preservam tipo, unidade e identificação. O estoque é movimentado na venda.",
                    style = MaterialTheme.typography.bodySmall
                )
            }

    internal val searchItemButton: @Composable RowScope.() -> Unit = {
                Text(text = "Pesquisar produto ou serviço")
            }

    internal val removeButton: @Composable RowScope.() -> Unit = {
                Text(text = "Remover")
            }

    /**
     * Points payment follow-up to the quotes section when items come from a quote.
     */
    internal val linkedToQuoteNotice: @Composable LazyItemScope.() -> Unit = {
                Text(text = "Os itens estão vinculados a um orçamento. Para evitar cobrança em dobro, acompanhe o pagamento em Orçamentos.")
            }

    internal val saveOrderButton: @Composable RowScope.() -> Unit = {
                Text(text = "Salvar ordem")
            }

    internal val goToChargeButton: @Composable RowScope.() -> Unit = {
                Text(text = "Ir para cobrança")
            }

    internal val finishButton: @Composable RowScope.() -> Unit = {
                Text(text = "Concluir")
            }

    /**
     * Label for the catalogue item search, the counterpart of orderSearchLabel.
     */
    internal val itemSearchLabel: @Composable () -> Unit = {
                Text(text = "Digite nome, código ou documento")
            }
}
