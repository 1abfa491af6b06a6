// Stand-in for the game's RegistryObject.
package net.minecraftforge.registries;

public class RegistryObject<T> {
}
