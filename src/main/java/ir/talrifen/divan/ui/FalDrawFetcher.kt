/*
 * Forwards each draw() call directly to the API's fal(), suspending until it returns.
 */
package ir.talrifen.divan.ui

import ir.talrifen.divan.data.DivanApi
import ir.talrifen.divan.data.FalDraw

class FalDrawFetcher(private val api: DivanApi) {
    suspend fun draw(): FalDraw = api.fal()
}
