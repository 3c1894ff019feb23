/*
 * Declares one compile-time boolean switch, `enabled`, which is always true.
 */
package com.valmeza.ifaa;

public final class FeatureFlags {

    public static final boolean enabled = Boolean.parseBoolean("true");

}
