/*
 * Deprecated holder that cannot be instantiated and declares no members.
 */
package cn.ixvemex.thermaldimension;

@Deprecated
public final class GeneratedMod {

    private GeneratedMod() {
    }
}
