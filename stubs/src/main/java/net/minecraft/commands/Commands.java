package net.minecraft.commands;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for Minecraft's command dispatcher: logs each command with its source, and carries out
 * two: stop, and setblock X Y Z minecraft:nether_portal at whole coordinates.
 */
public class Commands {
    private static final Logger LOG = LoggerFactory.getLogger("MinecraftServer");

    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String cmd = command.startsWith("/") ? command.substring(1) : command;
        LOG.info("{} issued server command: /{}", source.textName(), cmd);
        String[] words = cmd.split(" ");
        if (cmd.equals("stop")) source.server().halt(false);
        if (words.length == 5 && words[0].equals("setblock") && words[4].equals("minecraft:nether_portal")) {
            source.level().setPortal(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
        }
    }
}
