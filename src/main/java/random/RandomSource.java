package random;

import java.util.Random;

/**
 * A RandomSupport that draws its bits from a java.util.Random supplied by the subclass.
 */
public abstract class RandomSource extends RandomSupport {

    public abstract Random getRandom();

    @Override
    public int nextBits() {
        return getRandom().nextInt();
    }
}
