package random;

import java.util.Random;

/**
 * Gives each thread its own Random, made on the thread's first get().
 */
final class RandomThreadLocal extends ThreadLocal<Random> {
    @Override
    protected Random initialValue() {
        return new Random();
    }
}
