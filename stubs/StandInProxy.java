// Stand-in for the BungeeCord proxy, the host that no reachable registry serves: a Mockito ProxyServer with the
// state its arguments give, the real PluginManager, and a console that runs each line of standard input.
import static org.mockito.Mockito.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.PluginManager;

public class StandInProxy {
    public static ProxyServer start(File pluginsFolder, String... args) {
        // Members not stubbed below give Mockito defaults or further mocks instead of BungeeCord's
        // real state.
        ProxyServer proxy = mock(ProxyServer.class, RETURNS_DEEP_STUBS);
        Map<String, ServerInfo> servers = new HashMap<>();
        int online = 0;
        for (int i = 1; i < args.length; i++) {
            String[] server = args[i].split("=", 2);
            List<ProxiedPlayer> players = new ArrayList<>();
            for (String name : server[1].split(",")) {
                if (!name.isEmpty()) {
                    ProxiedPlayer player = mock(ProxiedPlayer.class);
                    when(player.getName()).thenReturn(name);
                    players.add(player);
                }
            }
            ServerInfo info = mock(ServerInfo.class);
            when(info.getPlayers()).thenReturn(players);
            servers.put(server[0], info);
            online += players.size();
        }
        when(proxy.getServers()).thenReturn(servers);
        // The online count is the sum of the listed servers' players, where BungeeCord counts the
        // players actually connected.
        when(proxy.getOnlineCount()).thenReturn(online);
        when(proxy.getConfig().getPlayerLimit()).thenReturn(Integer.parseInt(args[0]));
        when(proxy.getLogger()).thenReturn(Logger.getLogger("BungeeCord"));
        when(proxy.getPluginsFolder()).thenReturn(pluginsFolder);
        CommandSender console = mock(CommandSender.class);
        when(console.hasPermission(anyString())).thenReturn(true);
        doAnswer(call -> {
            System.out.println(call.getArguments()[0]);
            return null;
        }).when(console).sendMessage(anyString());
        when(proxy.getConsole()).thenReturn(console);
        PluginManager pluginManager = new PluginManager(proxy);
        when(proxy.getPluginManager()).thenReturn(pluginManager);
        if (ProxyServer.getInstance() == null) {
            ProxyServer.setInstance(proxy);
        }
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
        return proxy;
    }

    public static void main(String[] args) throws IOException {
        ProxyServer proxy = start(new File("target"), args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            proxy.getPluginManager().dispatchCommand(proxy.getConsole(), line);
        }
    }
}
