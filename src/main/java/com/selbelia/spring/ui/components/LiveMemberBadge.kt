/*
 * A small rounded badge with an icon and a label, used for DJ, MJ and CHOICE next to a chat name.
 */
package com.selbelia.spring.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selbelia.spring.ui.theme.SpringCharcoal

@Composable
fun LiveMemberBadge(
    label: String,
    containerColor: Color,
    icon: ImageVector,
    contentColor: Color = SpringCharcoal,
) {
    Surface(shape = RoundedCornerShape(6.dp), color = containerColor, contentColor = contentColor) {
        Row(
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(10.dp))
            Text(label, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
        }
    }
}
