package a9;

/**
 * Marker type taken by Dispatcher.DefaultDispatcher's public constructor; callers pass null.
 */
public final class g_2 {
    private g_2() {
    }
}
