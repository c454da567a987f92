/*
 * Chooses a backend from two flags, yielding CONFLICT when both are set rather than preferring
 * one.
 */
package priteno.traffic;

enum LodBackend {
    VANILLA,
    DH,
    VOXY,
    CONFLICT;

    static LodBackend select(boolean dh, boolean voxy) {
        if (dh && voxy) {
            return CONFLICT;
        }
        if (dh) {
            return DH;
        }
        return voxy ? VOXY : VANILLA;
    }
}
