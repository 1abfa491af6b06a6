// Stand-in for the game's ModelData.
package net.minecraftforge.client.model.data;

public class ModelData {
}
