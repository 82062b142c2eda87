/*
 * Sets up the app's Material theme with every typography style switched to the bundled regular and
 * bold fonts; colours and shapes stay at their defaults.
 */
package ir.talrifen.divan.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import ir.talrifen.divan.R

/**
 * Two font resources, the second registered for FontWeight.Bold, so bold text such as PoemScreen's
 * headings uses it.
 */
val iranSans = FontFamily(Font(R.font.iransansx_regular), Font(R.font.iransansx_bold, FontWeight.Bold))

/**
 * Starts from the default Typography and copies each of its fifteen styles with only the font
 * family changed, so sizes, weights and spacing stay as Material defines them.
 */
private val typography = Typography().run {
    Typography(
        displayLarge = displayLarge.copy(fontFamily = iranSans),
        displayMedium = displayMedium.copy(fontFamily = iranSans),
        displaySmall = displaySmall.copy(fontFamily = iranSans),
        headlineLarge = headlineLarge.copy(fontFamily = iranSans),
        headlineMedium = headlineMedium.copy(fontFamily = iranSans),
        headlineSmall = headlineSmall.copy(fontFamily = iranSans),
        titleLarge = titleLarge.copy(fontFamily = iranSans),
        titleMedium = titleMedium.copy(fontFamily = iranSans),
        titleSmall = titleSmall.copy(fontFamily = iranSans),
        bodyLarge = bodyLarge.copy(fontFamily = iranSans),
        bodyMedium = bodyMedium.copy(fontFamily = iranSans),
        bodySmall = bodySmall.copy(fontFamily = iranSans),
        labelLarge = labelLarge.copy(fontFamily = iranSans),
        labelMedium = labelMedium.copy(fontFamily = iranSans),
        labelSmall = labelSmall.copy(fontFamily = iranSans),
    )
}

@Composable
fun DivanTheme(content: @Composable () -> Unit) {
    MaterialTheme(typography = typography, content = content)
}
