// Stand-in for fastutil's it.unimi.dsi.fastutil.booleans.BooleanConsumer: only what the mod calls.
package it.unimi.dsi.fastutil.booleans;

@FunctionalInterface
public interface BooleanConsumer {
    void accept(boolean value);
}
