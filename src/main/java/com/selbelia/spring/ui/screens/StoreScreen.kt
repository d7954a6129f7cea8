/*
 * The store destination: the Sp balance and the top-up packages, which stay disabled because
 * top-ups are unavailable in this build, and the exchangeable Sp with the way to exchange it, and
 * the Sp history. openReceiveTab opens the exchangeable side first.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selbelia.spring.model.SpEconomy
import com.selbelia.spring.model.SpPackage
import com.selbelia.spring.ui.components.formatIdr
import com.selbelia.spring.ui.components.localizedUiText
import com.selbelia.spring.ui.theme.SpringSlate
import com.selbelia.spring.viewmodel.SpringUiState

// Top-up price points in IDR; each credits what SpEconomy allows for that price.
private val storePackages = listOf(10_000, 50_000, 100_000, 500_000).map { price ->
    SpPackage(id = "sp_$price", title = "${SpEconomy.spCreditedForTopUp(price)} Sp", spAmount = SpEconomy.spCreditedForTopUp(price), bonusAmount = 0, priceDisplay = formatIdr(price))
}

@Composable
fun StoreScreen(uiState: SpringUiState, openReceiveTab: Boolean, onBack: () -> Unit, onExchange: () -> Unit) {
    var receiveTab by rememberSaveable { mutableStateOf(openReceiveTab) }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = localizedUiText("Back")) }
            Text(localizedUiText("Spring Store"), style = MaterialTheme.typography.titleLarge)
        }
        TabRow(selectedTabIndex = if (receiveTab) 1 else 0) {
            Tab(selected = !receiveTab, onClick = { receiveTab = false }, text = { Text(localizedUiText("My Sp")) })
            Tab(selected = receiveTab, onClick = { receiveTab = true }, text = { Text(localizedUiText("Receive Sp")) })
        }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            if (!receiveTab) {
                item {
                    ListItem(
                        headlineContent = { Text(localizedUiText("Current Balance")) },
                        trailingContent = { Text("${uiState.spBalance} Sp", fontWeight = FontWeight.Bold) },
                    )
                }
                items(storePackages.size) { index ->
                    val pack = storePackages[index]
                    ListItem(
                        headlineContent = { Text(pack.title) },
                        // No purchase path exists, so the price button stays disabled.
                        trailingContent = { Button(onClick = {}, enabled = false) { Text(pack.priceDisplay) } },
                    )
                }
            } else {
                item {
                    ListItem(
                        headlineContent = { Text(localizedUiText("Exchangeable Sp")) },
                        trailingContent = { Text("${uiState.exchangeableSp} Sp", fontWeight = FontWeight.Bold) },
                    )
                }
                item { OutlinedButton(onClick = onExchange, modifier = Modifier.fillMaxWidth()) { Text(localizedUiText("Exchange Sp")) } }
            }
            item { Text(localizedUiText("History"), style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(vertical = 8.dp)) }
            items(uiState.transactions.size) { index ->
                val tx = uiState.transactions[index]
                ListItem(
                    headlineContent = { Text(tx.title) },
                    supportingContent = { Text("${tx.subtitle} · ${tx.timestamp}", color = SpringSlate) },
                    trailingContent = { Text((if (tx.isCredit) "+" else "-") + "${kotlin.math.abs(tx.deltaSp)} Sp") },
                )
            }
        }
    }
}
