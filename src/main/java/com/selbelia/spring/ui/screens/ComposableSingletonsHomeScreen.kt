/*
 * Holds fixed home-screen UI fragments as composable values: navigation labels, a round yellow
 * create button, toolbar icons and an empty-feed placeholder. Each lambda is built once, when the
 * object is first used, so every caller gets the same instance. Text comes either from string
 * resources through localizedResource or from English keys passed to localizedUiText. None of the
 * lambdas take parameters, so they carry no per-call data.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.selbelia.spring.R
import com.selbelia.spring.ui.components.EmptyFeedPlaceholder
import com.selbelia.spring.ui.components.localizedResource
import com.selbelia.spring.ui.components.localizedUiText
import com.selbelia.spring.ui.theme.springCharcoal
import com.selbelia.spring.ui.theme.springYellow
import com.selbelia.spring.ui.theme.springYellowDeep

internal object ComposableSingletonsHomeScreen {

  internal val homeNavLabel: @Composable (() -> Unit) = @Composable  {
    Text(text = localizedResource(resId = R.string.nav_home))
  }

  internal val createNavIcon: @Composable (() -> Unit) = @Composable  {
    // The clip comes before the background so the yellow fill is painted inside the circle; in the
    // reverse order the 36dp square would be filled.
    Box(
      modifier = Modifier
        .size(36.dp)
        .clip(shape = CircleShape)
        .background(color = springYellow),
      contentAlignment = Alignment.Center
    ) {
      Icon(
        imageVector = Icons.Filled.Add,
        contentDescription = localizedResource(resId = R.string.nav_create),
        tint = springCharcoal
      )
    }
  }

  internal val createNavLabel: @Composable (() -> Unit) = @Composable  {
    Text(text = localizedResource(resId = R.string.nav_create))
  }

  internal val myInfoNavLabel: @Composable (() -> Unit) = @Composable  {
    Text(text = localizedResource(resId = R.string.nav_my_info))
  }

  /**
   * Only this icon gets the deeper yellow tint; Search and Settings keep the default Icon tint.
   */
  internal val rankingsIcon: @Composable (() -> Unit) = @Composable  {
    Icon(
      imageVector = Icons.Filled.EmojiEvents,
      contentDescription = localizedUiText("Rankings"),
      tint = springYellowDeep
    )
  }

  internal val searchIcon: @Composable (() -> Unit) = @Composable  {
    Icon(
      imageVector = Icons.Filled.Search,
      contentDescription = localizedUiText("Search")
    )
  }

  /**
   * The BoxScope receiver means this can only be invoked as a Box's content, and the explicit 24dp
   * size fixes the icon's size.
   */
  internal val notificationsIcon: @Composable (BoxScope.() -> Unit) = @Composable  {
    Icon(
      imageVector = Icons.Outlined.Notifications,
      contentDescription = localizedUiText ("Notifications"),
      modifier = Modifier.size(24.dp)
    )
  }

  internal val settingsIcon: @Composable (() -> Unit) = @Composable  {
    Icon(
      imageVector = Icons.Outlined.Settings,
      contentDescription = localizedUiText("Settings")
    )
  }

  internal val playIcon: @Composable (() -> Unit) = @Composable  {
    Icon(
      imageVector = Icons.Filled.PlayArrow,
      contentDescription = localizedUiText("Play"),
      tint = springCharcoal
    )
  }

  /**
   * The LazyItemScope receiver lets this be emitted as a lazy-list item, showing the
   * label_empty_feed message.
   */
  internal val emptyFeedItem: @Composable (LazyItemScope.() -> Unit) = @Composable  {
    EmptyFeedPlaceholder(message = localizedResource(resId = R.string.label_empty_feed))
  }
}
