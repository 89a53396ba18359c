/*
 * Renders one partner link as a padded column: the partner name, a status line, and at most one
 * action button chosen by the link's status. The state holders passed in are shared with the
 * surrounding screen, and the card only hands them on to its click handlers. Accepting goes
 * through BranchesAcceptInvite, which gets the coroutine scope, view model and the other, busy,
 * error and overview holders. Selecting goes through BranchesSelectLink, which gets the other,
 * selected and tab holders.
 */
package com.cyvilio.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class BranchesPartnerCard(
    private val link: JSONObject,
    private val tenant: String,
    private val scope: CoroutineScope,
    private val vm: MainViewModel,
    private val overview: MutableState<JSONObject?>,
    private val other: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val selected: MutableState<Map<String, JSONObject>?>,
    private val tab: MutableState<String>,
    ) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = partnerNameOf(tenant, link),
                fontWeight = FontWeight.Bold,
            )
            // Any status other than "active" shows the pending text, so an unknown status such as
            // "revoked" reads as awaiting acceptance but gets no button, because neither condition
            // below matches it.
            Text(
                text = if (link.optString("status") == "active") {
                    "Vínculo ativo"
                } else {
                    "Convite aguardando aceite"
                },
            )
            // Only the invited tenant can accept a pending invite.
            if (link.optString("status") == "pending" && link.optString("inviterTenant") != tenant) {
                // The button is disabled while busy.value is true, and reading busy here
                // recomposes the button when that state changes.
                Button(
                    onClick = remember(scope, vm, overview, link) {
                        BranchesAcceptInvite(
                            link = link,
                            scope = scope,
                            other = other,
                            busy = busy,
                            error = error,
                            vm = vm,
                            overview = overview,
                        )
                    },
                    enabled = !busy.value,
                ) {
                    BranchesAcceptLabel()
                }
            }
            // Only active links can be selected, and a pending link never shows both buttons.
            if (link.optString("status") == "active") {
                OutlinedButton(
                    onClick = remember(tenant, link) {
                        BranchesSelectLink(
                            link = link,
                            tenant = tenant,
                            other = other,
                            selected = selected,
                            tab = tab,
                        )
                    }
                ) {
                    BranchesSelectLabel()
                }
            }
        }
    }
}
