package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for Minecraft's chat box: each message goes to the log, as the game's client log has it. */
public class ChatComponent {
    private static final Logger LOG = LoggerFactory.getLogger("Minecraft");

    public void addMessage(Component message) {
        LOG.info("[CHAT] {}", message.getString());
    }
}
