package app.obmetro

import app.obmetro.data.Session
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Current session as plain (email, token) pairs; both are null when signed out.
internal class SessionPairFlow(private val source: Flow<Session>) : Flow<Pair<String?, String?>> {
    /**
     * A session with no account maps to (null, null), which the collector treats as signed out.
     */
    override suspend fun collect(collector: FlowCollector<Pair<String?, String?>>) =
        source.collect { collector.emit(Pair(it.account?.email, it.account?.token)) }
}
