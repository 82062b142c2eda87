/*
 * Small pieces of the home and poet screens: a poet row with counts in Persian digits, a bottom
 * spacer and two button labels.
 */
package ir.talrifen.divan.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Text
import ir.talrifen.divan.data.Poet

@Composable
fun PoetItem(poet: Poet, onOpenPoet: (Int) -> Unit) {
    // A tap hands poet.id to onOpenPoet.
    RowItem(poet.nickname, "${faNum(poet.poemCount)} شعر · ${faNum(poet.categoryCount)} دفتر") { onOpenPoet(poet.id) }
}

@Composable
fun HomeScreenFooter() {
    Spacer(Modifier.height(24.dp))
}

@Composable
fun FalButtonLabel() {
    Text("فال حافظ")
}

@Composable
fun PoemButtonLabel() {
    Text("ادامهٔ آخرین شعر")
}
