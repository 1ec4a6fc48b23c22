/*
 * Builds the app's color themes. studioColors maps a HostColorTheme and a dark flag to a fixed
 * StudioColors palette, and HostStudioTheme turns that palette into a Material 3 color scheme and
 * provides both to its content. The widget color helpers read the palette through
 * LocalStudioColors and the scheme through MaterialTheme, so they only match the chosen theme when
 * called inside HostStudioTheme. studioBrush paints a background gradient from the same palette,
 * and the luminance helpers at the end compute the contrast ratio between any two colors for AA
 * checks.
 */
package com.zenvovan.fm.host

import androidx.compose.material3.CheckboxColors
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButtonColors
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * This is a static local, so a new value recomposes everything below the provider rather than only
 * its readers, which suits a palette that rarely changes. Without a provider, readers get the dark
 * GOLD palette.
 */
internal val LocalStudioColors = staticCompositionLocalOf<StudioColors> {
    studioColors(HostColorTheme.GOLD, dark = true)
}

/**
 * This is a pure lookup with no caching, and each call builds a new StudioColors. Dark variants
 * share darkInk and darkMuted, and light variants share lightInk and lightMuted, so only the
 * accents and backgrounds differ per theme. Only the light variants pass a shadow, so the dark
 * ones rely on the constructor's default. The `when` is a returned expression with no else branch,
 * so a new HostColorTheme entry will not compile until it gets a case here.
 */
internal fun studioColors(theme: HostColorTheme, dark: Boolean): StudioColors {
    val darkInk = Color(0xFFF3F6FB)
    val darkMuted = Color(0xFFC5D0E0)
    val lightInk = Color(0xFF111827)
    val lightMuted = Color(0xFF374151)
    return when (theme) {
        HostColorTheme.GOLD ->
            if (dark) StudioColors(
                Color(0xFF0B1B3A), Color(0xFF14295A), Color(0xFFF2B705), Color(0xFF8A6500), Color(0x33F2B705),
                ink = darkInk,
                muted = darkMuted,
            )
            else StudioColors(
                Color(0xFFF7F8FC), Color(0xFFFFFFFF), Color(0xFF8A6500), Color(0xFF5C4300), Color(0x33F2B705),
                ink = lightInk,
                muted = lightMuted,
                shadow = Color(0xFF0B1B3A),
            )
        HostColorTheme.TEAL ->
            if (dark) StudioColors(
                Color(0xFF041E22), Color(0xFF0B3A40), Color(0xFF5EEAD4), Color(0xFF0F766E), Color(0x335EEAD4),
                ink = darkInk,
                muted = darkMuted,
            )
            else StudioColors(
                Color(0xFFF0FDFA), Color(0xFFFFFFFF), Color(0xFF0F766E), Color(0xFF115E59), Color(0x332DD4BF),
                ink = lightInk,
                muted = lightMuted,
                shadow = Color(0xFF042F2E),
            )
        HostColorTheme.VIOLET ->
            if (dark) StudioColors(
                Color(0xFF1A1030), Color(0xFF2A1B4D), Color(0xFFE9D5FF), Color(0xFF7E22CE), Color(0x33E9D5FF),
                ink = darkInk,
                muted = darkMuted,
            )
            else StudioColors(
                Color(0xFFFAF5FF), Color(0xFFFFFFFF), Color(0xFF7E22CE), Color(0xFF6B21A8), Color(0x33C084FC),
                ink = lightInk,
                muted = lightMuted,
                shadow = Color(0xFF1E1035),
            )
        HostColorTheme.EMBER ->
            if (dark) StudioColors(
                Color(0xFF1C0F0A), Color(0xFF3A1D12), Color(0xFFFDBA74), Color(0xFFC2410C), Color(0x33FDBA74),
                ink = darkInk,
                muted = darkMuted,
            )
            else StudioColors(
                Color(0xFFFFF7ED), Color(0xFFFFFFFF), Color(0xFFC2410C), Color(0xFF9A3412), Color(0x33FB923C),
                ink = lightInk,
                muted = lightMuted,
                shadow = Color(0xFF1C0F0A),
            )
    }
}

@Composable
internal fun HostStudioTheme(
    dark: Boolean,
    theme: HostColorTheme,
    content: @Composable () -> Unit,
) {
    // The same palette object feeds both the scheme and LocalStudioColors, so custom-drawn parts
    // and Material widgets stay in step.
    val c = studioColors(theme, dark)
    // Dark mode takes almost every role from the palette. Light mode takes the accents and
    // surfaces from the palette, but uses fixed greys for surfaceVariant, the outlines and the
    // inverse surface pair.
    val scheme = if (dark) {
        darkColorScheme(
            primary = c.accent,
            onPrimary = Color(0xFF041016),
            primaryContainer = c.accentDeep,
            onPrimaryContainer = c.ink,
            inversePrimary = c.accentDeep,

            secondary = c.accentDeep,
            onSecondary = c.ink,

            tertiary = c.accent,
            onTertiary = Color(0xFF041016),

            surface = c.panel,
            onSurface = c.ink,
            // Opaque panel, lifted slightly towards white.
            surfaceVariant = Color(c.panel.red, c.panel.green, c.panel.blue, 1f).let {
                // Each channel becomes 0.85x + 0.08, so 0 maps to 0.08, 0.5 to 0.505 and 1 to
                // 0.93. Values below about 0.53 rise and those above fall, and every result stays
                // inside 0..1. Alpha is forced to 1 first, so a translucent panel still yields an
                // opaque variant.
                it.copy(
                    red = (it.red * 0.85f + 0.08f).coerceIn(0f, 1f),
                    green = (it.green * 0.85f + 0.08f).coerceIn(0f, 1f),
                    blue = (it.blue * 0.85f + 0.08f).coerceIn(0f, 1f),
                )
            },
            onSurfaceVariant = c.muted,

            background = c.night,
            onBackground = c.ink,
            inverseSurface = c.ink,
            inverseOnSurface = c.night,

            error = c.live,
            onError = Color.White,

            outline = c.muted.copy(alpha = 0.55f),
            outlineVariant = c.muted.copy(alpha = 0.35f),

            scrim = Color.Black.copy(alpha = 0.6f),
        )
    } else {
        // primaryContainer is the accent at 18% alpha, so its visible tint depends on whatever is
        // drawn beneath it.
        lightColorScheme(
            primary = c.accent,
            onPrimary = Color.White,
            primaryContainer = c.accent.copy(alpha = 0.18f),
            onPrimaryContainer = c.accentDeep,
            inversePrimary = c.accent,

            secondary = c.accentDeep,
            onSecondary = Color.White,

            tertiary = c.accentDeep,
            onTertiary = Color.White,

            surface = c.panel,
            onSurface = c.ink,
            surfaceVariant = Color(0xFFEEF1F8),
            onSurfaceVariant = c.muted,

            background = c.night,
            onBackground = c.ink,
            inverseSurface = Color(0xFF111827),
            inverseOnSurface = Color(0xFFF9FAFB),

            error = c.live,
            onError = Color.White,

            outline = Color(0xFF9CA3AF),
            outlineVariant = Color(0xFFD1D5DB),

            scrim = Color.Black.copy(alpha = 0.45f),
        )
    }

    // Providing onSurface as LocalContentColor gives text and icons the palette ink even when they
    // are not inside a Surface.
    CompositionLocalProvider(
        LocalStudioColors provides c,
        LocalContentColor provides scheme.onSurface,
    ) {
        // MaterialTheme is nested inside the provider, so content sees both the studio palette and
        // the Material scheme.
        MaterialTheme(
            colorScheme = scheme,
            content = content,
        )
    }
}

/**
 * Draws a top-to-bottom gradient. Dark mode runs from panel to night, and light mode from a fixed
 * near-white to night. Clamp extends the end colors beyond the brush bounds.
 */
internal fun studioBrush(c: StudioColors, dark: Boolean): Brush =
    Brush.verticalGradient(
        colors = if (dark) listOf(c.panel, c.night) else listOf(Color(0xFFF8FAFC), c.night),
        tileMode = TileMode.Clamp,
    )

/**
 * Material 3 color overrides for text fields, checkboxes and radio buttons, tinted with the
 * studio accent so they match the rest of the window.
 */
@Composable
internal fun hostTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = MaterialTheme.colorScheme.onSurface,
    unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
    disabledTextColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.78f),
    errorTextColor = MaterialTheme.colorScheme.error,

    focusedBorderColor = LocalStudioColors.current.accent,
    unfocusedBorderColor = MaterialTheme.colorScheme.outline,
    disabledBorderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.55f),
    errorBorderColor = MaterialTheme.colorScheme.error,

    focusedLabelColor = LocalStudioColors.current.accent,
    unfocusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
    disabledLabelColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.78f),
    errorLabelColor = MaterialTheme.colorScheme.error,

    cursorColor = LocalStudioColors.current.accent,
    errorCursorColor = MaterialTheme.colorScheme.error,

    focusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant,
    unfocusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant,
    disabledPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),

    focusedSupportingTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
    unfocusedSupportingTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
    disabledSupportingTextColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
)

/**
 * The checkmark uses the scheme's onPrimary (near-black in dark mode, white in light mode), as it
 * is drawn on the accent fill in both modes.
 */
@Composable
internal fun hostCheckboxColors(): CheckboxColors = CheckboxDefaults.colors(
    checkedColor = LocalStudioColors.current.accent,
    uncheckedColor = MaterialTheme.colorScheme.onSurfaceVariant,
    checkmarkColor = MaterialTheme.colorScheme.onPrimary,
    disabledCheckedColor = LocalStudioColors.current.accent.copy(alpha = 0.45f),
    disabledUncheckedColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.45f),
)

/**
 * Uses the same 0.45 disabled alpha as hostCheckboxColors, so disabled radios and checkboxes fade
 * by the same amount.
 */
@Composable
internal fun hostRadioColors(): RadioButtonColors = RadioButtonDefaults.colors(
    selectedColor = LocalStudioColors.current.accent,
    unselectedColor = MaterialTheme.colorScheme.onSurfaceVariant,
    disabledSelectedColor = LocalStudioColors.current.accent.copy(alpha = 0.45f),
    disabledUnselectedColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.45f),
)

/**
 * Returns relative luminance in 0..1 from the gamma-encoded channels. Alpha is ignored, so a
 * translucent color is measured as if it were opaque.
 */
internal fun Color.relLuminance(): Double {
    fun channel(v: Float): Double {
        val c = v.toDouble()
        // Linearizes one channel: small values are scaled linearly and the rest follow the power
        // curve. For example, 0.5 gives (0.555 / 1.055)^2.4 ≈ 0.214.
        return if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
    }
    // The weights sum to 1 and green dominates, so white gives 1.0 and black gives 0.0.
    return 0.2126 * channel(red) + 0.7152 * channel(green) + 0.0722 * channel(blue)
}

internal fun contrastRatio(a: Color, b: Color): Double {
    val l1 = a.relLuminance()
    val l2 = b.relLuminance()
    val hi = max(l1, l2)
    val lo = min(l1, l2)
    // The order of a and b does not matter, because the larger luminance always goes on top. The
    // 0.05 offset keeps the denominator above zero, so ratios run from 1 for equal luminance to 21
    // for white on black (1.05 / 0.05).
    return (hi + 0.05) / (lo + 0.05)
}

/**
 * The 1e-9 slack lets a pair pass when floating-point rounding puts its ratio a hair under
 * minRatio. Callers can pass a different minRatio to apply a looser or stricter threshold than the
 * 4.5 default.
 */
internal fun meetsWcagAa(fg: Color, bg: Color, minRatio: Double = 4.5): Boolean =
    contrastRatio(fg, bg) + 1e-9 >= minRatio
