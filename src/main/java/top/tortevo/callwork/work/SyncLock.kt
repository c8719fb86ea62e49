/*
 * Holds one process-wide coroutine Mutex in a singleton object.
 */
package top.tortevo.callwork.work

import kotlinx.coroutines.sync.Mutex

object SyncLock {
    val mutex = Mutex()
}
