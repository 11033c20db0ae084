package u8;

import core.dispatch.Dispatcher;

/**
 * Holder of the platform's default Dispatcher, reached as b_2.a.b().
 */
public final class b_2 {
    public static final b_2 a = new b_2();

    private final Dispatcher platform = new Dispatcher() {
        @Override
        public int getParallelism() {
            // One worker per processor the runtime has
            return Runtime.getRuntime().availableProcessors();
        }
    };

    private b_2() {
    }

    public Dispatcher b() {
        return platform;
    }
}
