/*
 * Runs an in-app update flow from one composable. A keyed effect fetches update info off the main
 * thread, and local state then picks which dialog appears. A manual check that finds nothing, or
 * fails, shows a status dialog. A found update shows a prompt that downloads the APK into the
 * cache directory with live progress, then passes the file to the installer. The effect, both
 * dialogs and the download coroutine all read and write the same five state values.
 */
package ir.talrifen.divan.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import ir.talrifen.divan.BuildConfig
import ir.talrifen.divan.DivanApp
import ir.talrifen.divan.update.AppUpdate
import ir.talrifen.divan.update.UpdateChecker
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Checks for a newer version of the app whenever [checkToken] changes. When one
 * is found it shows a prompt; on confirm it downloads the APK and hands it to
 * the system installer.
 */
@Composable
fun UpdateGate(checkToken: Int) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Non-null only while the update prompt should show; setting it to null closes the prompt
    // through the early return below.
    var found by remember { mutableStateOf<AppUpdate?>(null) }
    var progress by remember { mutableFloatStateOf(-1f) } // -1 idle, 0..1 download
    var err by remember { mutableStateOf<String?>(null) }
    // Set only after a download completes; from then on the main button reinstalls this file
    // instead of downloading again.
    var apk by remember { mutableStateOf<File?>(null) }
    var upToDate by remember { mutableStateOf(false) }

    LaunchedEffect(checkToken) {
        // Every state value is reset before each check, so a result or error from an earlier token
        // can't carry into this one.
        err = null; apk = null; progress = -1f; upToDate = false
        // A thrown fetch stores its message in err and yields null, so found == null alone can't
        // tell "nothing new" from "failed".
        found = withContext(Dispatchers.IO) { runCatching { UpdateChecker.fetch() }.onFailure { err = it.message ?: "بررسی ناموفق" }.getOrNull() }
        // A manual check (token > 0) that finds nothing means we're current —
        // confirm it rather than leaving the person guessing. A failed one says so instead.
        upToDate = found == null && err == null && checkToken > 0
    }

    // Requiring found == null keeps this dialog from stacking over the update prompt; with token 0
    // neither outcome is shown.
    if ((upToDate || err != null) && checkToken > 0 && found == null) {
        Dialog(onDismissRequest = { upToDate = false; err = null }) {
            SheetCard {
                Text(if (upToDate) "اپ به‌روز است" else "بررسی به‌روزرسانی ناموفق", style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(6.dp))
                Text(if (upToDate) "نسخهٔ فعلی ${BuildConfig.VERSION_NAME} است." else err.orEmpty())
                TextButton(onClick = { upToDate = false; err = null }) { Text("باشه") }
            }
        }
    }

    val update = found ?: return

    // Outside dismissal is ignored once a download starts, including after it finishes, because
    // progress is not reset on success.
    Dialog(onDismissRequest = { if (progress < 0f) found = null }) {
        SheetCard {
            Text("نسخهٔ جدید آماده است", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(6.dp))
            Text("نسخهٔ ${update.versionName} را دانلود کنید. الان ${BuildConfig.VERSION_NAME} دارید.")
            if (update.notes.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(update.notes, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.height(12.dp))
            // The bar shows only while a download is under way and disappears once apk is set.
            if (progress >= 0f && apk == null) {
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
            }
            err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = {
                    val file = apk
                    if (file != null) UpdateChecker.install(context, file) else {
                        // Setting progress first disables the button before the coroutine even
                        // starts.
                        progress = 0f
                        scope.launch {
                            try {
                                // The fixed name means each download overwrites the previous file;
                                // mkdirs creates the folder on first use.
                                val out = File(File(context.cacheDir, "updates").apply { mkdirs() }, "talrifen-divan.apk")
                                withContext(Dispatchers.IO) {
                                    UpdateChecker.download(DivanApp.instance.api, out, update.apkUrl) { progress = it }
                                }
                                apk = out
                                UpdateChecker.install(context, out)
                            } catch (e: Exception) {
                                // Resetting progress hides the bar and re-enables the button, and
                                // apk stays null, so the next tap retries the download.
                                err = e.message ?: "دانلود ناموفق"; progress = -1f
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                // While a download runs the button is off, so a second tap can't start another.
                enabled = progress < 0f || apk != null,
            ) { Text(if (apk != null) "نصب نسخهٔ جدید" else "دانلود و به‌روزرسانی") }
            // Unlike outside dismissal, this closes the prompt even while a download is running.
            TextButton(onClick = { found = null }, modifier = Modifier.fillMaxWidth()) { Text("بعداً") }
        }
    }
}
