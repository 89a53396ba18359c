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
 * Each lambda is a val in an object, so it is built once on first access and the same instance is
 * passed on every use. The receiver type decides which slots it fits, so changing it breaks the
 * call sites that pass it.
 */
internal object BranchesTexts {
  /**
   * The RowScope receiver means this can only be passed where a RowScope content lambda is
   * expected.
   */
  public val refreshButton: @Composable() (RowScope.() -> Unit) = 
      @Composable
      {
        Text("""Atualizar""")
      }
    
  
  /**
   * The colour is read from MaterialTheme.colorScheme.error when composed, so it follows the
   * active theme rather than a fixed value.
   */
  public val offlineNotice: @Composable() (LazyItemScope.() -> Unit) = 
      @Composable
      {
        Text(
          text = """Consulta salva no aparelho. A conexão é necessária para confirmar movimentos entre lojas.""",
          color = MaterialTheme.colorScheme.error
        )
      }
    
  
  /**
   * The LazyItemScope receiver ties this to a lazy list item slot; it cannot be used as row
   * content.
   */
  public val progressBar: @Composable() (LazyItemScope.() -> Unit) = 
      @Composable
      {
        // No progress value is given, so the bar is indeterminate and shows activity, not a
        // percentage. fillMaxWidth stretches it across the item.
        LinearProgressIndicator(
          modifier = Modifier.fillMaxWidth()
        )
      }
    
  
  public val linkCompanyButton: @Composable() (RowScope.() -> Unit) = 
      @Composable
      {
        Text(
          text = """Vincular outra empresa"""
        )
      }
    
  
  public val noLinkedStoresNotice: @Composable() (LazyItemScope.() -> Unit) = 
      @Composable
      {
        Text(
          text = """Nenhuma loja vinculada. Use o código da empresa para enviar um convite."""
        )
      }
    
  
  public val acceptLinkButton: @Composable() (RowScope.() -> Unit) = 
      @Composable
      {
        Text(
          text = """Aceitar vínculo"""
        )
      }
    
  
  public val browseCatalogButton: @Composable() (RowScope.() -> Unit) = 
      @Composable
      {
        Text(
          text = """Consultar cadastros e estoque"""
        )
      }
    
  
  public val selectStoreNotice: @Composable() (LazyItemScope.() -> Unit) = 
      @Composable
      {
        Text(
          text = """Selecione uma loja vinculada para consultar."""
        )
      }
    
  
  /**
   * This has no receiver, so it fits plain composable slots but not ones that require RowScope or
   * LazyItemScope.
   */
  public val liveSearchLabel: @Composable() (() -> Unit) = 
      @Composable
      {
        Text(
          text = """Pesquisa em tempo real · nome, código ou telefone"""
        )
      }
    
  
  public val requestStockButton: @Composable() (RowScope.() -> Unit) = 
      @Composable
      {
        Text(
          text = """Solicitar estoque"""
        )
      }
    
  
  public val noRecordsNotice: @Composable() (LazyItemScope.() -> Unit) = 
      @Composable
      {
        Text(
          text = """Nenhum cadastro neste filtro."""
        )
      }
    
  
  public val previousPageButton: @Composable() (RowScope.() -> Unit) = 
      @Composable
      {
        Text(
          text = """Anterior"""
        )
      }
    
  
  public val nextPageButton: @Composable() (RowScope.() -> Unit) = 
      @Composable
      {
        Text(
          text = """Próxima"""
        )
      }
    
  
  public val readOnlyNotice: @Composable() (LazyItemScope.() -> Unit) = 
      @Composable
      {
        // Bold weight makes this line stand out from the neighbouring list text.
        Text(
          text = """Somente consulta. As contas permanecem na empresa de origem e não são duplicadas.""",
          fontWeight = FontWeight.Bold
        )
      }
    
  
  public val noTransfersNotice: @Composable() (LazyItemScope.() -> Unit) = 
      @Composable
      {
        Text(
          text = """Nenhuma transferência registrada."""
        )
      }
    
  
  public val understoodButton: @Composable() (RowScope.() -> Unit) = 
      @Composable
      {
        Text(
          text = """Entendi"""
        )
      }
    
  
  public val checkOperationTitle: @Composable() (() -> Unit) = 
      @Composable
      {
        Text(
          text = """Confira a operação"""
        )
      }
    
  
  public val otherCompanyCodeLabel: @Composable() (() -> Unit) = 
      @Composable
      {
        Text(
          text = """Código da outra empresa"""
        )
      }
    
  
  public val sendInviteButton: @Composable() (RowScope.() -> Unit) = 
      @Composable
      {
        Text(
          text = """Enviar convite"""
        )
      }
    
  
  public val confirmDispatchButton: @Composable() (RowScope.() -> Unit) = 
      @Composable
      {
        Text(
          text = """Confirmar saída e descontar estoque"""
        )
      }
    
  
  public val confirmReceiptButton: @Composable() (RowScope.() -> Unit) = 
      @Composable
      {
        Text(
          text = """Confirmar recebimento e entrada"""
        )
      }
    
  
  public val cancelRequestButton: @Composable() (RowScope.() -> Unit) = 
      @Composable
      {
        Text(
          text = """Cancelar solicitação"""
        )
      }
    
  
  public val noteLabel: @Composable() (() -> Unit) = 
      @Composable
      {
        Text(
          text = """Observação / motivo"""
        )
      }
    
  
  public val registerRequestButton: @Composable() (RowScope.() -> Unit) = 
      @Composable
      {
        Text(
          text = """Registrar solicitação"""
        )
      }
    
  
}
