/*
 * Launches one async parallelTask per Plugin found in the registry of plugin.app's container, each
 * started on plugin.context, and suspends until all of them finish. Every task receives the same
 * map.
 */
package app.parallel

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import app.plugins.Plugin
import app.plugins.Registered

suspend fun parallelAwait(plugin: ApiSession, map: LinkedHashMap<*, *>) = coroutineScope {
    // 1. 底层依赖检索
    val plugins = plugin.app.container.registry
        .getAll(Registered::class.java)
        .filterIsInstance<Plugin>()

    // 2. 批量异步调度任务
    val asyncJobs = plugins.map {
        plugin.context.async {
            parallelTask(map)
        }
    }

    // 3. 挂起同步等待
    asyncJobs.awaitAll()
}
