/*
 * Supplies the fixed Portuguese text and a progress bar for a screen about linked stores, stock
 * requests and transfers, each held as a composable lambda in a property rather than as a
 * function. The receiver type of each lambda decides where it fits: RowScope ones match the
 * content slot of Material 3 buttons, LazyItemScope ones are meant as LazyColumn or LazyRow item
 * content, and receiver-less ones suit plain label or title slots. Nothing here is mutable, so
 * callers can use these in any order.
 */
package com.cyvilio.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

/**
 * As an object, each lambda is created once and the same instance is returned on every access.
 */
internal object BranchesTexts {
  internal val refreshButton: @Composable RowScope.() -> Unit = {
        Text("Atualizar")
      }
    
  
  /**
   * Uses the theme's error color, so the notice takes its color from whichever MaterialTheme wraps
   * the caller.
   */
  internal val offlineNotice: @Composable LazyItemScope.() -> Unit = {
        Text(
          text = "Consulta salva no aparelho. A conexão é necessária para confirmar movimentos entre lojas.",
          color = MaterialTheme.colorScheme.error
        )
      }
    
  
  /**
   * No progress value is passed, so the bar is indeterminate, and fillMaxWidth stretches it across
   * the item's width.
   */
  internal val progressBar: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(
          modifier = Modifier.fillMaxWidth()
        )
      }
    
  
  internal val linkCompanyButton: @Composable RowScope.() -> Unit = {
        Text(
          text = "Vincular outra empresa"
        )
      }
    
  
  internal val noLinkedStoresNotice: @Composable LazyItemScope.() -> Unit = {
        Text(
          text = "Nenhuma loja vinculada. Use o código da empresa para enviar um convite."
        )
      }
    
  
  internal val acceptLinkButton: @Composable RowScope.() -> Unit = {
        Text(
          text = "Aceitar vínculo"
        )
      }
    
  
  internal val browseCatalogButton: @Composable RowScope.() -> Unit = {
        Text(
          text = "Consultar cadastros e estoque"
        )
      }
    
  
  internal val selectStoreNotice: @Composable LazyItemScope.() -> Unit = {
        Text(
          text = "Selecione uma loja vinculada para consultar."
        )
      }
    
  
  /**
   * Has no receiver, so it fits a plain composable slot such as a text field label, and cannot be
   * passed where RowScope button content is expected.
   */
  internal val liveSearchLabel: @Composable () -> Unit = {
        Text(
          text = "Pesquisa em tempo real · nome, código ou telefone"
        )
      }
    
  
  internal val requestStockButton: @Composable RowScope.() -> Unit = {
        Text(
          text = "Solicitar estoque"
        )
      }
    
  
  internal val noRecordsNotice: @Composable LazyItemScope.() -> Unit = {
        Text(
          text = "Nenhum cadastro neste filtro."
        )
      }
    
  
  internal val previousPageButton: @Composable RowScope.() -> Unit = {
        Text(
          text = "Anterior"
        )
      }
    
  
  internal val nextPageButton: @Composable RowScope.() -> Unit = {
        Text(
          text = "Próxima"
        )
      }
    
  
  /**
   * Bold weight sets this notice apart from the others; the text says accounts stay with the
   * originating company and are only viewed here.
   */
  internal val readOnlyNotice: @Composable LazyItemScope.() -> Unit = {
        Text(
          text = "Somente consulta. As contas permanecem na empresa de origem e não são duplicadas.",
          fontWeight = FontWeight.Bold
        )
      }
    
  
  internal val noTransfersNotice: @Composable LazyItemScope.() -> Unit = {
        Text(
          text = "Nenhuma transferência registrada."
        )
      }
    
  
  internal val understoodButton: @Composable RowScope.() -> Unit = {
        Text(
          text = "Entendi"
        )
      }
    
  
  internal val checkOperationTitle: @Composable () -> Unit = {
        Text(
          text = "Confira a operação"
        )
      }
    
  
  internal val otherCompanyCodeLabel: @Composable () -> Unit = {
        Text(
          text = "Código da outra empresa"
        )
      }
    
  
  internal val sendInviteButton: @Composable RowScope.() -> Unit = {
        Text(
          text = "Enviar convite"
        )
      }
    
  
  /**
   * The label says confirming the dispatch deducts stock, so the wording has to stay in line with
   * what the hosting button triggers.
   */
  internal val confirmDispatchButton: @Composable RowScope.() -> Unit = {
        Text(
          text = "Confirmar saída e descontar estoque"
        )
      }
    
  
  /**
   * Receiving-side counterpart of confirmDispatchButton, describing confirmation of receipt and
   * stock entry.
   */
  internal val confirmReceiptButton: @Composable RowScope.() -> Unit = {
        Text(
          text = "Confirmar recebimento e entrada"
        )
      }
    
  
  internal val cancelRequestButton: @Composable RowScope.() -> Unit = {
        Text(
          text = "Cancelar solicitação"
        )
      }
    
  
  internal val noteLabel: @Composable () -> Unit = {
        Text(
          text = "Observação / motivo"
        )
      }
    
  
  /**
   * Like every button text here it only draws text, so click handling and enabled state belong to
   * the Button that hosts it.
   */
  internal val registerRequestButton: @Composable RowScope.() -> Unit = {
        Text(
          text = "Registrar solicitação"
        )
      }
    
  
}
