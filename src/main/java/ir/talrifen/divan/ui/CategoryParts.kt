/*
 * Small composables that draw a category page's header and the text of category and poem cards,
 * with counts written in Persian digits.
 */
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
        // Shows the poem total and the subcategory total; for example, total 30 and childrenTotal
        // 2 appear as ۳۰ and ۲.
        Text("${faNum(d.total)} شعر · ${faNum(d.childrenTotal)} زیرشاخه", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun categoryCardContent(c: Category) {
    CardText(c.title, "${faNum(c.poemCount)} شعر")
}

@Composable
fun poemCardContent(p: PoemRef) {
    // The excerpt is limited to one line under the title.
    CardText(p.title, p.excerpt, subtitleLines = 1)
}
