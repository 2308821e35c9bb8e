/*
 * Builds the app's Material 3 theme from the shared NcColors palette and NcText sizes. A
 * typography set and a light color scheme are assembled once as private top-level values, and
 * VelviVioTheme passes both to MaterialTheme so composables inside its content read them from
 * MaterialTheme. There is no dark scheme, so the same light colors apply whatever the system
 * setting.
 */
package com.velvivio.core.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Every style uses the default font family with a fixed sp line height paired to an NcText size,
 * for example bodyMedium pairs NcText.md with 20.sp. Styles not listed here keep the Material 3
 * defaults.
 */
private val NcTypography = Typography(
  displaySmall = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.Bold, fontSize = NcText.huge, lineHeight = 36.sp),
  headlineMedium = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.SemiBold, fontSize = NcText.xxl, lineHeight = 28.sp),
  headlineSmall = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.SemiBold, fontSize = NcText.xl, lineHeight = 26.sp),
  titleLarge = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.SemiBold, fontSize = NcText.lg, lineHeight = 24.sp),
  titleMedium = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.Medium, fontSize = NcText.mdPlus, lineHeight = 22.sp),
  bodyLarge = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.Normal, fontSize = NcText.base, lineHeight = 22.sp),
  bodyMedium = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.Normal, fontSize = NcText.md, lineHeight = 20.sp),
  bodySmall = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.Normal, fontSize = NcText.sm, lineHeight = 18.sp),
  labelLarge = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.Medium, fontSize = NcText.base, lineHeight = 18.sp),
  labelSmall = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.Normal, fontSize = NcText.xs, lineHeight = 14.sp),
)

/**
 * primaryContainer reuses primary, so container surfaces match primary ones. Roles not set here
 * keep lightColorScheme's defaults, and onSecondary and onError are fixed white rather than
 * palette colors.
 */
private val NcLightScheme: ColorScheme = lightColorScheme(
  primary = NcColors.primary,
  onPrimary = NcColors.onPrimary,
  primaryContainer = NcColors.primary,
  onPrimaryContainer = NcColors.onPrimary,
  secondary = NcColors.accentInk,
  onSecondary = Color.White,
  background = NcColors.bgPage,
  onBackground = NcColors.textPrimary,
  surface = NcColors.bgCard,
  onSurface = NcColors.textPrimary,
  surfaceVariant = NcColors.bgSunken,
  onSurfaceVariant = NcColors.textSecondary,
  error = NcColors.error,
  onError = Color.White,
  outline = NcColors.border,
  outlineVariant = NcColors.borderLight,
)

/** Light-only app theme. */
@Composable
fun VelviVioTheme(content: @Composable () -> Unit) {
  // Both values are top-level vals, so they are not rebuilt on recomposition, and content is
  // passed through unchanged.
  MaterialTheme(
    colorScheme = NcLightScheme,
    typography = NcTypography,
    content = content
  )
}
