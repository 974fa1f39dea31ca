/*
 * Declares a source of random bits. Its shared Default instance forwards every nextBits call to a
 * platform RandomSupport that PlatformRandomFactory creates once.
 */
package random;

import java.io.Serializable;

import internal.PortMapping;
import platform.PlatformRandomFactory;

public abstract class RandomSupport {
    public static final Default defaultInstance = new Default(null);

    public abstract int nextBits();

    public static final class Default extends RandomSupport implements Serializable {

        private Default() {
        }

        /**
         * The argument is ignored; defaultInstance passes null.
         */
        public Default(PortMapping defaultConstructorMarker) {
            this();
        }

        @Override
        public int nextBits() {
            // The platform instance is read at call time, so defaultInstance, which is created
            // before platformRandom, works once class setup has finished.
            return RandomSupport.getPlatformRandom().nextBits();
        }
    }

    private static final RandomSupport platformRandom = PlatformRandomFactory.instance.create();

    public static final RandomSupport getPlatformRandom() {
        return platformRandom;
    }
}
