/*
 * Returns the Random held by implStorage, after Checks verifies that implStorage.get() gave a
 * non-null value.
 */
package random;

import java.util.Random;

import internal.Checks;

public final class ThreadLocalRandomSource extends RandomSource {

    private final RandomThreadLocal implStorage = new RandomThreadLocal();

    @Override
    public Random getRandom() {
        Object obj = this.implStorage.get();
        Checks.checkNotNullExpressionValue(obj, "implStorage.get()");
        return (Random) obj;
    }
}
