package net.minecraft.commands;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Stand-in for Minecraft's command source: who runs a command, on which server and level, with what permission. */
public record CommandSourceStack(String textName, MinecraftServer server, ServerLevel level, int permission, boolean silent) {
    public CommandSourceStack withPermission(int permission) {
        return new CommandSourceStack(textName, server, level, permission, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(textName, server, level, permission, true);
    }
}
