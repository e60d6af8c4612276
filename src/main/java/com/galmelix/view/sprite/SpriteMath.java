/*
 * Packs the four choices of one avatar part into a single decimal code.
 */
package com.galmelix.view.sprite;

/**
 * Avatar part codes.
 */
public final class SpriteMath {

    /**
     * The code of one avatar part: partType 0 face, 1 hair, 2 body, 3 base; id the face, hair or
     * body chosen; variant its colour; bodyId the body it is worn on. Code
     * partType * 1000000 + bodyId * 10000 + id * 10 + variant, image "part<code>.png".
     */
    public static int partCode(int partType, int id, int variant, int bodyId) {
        // partType 1, id 5, variant 2, bodyId 3 gives 1000000 + 30000 + 50 + 2 = 1030052. The
        // digits stay separate only while variant is 0..9, id 0..999 and bodyId 0..99.
        return partType * 1000000 + bodyId * 10000 + id * 10 + variant;
    }
}
