// Stand-in for the game's DeferredRegister.
package net.minecraftforge.registries;

public class DeferredRegister<T> {
}
