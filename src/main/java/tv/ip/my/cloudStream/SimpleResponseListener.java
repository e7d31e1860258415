package tv.ip.my.cloudStream;

/**
 * The answer of a CloudStreamController request, delivered on the main thread.
 */
public interface SimpleResponseListener<T> {
    void onSuccess(T result);

    void onError(CloudStreamError error);
}
