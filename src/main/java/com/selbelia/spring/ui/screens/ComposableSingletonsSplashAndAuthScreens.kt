/*
 * Builds fixed Compose content for the splash and auth screens (icons, field labels, button
 * captions and badges) and keeps each one as a value created once in a singleton object. Callers
 * pass the same instance on every recomposition instead of creating a new lambda each time. Each
 * `() -> Unit` value wraps its body with composableLambdaInstance, which takes an integer key and a
 * tracking flag set to false; that instance can't be cast to a RowScope lambda, so the
 * `RowScope.() -> Unit` values are plain composable lambdas. Plain `() -> Unit` values fill label
 * and icon slots. `RowScope.() -> Unit`
 * values fill row-content slots and ignore the scope. Most text goes through localizedUiText or
 * localizedResource, but a few strings are literals.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selbelia.spring.R
import com.selbelia.spring.ui.components.localizedResource
import com.selbelia.spring.ui.components.localizedUiText
import com.selbelia.spring.ui.theme.springCharcoal
import com.selbelia.spring.ui.theme.springCobalt
import com.selbelia.spring.ui.theme.springDarkRoom

// Shared composable lambdas used by the splash and auth screens.
internal object ComposableSingletonsSplashAndAuthScreens {

  /**
   * The contentDescription is null, so accessibility services skip this icon. The cobalt tint and
   * the 12dp padding are fixed here, not set by the slot that holds it.
   */
  internal val emailIcon: @Composable () -> Unit =
      composableLambdaInstance(1593822954, false) @Composable {
        Icon(
          imageVector = Icons.Filled.AlternateEmail,
          contentDescription = null,
          tint = springCobalt,
          modifier = Modifier.padding(12.dp),
        )
      } as @Composable () -> Unit

  /**
   * The AutoMirrored arrow flips in right-to-left layouts. Unlike the decorative icons here, it
   * carries a localized "Back" description, so screen readers announce it.
   */
  internal val backIconCharcoal: @Composable () -> Unit =
      composableLambdaInstance(-1267766729, false) @Composable {
        Icon(
          imageVector = Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = localizedUiText("Back"),
          tint = springCharcoal,
        )
      } as @Composable () -> Unit

  /**
   * Each field label below passes an English key to localizedUiText and shows the result with the
   * default Text style. Changing a key changes which text is shown.
   */
  internal val djNicknameLabel: @Composable () -> Unit =
      composableLambdaInstance(-1437707209, false) @Composable {
        Text(text = localizedUiText("DJ Nickname"))
      } as @Composable () -> Unit

  internal val usernameLabel: @Composable () -> Unit =
      composableLambdaInstance(-2054271611, false) @Composable {
        Text(text = localizedUiText("Username"))
      } as @Composable () -> Unit

  /**
   * This sentence is a fixed English literal that does not go through localizedUiText, so every
   * language shows it unchanged. Its medium weight, darkroom color and 14dp padding are set here.
   */
  internal val usernamePermanentNotice: @Composable () -> Unit =
      composableLambdaInstance(-374778682, false) @Composable {
        Text(
          text = "Your username is permanent and can only be set once.",
          style = MaterialTheme.typography.bodyMedium,
          fontWeight = FontWeight.Medium,
          color = springDarkRoom,
          modifier = Modifier.padding(14.dp),
        )
      } as @Composable () -> Unit

  internal val emailLabel: @Composable () -> Unit =
      composableLambdaInstance(-710825510, false) @Composable {
        Text(text = localizedUiText("Email"))
      } as @Composable () -> Unit

  /**
   * The RowScope receiver lets this value fill any slot typed `RowScope.() -> Unit`, such as
   * Material 3 button content. The scope parameter is never used.
   */
  internal val backButtonLabel: @Composable RowScope.() -> Unit =
      @Composable {
        Text(text = localizedUiText("Back"))
      }

  internal val exploreHomeFeedButtonLabel: @Composable RowScope.() -> Unit =
      @Composable {
        Text(text = localizedUiText("Explore Home Feed"), fontWeight = FontWeight.Bold)
      }

  /**
   * This is the same back arrow as above but without a tint. Icon then takes LocalContentColor
   * from its container, so the color follows whatever surrounds it.
   */
  internal val backIcon: @Composable () -> Unit =
      composableLambdaInstance(-186104808, false) @Composable {
        Icon(
          imageVector = Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = localizedUiText("Back"),
        )
      } as @Composable () -> Unit

  /**
   * The 16dp check icon has no description and no tint, so it is decorative and takes the
   * surrounding content color.
   */
  internal val checkIcon: @Composable () -> Unit =
      composableLambdaInstance(2014071724, false) @Composable {
        Icon(
          imageVector = Icons.Filled.Check,
          contentDescription = null,
          modifier = Modifier.size(16.dp),
        )
      } as @Composable () -> Unit

  internal val phoneLabel: @Composable () -> Unit =
      composableLambdaInstance(-594521839, false) @Composable {
        Text(text = localizedUiText("Phone"))
      } as @Composable () -> Unit

  internal val confirmPasswordLabel: @Composable () -> Unit =
      composableLambdaInstance(725595000, false) @Composable {
        Text(text = localizedUiText("Confirm Password"))
      } as @Composable () -> Unit

  internal val skipButtonLabel: @Composable RowScope.() -> Unit =
      @Composable {
        Text(text = localizedUiText("Skip"))
      }

  internal val forgotPasswordButtonLabel: @Composable RowScope.() -> Unit =
      @Composable {
        Text(text = localizedUiText("Forgot password?"))
      }

  /**
   * The literal "expired" is drawn in white, bold labelSmall with 7dp horizontal and 3dp vertical
   * padding. No background is drawn here, so any contrast must come from the container.
   */
  internal val expiredBadge: @Composable () -> Unit =
      composableLambdaInstance(-1912062184, false) @Composable {
        Text(
          text = "expired",
          style = MaterialTheme.typography.labelSmall,
          fontWeight = FontWeight.Bold,
          color = Color.White,
          modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
        )
      } as @Composable () -> Unit

  /**
   * Only this entry reads an Android string resource through localizedResource rather than passing
   * a text key to localizedUiText. It is drawn white and semibold.
   */
  internal val skipLoginButtonLabel: @Composable RowScope.() -> Unit =
      @Composable {
        Text(
          text = localizedResource(R.string.action_skip_login),
          fontWeight = FontWeight.SemiBold,
          color = Color.White,
        )
      }

  /**
   * "Terms" here and "Privacy Policy" below are literals and are not localized. Both share cobalt,
   * bodySmall and semibold styling.
   */
  internal val termsButtonLabel: @Composable RowScope.() -> Unit =
      @Composable {
        Text(text = "Terms", color = springCobalt, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
      }

  internal val privacyPolicyButtonLabel: @Composable RowScope.() -> Unit =
      @Composable {
        Text(text = "Privacy Policy", color = springCobalt, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
      }

  /**
   * The bare "@" is a literal passed to Text with the default style and no localization call.
   */
  internal val atPrefix: @Composable () -> Unit =
      composableLambdaInstance(-446914284, false) @Composable {
        Text(text = "@")
      } as @Composable () -> Unit
}
