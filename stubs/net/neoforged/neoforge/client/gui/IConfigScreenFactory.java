// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the mod's config-button screen factory, written from the mod's calls; not the real class.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

public interface IConfigScreenFactory {
    Screen createScreen(ModContainer container, Screen modListScreen);
}
