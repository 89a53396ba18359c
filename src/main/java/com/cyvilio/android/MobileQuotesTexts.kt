/*
 * Supplies the quotes screen's fixed pieces of UI (labels, chip texts, button contents, the
 * empty-list card and a cancel warning) as composable lambdas stored in vals. Each lambda is
 * created once and passed as-is to a slot of a Material 3 component. Each receiver type matches
 * the slot it fits: RowScope for button content, ColumnScope for Card content, LazyItemScope for a
 * lazy-list item, and no receiver for label or text slots. Only emptyListCard builds on another
 * member, using emptyListText as its Card content.
 */
package com.cyvilio.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared, non-capturing composable contents used by the quotes screen.
internal object MobileQuotesTexts {
    internal val backButton: @Composable RowScope.() -> Unit = {
        Text("Voltar")
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it
     * and only the tint from quoteBlue matters.
     */
    internal val receiptIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ReceiptLong, contentDescription = null, tint = quoteBlue)
    }

    internal val proposalTitleLabel: @Composable () -> Unit = {
        Text("T\u00edtulo da proposta")
    }

    /**
     * The label shows the expected date format only; nothing here checks what the user types.
     */
    internal val validUntilLabel: @Composable () -> Unit = {
        Text("V\u00e1lido at\u00e9 \u00b7 AAAA-MM-DD")
    }

    internal val changeCustomerButton: @Composable RowScope.() -> Unit = {
        Text("Trocar")
    }

    internal val customerSearchLabel: @Composable () -> Unit = {
        Text("Buscar cliente \u00b7 opcional")
    }

    /**
     * Each chip has two variants that differ only in FontWeight.Black, so a caller can swap whole
     * lambdas by selection state instead of passing a flag.
     */
    internal val draftChipSelected: @Composable RowScope.() -> Unit = {
        Text("Rascunho", fontSize = 11.sp, fontWeight = FontWeight.Black)
    }

    internal val draftChip: @Composable RowScope.() -> Unit = {
        Text("Rascunho", fontSize = 11.sp)
    }

    internal val pendingApprovalChipSelected: @Composable RowScope.() -> Unit = {
        Text("Pendente de aprova\u00e7\u00e3o", fontSize = 11.sp, fontWeight = FontWeight.Black)
    }

    internal val pendingApprovalChip: @Composable RowScope.() -> Unit = {
        Text("Pendente de aprova\u00e7\u00e3o", fontSize = 11.sp)
    }

    /**
     * The ColumnScope receiver is what allows this to be handed directly to Card's content
     * parameter below, with no wrapping lambda.
     */
    internal val emptyListText: @Composable ColumnScope.() -> Unit = {
        Text(
            "Nenhum or\u00e7amento neste filtro. Monte os itens no PDV e toque em \u2018Salvar como or\u00e7amento\u2019.",
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            color = quoteMuted
        )
    }

    /**
     * The LazyItemScope receiver lets this be passed as the content of a single lazy-list item.
     * The Card reuses emptyListText, so its wording and padding are changed there.
     */
    internal val emptyListCard: @Composable LazyItemScope.() -> Unit = {
        Card(
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            content = emptyListText
        )
    }

    /**
     * This uses the same Share icon as shareButton, but with a 4.dp gap and 11.sp text instead of
     * 5.dp and the default size, which suits a smaller button.
     */
    internal val whatsAppButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Share, contentDescription = null)
        Spacer(Modifier.width(4.dp))
        Text("WhatsApp", fontSize = 11.sp)
    }

    internal val pdfButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Download, contentDescription = null)
        Spacer(Modifier.width(4.dp))
        Text("PDF", fontSize = 11.sp)
    }

    internal val shareButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Share, contentDescription = null)
        Spacer(Modifier.width(5.dp))
        Text("Enviar por e-mail ou outro aplicativo")
    }

    internal val openCustomerLinkButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.OpenInNew, contentDescription = null)
        Spacer(Modifier.width(5.dp))
        Text("Abrir link do cliente")
    }

    internal val retryPublishButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = null)
        Spacer(Modifier.width(5.dp))
        Text("Reenviar publica\u00e7\u00e3o")
    }

    internal val sendForApprovalButton: @Composable RowScope.() -> Unit = {
        Text("Enviar para aprova\u00e7\u00e3o")
    }

    internal val approveButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.CheckCircle, contentDescription = null)
        Spacer(Modifier.width(5.dp))
        Text("Aprovar or\u00e7amento")
    }

    internal val chargeAtRegisterButton: @Composable RowScope.() -> Unit = {
        Text("Cobrar no caixa \u00b7 criar venda", fontWeight = FontWeight.Black)
    }

    /**
     * Only the text gets the explicit color; the icon keeps the button's default content color.
     */
    internal val cancelQuoteButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Close, contentDescription = null)
        Spacer(Modifier.width(5.dp))
        Text("Cancelar or\u00e7amento", color = Color(0xFFA93640))
    }

    /**
     * This has the same wording as cancelQuoteButton but no icon or color override, so changing
     * one label does not change the other.
     */
    internal val confirmCancelButton: @Composable RowScope.() -> Unit = {
        Text("Cancelar or\u00e7amento")
    }

    /**
     * This shows the same "Voltar" text as backButton but is a separate value, so the two can
     * change independently.
     */
    internal val keepQuoteButton: @Composable RowScope.() -> Unit = {
        Text("Voltar")
    }

    /**
     * With no receiver scope, this fits any slot typed as a plain composable lambda.
     */
    internal val cancelWarningText: @Composable () -> Unit = {
        Text("A proposta ficar\u00e1 no hist\u00f3rico como cancelada. Nenhuma venda ser\u00e1 criada.")
    }
}
