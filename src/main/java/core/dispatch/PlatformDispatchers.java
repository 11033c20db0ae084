package core.dispatch;

/**
 * Holder of the platform's default Dispatcher, reached as PlatformDispatchers.INSTANCE.getDefault().
 */
public final class PlatformDispatchers {
    public static final PlatformDispatchers INSTANCE = new PlatformDispatchers();

    private final Dispatcher platform = new Dispatcher() {
        @Override
        public int getParallelism() {
            // One worker per processor the runtime has
            return Runtime.getRuntime().availableProcessors();
        }
    };

    private PlatformDispatchers() {
    }

    public Dispatcher getDefault() {
        return platform;
    }
}
