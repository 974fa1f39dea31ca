package platform;

import random.RandomSupport;
import random.ThreadLocalRandomSource;

/**
 * Makes the generator that RandomSupport's default instance draws from.
 */
public class PlatformRandomFactory {
    public static final PlatformRandomFactory instance = new PlatformRandomFactory();

    public RandomSupport create() {
        return new ThreadLocalRandomSource();
    }
}
