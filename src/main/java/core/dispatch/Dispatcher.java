/*
 * Abstract source of a parallelism value, with one shared default instance taken from
 * PlatformDispatchers when the class loads. The nested DefaultDispatcher is exposed as Companion
 * and forwards getParallelism to that default. On serialization it writes a SerializedDispatcher
 * placeholder instead, and reading that placeholder back yields Companion itself, so exactly one
 * DefaultDispatcher exists after a round trip.
 */
package core.dispatch;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.Serializable;

public abstract class Dispatcher {

    public static final DefaultDispatcher Companion = new DefaultDispatcher(null);
    /**
     * Set once during class initialization, after Companion has been created.
     */
    private static final Dispatcher defaultInstance = PlatformDispatchers.INSTANCE.getDefault();

    public static final Dispatcher getDefault() {
        return defaultInstance;
    }

    public abstract int getParallelism();

    public static final class DefaultDispatcher extends Dispatcher implements Serializable {
        private DefaultDispatcher() {
        }

        /**
         * The marker argument is ignored; it only gives this otherwise private constructor a
         * public entry point.
         */
        public DefaultDispatcher(DefaultConstructorMarker marker) {
            this();
        }

        private Object writeReplace() {
            // Serialization writes this stateless placeholder instead of the dispatcher.
            return SerializedDispatcher.instance;
        }

        private static final class SerializedDispatcher implements Serializable {
            private static final long serialVersionUID = 0;
            public static final SerializedDispatcher instance = new SerializedDispatcher();

            private Object readResolve() {
                // Deserialization swaps the placeholder back to the shared Companion instance.
                return Dispatcher.Companion;
            }
        }

        @Override
        public int getParallelism() {
            return Dispatcher.getDefault().getParallelism();
        }
    }

}
