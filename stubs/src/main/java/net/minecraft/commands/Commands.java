package net.minecraft.commands;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for Minecraft's command dispatcher: logs each command with its source, and carries out stop. */
public class Commands {
    private static final Logger LOG = LoggerFactory.getLogger("MinecraftServer");

    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String cmd = command.startsWith("/") ? command.substring(1) : command;
        LOG.info("{} issued server command: /{}", source.textName(), cmd);
        if (cmd.equals("stop")) source.server().halt(false);
    }
}
