package core.dispatch;

import a9.g_2;

import java.io.Serializable;

public abstract class Dispatcher {

    public static final DefaultDispatcher Companion = new DefaultDispatcher(null);
    /**
     * Shared instance that getDefault always returns.
     */
    private static final Dispatcher defaultInstance = u8.b_2.a.b();

    public static final Dispatcher getDefault() {
        return defaultInstance;
    }

    public abstract int getParallelism();

    public static final class DefaultDispatcher extends Dispatcher implements Serializable {
        private DefaultDispatcher() {
        }

        /**
         * The marker argument is ignored; Companion is built through this constructor with null.
         */
        public DefaultDispatcher(g_2 marker) {
            this();
        }

        /**
         * Serializes as SerializedDispatcher, whose readResolve hands back Companion, so
         * deserializing always yields the shared instance.
         */
        private Object writeReplace() {
            return SerializedDispatcher.instance;
        }

        private static final class SerializedDispatcher implements Serializable {
            private static final long serialVersionUID = 0;
            public static final SerializedDispatcher instance = new SerializedDispatcher();

            private Object readResolve() {
                return Dispatcher.Companion;
            }
        }

        @Override
        public int getParallelism() {
            return Dispatcher.getDefault().getParallelism();
        }
    }

}
