import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;

public class ListPlayerTest {
    @Rule
    public TemporaryFolder plugins = new TemporaryFolder();

    /**
     * The first state entry is the player limit and the others are name=players; verify fails
     * unless exactly one message reaches the sender.
     */
    private String blist(boolean permitted, String... state) throws IOException {
        Files.copy(Paths.get("target/ListPlayer.jar"), new File(this.plugins.getRoot(), "ListPlayer.jar").toPath());
        ProxyServer proxy = StandInProxy.start(this.plugins.getRoot(), state);
        CommandSender sender = mock(CommandSender.class);
        when(sender.hasPermission("bungeeplayerlist.use")).thenReturn(permitted);
        proxy.getPluginManager().dispatchCommand(sender, "blist");
        ArgumentCaptor<String> sent = ArgumentCaptor.forClass(String.class);
        verify(sender).sendMessage(sent.capture());
        return String.valueOf(sent.getValue());
    }

    @Test
    public void listsServersWithDefaultConfig() throws IOException {
        // A limit of -1 is printed as Unlimited; lobby shows as Hub by the default aliases, while
        // survival keeps its name and, with no players, shows Empty.
        String list = blist(true, "-1", "lobby=alice,bob", "survival=");
        assertTrue(new File(this.plugins.getRoot(), "ListPlayer/config.yml").isFile());
        assertTrue(list.startsWith("§7======= §6Online Player §7=======\n§eBungeeCord Online: §62§7/§6Unlimited\n"));
        assertTrue(list.contains("\n§bHub §7(Online: §62§7)§f: alice, bob\n"));
        assertTrue(list.contains("\n§bsurvival §7(Online: §60§7)§f: Empty\n"));
        assertTrue(list.endsWith("\n§7==============================="));
    }

    @Test
    public void usesConfigWrittenBeforeEnable() throws IOException {
        Files.write(new File(this.plugins.newFolder("ListPlayer"), "config.yml").toPath(), Arrays.asList("messages:",
                "  header: '&aH'", "  online-format: '{online} of {max}'", "  server-format: '{server}={players}'",
                "  footer: F", "server-aliases:", "  survival: S"));
        // One player against a limit of 20 fills '{online} of {max}' as '1 of 20', and survival is
        // shown by its S alias.
        assertEquals("§aH\n1 of 20\nS=alice\nF", blist(true, "20", "survival=alice"));
    }

    @Test
    public void refusesSenderWithoutPermission() throws IOException {
        assertFalse(blist(false, "-1", "survival=alice").contains("alice"));
    }
}
