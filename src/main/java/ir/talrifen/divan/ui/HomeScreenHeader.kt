/*
 * Draws the top of the home list: a title, a short description, a full-width button that calls
 * onOpenFal and, only when prefs.lastPoemId is above zero, a second button that reopens that poem.
 * It adds no layout container, so its children are placed by the caller's scope.
 */
package ir.talrifen.divan.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ir.talrifen.divan.data.Prefs

@Composable
internal fun HomeScreenHeader(
    onOpenFal: () -> Unit,
    prefs: Prefs,
    onOpenPoem: (Int) -> Unit
) {
    Text("دیوان شاعران", style = MaterialTheme.typography.headlineSmall)
    Text("متن کامل دیوان شاعران فارسی. حافظ، سعدی، مولانا و دیگران.",
        color = MaterialTheme.colorScheme.onSurfaceVariant)

    Spacer(Modifier.height(14.dp))

    // دکمه‌ی فال
    Button(
        onClick = onOpenFal,
        modifier = Modifier.fillMaxWidth()
    ) { FalButtonLabel() }

    // دکمه‌ی آخرین شعر
    if (prefs.lastPoemId > 0) {
        // The spacer sits inside the branch, so no gap is left when there is no last poem.
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = { onOpenPoem(prefs.lastPoemId) },
            modifier = Modifier.fillMaxWidth(),
        ) { PoemButtonLabel() }
    }
}
