package androidx.media;

/** Receives what a MediaBrowserServiceCompat sends to onLoadChildren's result. */
public class SentResult<T> extends MediaBrowserServiceCompat.Result<T> {
    public T sent;

    public SentResult() {
        super("test");
    }

    @Override
    void onResultSent(T result) {
        sent = result;
    }
}
