// Stand-in for the few androidx.tracing types of a newer release than the registry serves,
// just what EventMetadataCloseable names: an opt-in marker, empty metadata, a no-op closeable
// and a token for "propagation unsupported".
package androidx.tracing

@Retention(AnnotationRetention.BINARY)
public annotation class DelicateTracingApi

public interface EventMetadata

public object EmptyEventMetadata : EventMetadata

public object EmptyCloseable : AutoCloseable {
    override fun close() {}
}

public interface PropagationToken

public object PropagationUnsupportedToken : PropagationToken
