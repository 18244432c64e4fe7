/*
 * Draws a Save text button whose click starts saveBrbText on the IO dispatcher inside the caller's
 * scope, so the hub write stays off the main thread.
 */
package dev.evdebex.connected.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.evdebex.connected.AppStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
internal fun BrbSaveButton(
    scope: CoroutineScope,
    store: AppStore,
    brbTextState: MutableState<String?>,
) {
    TextButton(
        onClick = {
            scope.launch(Dispatchers.IO) { saveBrbText(store, brbTextState) }
        },
    ) {
        Text("Save")
    }
}
