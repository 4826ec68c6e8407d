package androidx.tracing

/**
 * Container for the (mutable) event metadata, closeable and propagation token.
 */
@DelicateTracingApi
public class EventMetadataCloseable(
    @DelicateTracingApi
    public var metadata: EventMetadata = EmptyEventMetadata,

    @DelicateTracingApi
    public var closeable: AutoCloseable = EmptyCloseable,

    @DelicateTracingApi
    public var propagationToken: PropagationToken = PropagationUnsupportedToken,
)
