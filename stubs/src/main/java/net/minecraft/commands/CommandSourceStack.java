package net.minecraft.commands;

import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft's command source: who runs a command, on which server, with what permission. */
public record CommandSourceStack(String textName, MinecraftServer server, int permission, boolean silent) {
    public CommandSourceStack withPermission(int permission) {
        return new CommandSourceStack(textName, server, permission, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(textName, server, permission, true);
    }
}
