/*
 * Renders a scrollable about screen with the app title, build version, a description, the current
 * reading-text size, an update-check button and links that open outside the app. The update check
 * itself is not done here, because the button only calls the caller's onCheckUpdate. Each link
 * button goes through openUrl with the Context captured at composition.
 */
package ir.talrifen.divan.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.talrifen.divan.BuildConfig
import ir.talrifen.divan.data.Prefs

@Composable
fun AboutScreen(prefs: Prefs, onCheckUpdate: () -> Unit) {
    // Read during composition because the click lambdas run later, outside composition, where
    // LocalContext cannot be accessed.
    val ctx = LocalContext.current
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Text("دیوان شاعران", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // Values come from the generated BuildConfig, so they follow the build: the version name,
        // then the version code in parentheses.
        Text("نسخهٔ ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        Spacer(Modifier.height(12.dp))
        Text(
            "اپ بومی اندروید دیوان شاعران فارسی است. متن از API سایت نمونه می‌آید. فال حافظ، آسان‌خوانی و دکلمهٔ گرمارودی روی غزل حافظ فعال است.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(16.dp))
        Button(onClick = onCheckUpdate, modifier = Modifier.fillMaxWidth()) { Text("بررسی به‌روزرسانی") }
        Spacer(Modifier.height(16.dp))
        // fontScale is shown as a whole percentage, e.g. 1.2 becomes 120 because %.0f drops
        // decimals. The value is only displayed and cannot be changed on this screen.
        Text("اندازهٔ متن خواندن: ${"%.0f".format(prefs.fontScale * 100)}٪")
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = { openUrl(ctx, "https://poetry-app.example/app/privacy.html") }) { Text("سیاست حریم خصوصی") }
        TextButton(onClick = { openUrl(ctx, "https://poetry-app.example/divan/hafez") }) { Text("دیوان در سایت نمونه") }
        TextButton(onClick = { openUrl(ctx, "https://poetry-app.example/app/") }) { Text("شکایت و پیشنهاد") }
        Spacer(Modifier.height(16.dp))
        Text(
            "مجوزها: اینترنت برای دریافت شعر. دادهٔ حساب جمع نمی‌شود. مناسب گوگل‌پلی و بازار.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Hands the parsed Uri to whichever app handles ACTION_VIEW for it, adding no flags or extras.
 */
private fun openUrl(ctx: Context, url: String) {
    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
