package ir.talrifen.divan.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.talrifen.divan.data.Category
import ir.talrifen.divan.data.CategoryPage
import ir.talrifen.divan.data.PoemRef

@Composable
fun CategoryHeader(d: CategoryPage) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(d.poetNickname, color = MaterialTheme.colorScheme.primary)
        Text("${faNum(d.total)} شعر · ${faNum(d.childrenTotal)} زیرشاخه", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun categoryCardContent(c: Category) {
    Column(Modifier.padding(12.dp)) {
        Text(c.title, style = MaterialTheme.typography.titleMedium)
        Text("${faNum(c.poemCount)} شعر", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun poemCardContent(p: PoemRef) {
    Column(Modifier.padding(12.dp)) {
        Text(p.title, style = MaterialTheme.typography.titleMedium)
        if (p.excerpt.isNotBlank()) Text(p.excerpt, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
    }
}
