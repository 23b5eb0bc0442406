package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.components.ChatComponent;

/** Stand-in for Minecraft's in-game HUD: the chat and one draw a frame. */
public class Gui {
    private final ChatComponent chat = new ChatComponent();

    public ChatComponent getChat() {
        return chat;
    }

    public void render() {
        RenderSystem.drawElements();
    }
}
