/*
 * The exchange destination: the exchangeable Sp and the IDR payout an amount would bring. An
 * amount below the minimum or above the exchangeable Sp cannot be exchanged.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selbelia.spring.model.SpEconomy
import com.selbelia.spring.ui.components.formatIdr
import com.selbelia.spring.ui.components.localizedUiText
import com.selbelia.spring.ui.theme.SpringLiveRed

@Composable
fun ExchangeScreen(onBack: () -> Unit) {
    val model = activitySpringViewModel()
    val state by model.uiState.collectAsStateWithLifecycle()
    var amountText by rememberSaveable { mutableStateOf("") }
    val amount = amountText.toIntOrNull() ?: 0
    Column(Modifier.fillMaxSize().statusBarsPadding(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = localizedUiText("Back")) }
            Text(localizedUiText("Exchange Sp"), style = MaterialTheme.typography.titleLarge)
        }
        ListItem(
            headlineContent = { Text(localizedUiText("Exchangeable Sp")) },
            trailingContent = { Text("${state.exchangeableSp} Sp", fontWeight = FontWeight.Bold) },
        )
        OutlinedTextField(
            value = amountText,
            onValueChange = { text -> amountText = text.filter { it.isDigit() }.take(9) },
            label = { Text("Sp (min ${SpEconomy.MIN_DJ_EXCHANGE_SP})") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        )
        val allowed = SpEconomy.canExchange(amount, state.exchangeableSp)
        ListItem(
            headlineContent = { Text(localizedUiText("Cash exchange")) },
            trailingContent = {
                Text(formatIdr(SpEconomy.djPayoutIdr(amount)), fontWeight = FontWeight.Bold, color = if (allowed) MaterialTheme.colorScheme.onSurface else SpringLiveRed)
            },
        )
    }
}
