/*
 * The activity's SpringViewModel, the one SpringAppRoot shares, for screens whose NavHost call
 * passes no model. Inside a NavHost destination the default owner is the back stack entry, which
 * would make a second view model.
 */
package com.selbelia.spring.ui.screens

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.selbelia.spring.viewmodel.SpringViewModel

@Composable
internal fun activitySpringViewModel(): SpringViewModel = viewModel(LocalActivity.current as ComponentActivity)
