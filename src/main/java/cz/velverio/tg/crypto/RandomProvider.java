package cz.velverio.tg.crypto;

import cz.velverio.tg.Support;
import cz.velverio.tg.Utils;

import org.bouncycastle.crypto.prng.ThreadedSeedGenerator;

import java.security.SecureRandom;

/**
 * Provides a SecureRandom with entropy collected from IMEI and a threaded seed generator
 */
public class RandomProvider {

    /**
     * One shared instance backs both getters. setSeed supplements rather than replaces the
     * existing seed.
     */
    private static final SecureRandom secureRandom = new SecureRandom();

    private static boolean enoughEntropy = false;

    static {
        secureRandom.setSeed(Utils.stringToByteArray(Support.getImei()));
    }

    /**
     * Returns a SecureRandom seeded by IMEI.
     * Be aware that the entropy can be low.
     */
    public static SecureRandom getWeakInstance() {
        return secureRandom;
    }

    /**
     * Returns a SecureRandom seeded by IMEI and additionally by a threaded seed generator on first use.
     */
    public static SecureRandom getStrongInstance() {
        if (!enoughEntropy) {
            // 32 bytes from the threaded generator in fast mode, added once per process.
            byte[] seed = new ThreadedSeedGenerator().generateSeed(32, false);
            secureRandom.setSeed(seed);
            enoughEntropy = true;
        }

        return secureRandom;
    }

}
