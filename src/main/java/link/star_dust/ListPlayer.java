/*
 * Provides a proxy-wide player list command that reports total online players and each backend
 * server's player names. On enable it starts metrics, reads config.yml into colour-translated
 * message templates and a server alias map, then registers the command. Each run of the command
 * reads those fields, fills their placeholders with live proxy data and sends one message.
 */
package link.star_dust;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bstats.bungeecord.Metrics;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class ListPlayer extends Plugin {
    private String messageHeader;
    private String onlineFormat;
    private String serverFormat;
    private String messageFooter;
    /**
     * Maps a backend server's registered name to the text shown in place of it; servers without an
     * entry keep their own name.
     */
    private final Map<String, String> serverAliases = new HashMap<>();
    private Configuration config;

    public void onEnable() {
        int pluginId = 24583;
        new Metrics(this, pluginId);
        // Loading runs before registration, so the templates and aliases are already filled when
        // the command can first run.
        this.loadConfig();
        getProxy().getPluginManager().registerCommand(this, new PlayerListCommand());
    }

    private void loadConfig() {
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }
        
        File configFile = new File(getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            // Only copies the bundled default when no file exists, so an edited config.yml is
            // never overwritten.
            saveDefaultConfig();
        }
        
        try {
            this.config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Failed to load config.yml", e);
            return;
        }
        
        // Each template falls back to a built-in default when its key is missing, and '&' codes
        // become colour codes here, once, rather than on every command run.
        this.messageHeader = ChatColor.translateAlternateColorCodes('&', 
            this.config.getString("messages.header", "&7======= &6Online Player &7======="));
        this.onlineFormat = ChatColor.translateAlternateColorCodes('&', 
            this.config.getString("messages.online-format", "&eBungeeCord Online: &6{online}&7/&6{max}"));
        this.serverFormat = ChatColor.translateAlternateColorCodes('&', 
            this.config.getString("messages.server-format", "&b{server} &7(Online: &6{count}&7)&f: {players}"));
        this.messageFooter = ChatColor.translateAlternateColorCodes('&', 
            this.config.getString("messages.footer", "&7==============================="));
        
        // Clearing first means a second call leaves no aliases from a removed config entry.
        this.serverAliases.clear();
        if (this.config.getSection("server-aliases") != null) {
            for (String key : this.config.getSection("server-aliases").getKeys()) {
                this.serverAliases.put(key, this.config.getString("server-aliases." + key));
            }
        }
    }

    private void saveDefaultConfig() {
        try {
            File configFile = new File(getDataFolder(), "config.yml");
            if (!configFile.exists()) {
                // try-with-resources closes the bundled resource stream whether or not the copy
                // succeeds.
                try (InputStream in = getResourceAsStream("config.yml")) {
                    Files.copy(in, configFile.toPath());
                } 
            }
        } catch (IOException e) {
            // A copy failure is only logged, so loading then goes on with whatever file exists.
            getLogger().log(Level.SEVERE, "Unable to save default config!", e);
        } 
    }

    private class PlayerListCommand extends Command {
        public PlayerListCommand() {
            // Registers the command name together with its permission node.
            super("blist", "bungeeplayerlist.use");
        }

        public void execute(CommandSender sender, String[] args) {
            // Senders without the node get a red refusal and no list is built.
            if (!sender.hasPermission("bungeeplayerlist.use")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission!");
                return;
            } 
            // Players are grouped per server from each ServerInfo; since this is a HashMap,
            // servers appear in no fixed order.
            Map<String, List<String>> serverPlayers = new HashMap<>();
            for (Map.Entry<String, ServerInfo> entry : ListPlayer.this.getProxy().getServers().entrySet()) {
                List<String> players = entry.getValue().getPlayers().stream().map(CommandSender::getName).collect(Collectors.toList());
                serverPlayers.put(entry.getKey(), players);
            } 
            int totalOnline = ListPlayer.this.getProxy().getOnlineCount();
            int maxPlayers = ListPlayer.this.getProxy().getConfig().getPlayerLimit();
            // A player limit of -1 is shown as "Unlimited"; otherwise the number itself, e.g. 12
            // online with limit 100 gives "12/100".
            String onlineMessage = ListPlayer.this.onlineFormat.replace("{online}", String.valueOf(totalOnline)).replace("{max}", (maxPlayers == -1) ? "Unlimited" : String.valueOf(maxPlayers));
            StringBuilder message = new StringBuilder(ListPlayer.this.messageHeader).append("\n");
            message.append(onlineMessage).append("\n");
            for (Map.Entry<String, List<String>> entry : serverPlayers.entrySet()) {
                // Looks up the alias by the server's registered key, falling back to that key.
                String serverName = ListPlayer.this.serverAliases.getOrDefault(entry.getKey(), entry.getKey());
                // For a server "lobby" aliased "Hub" holding p1 and p2, the default template gives
                // "Hub (Online: 2): p1, p2"; a server with no players shows "Empty".
                String formattedServerInfo = ListPlayer.this.serverFormat
                        .replace("{server}", serverName)
                        .replace("{count}", String.valueOf(entry.getValue().size()))
                        .replace("{players}", entry.getValue().isEmpty() ? "Empty" : String.join(", ", entry.getValue()));
                
                message.append(formattedServerInfo).append("\n");
            } 
            // The footer gets no trailing newline, unlike the lines before it.
            message.append(ListPlayer.this.messageFooter);
            sender.sendMessage(message.toString());
        }
    }
}
