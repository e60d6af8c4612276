/*
 * Static helpers that turn avatar part data into arrays. A slot is wrapped in a one-element array,
 * a part code comes from SpriteMath.partCode, and toNames maps each part code to a file name.
 */
package com.galmelix.view.actor;

import com.galmelix.view.sprite.SpriteMath;

/**
 * Avatar parts and the body painter's image slots. Slot s (0 base, 1 face, 2 hair, 3 body) is
 * image slot s of a body animation set and holds the part of type (s + 3) % 4.
 */
public final class IconSet {

    public static int[] getSlots(int slot) {
        return new int[] {slot};
    }

    public static String[] toNames(int[] parts) {
        String[] names = new String[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Part code 12 becomes "part12.png".
            names[i] = "part" + parts[i] + ".png";
        }
        return names;
    }

    public static int[] makeParts(int partType, int id, int variant, int bodyId) {
        return new int[] {SpriteMath.partCode(partType, id, variant, bodyId)};
    }
}
