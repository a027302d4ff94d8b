/*
 * Turns on AppCompat vector-drawable loading from resources when initialized.
 */
@file:JvmName("ProfileActivityKt")

package com.drasarix.profile

import android.support.v7.app.AppCompatDelegate

val vectorFromResources: Unit = AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
