/*
 * Repeatedly fetches messages for one room newer than the provider's id, passes each non-empty
 * batch to the callback on the main dispatcher, then waits and repeats until the scope is
 * cancelled.
 */
package com.chat.client.api

import com.chat.client.api.models.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

// ═══════════════════════════════════════════════════════
//  POLLING
// ═══════════════════════════════════════════════════════
internal suspend fun CoroutineScope.pollMessages(
    client: ApiClient,
    roomId: Int,
    lastIdProvider: () -> Int,
    intervalMs: Long,
    onNewMessages: (List<Message>) -> Unit
) {
    while (isActive) {
        try {
            // The provider is read fresh on each pass, so the caller can advance the id after
            // handling a batch.
            val lastId = lastIdProvider()
            val result = client.getMessages(roomId, lastId)
            result.getOrNull()?.let { msgs ->
                if (msgs.isNotEmpty()) {
                    withContext(Dispatchers.Main) { onNewMessages(msgs) }
                }
            }
        } catch (_: Exception) { }
        // The wait follows every pass, including failed or empty ones, so errors don't cause
        // back-to-back requests.
        delay(intervalMs)
    }
}
