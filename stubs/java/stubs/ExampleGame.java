// Example game: does the host's part that Minecraft with the Fabric loader does for the mod, and no more. In its
// game directory it makes config/, calls each client entrypoint of fabric.mod.json, puts a player in the world and
// registers the commands; then each console line is a /command or "press <key>", followed by one client tick.
// Each chat message the player gets is printed as one line.
package stubs;

import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ExampleGame {
    private static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();

    public static void start(Consumer<Component> chat) throws Exception {
        new File("config").mkdirs();
        JSONObject mod = new JSONObject(new JSONTokener(ExampleGame.class.getResourceAsStream("/fabric.mod.json")));
        for (Object entrypoint : mod.getJSONObject("entrypoints").getJSONArray("client")) {
            ((ClientModInitializer) Class.forName((String) entrypoint).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        Minecraft.m_91087_().f_91074_ = new LocalPlayer(UUID.randomUUID(), chat);
        for (CommandRegistrationCallback callback : CommandRegistrationCallback.EVENT.listeners()) {
            callback.register(DISPATCHER, null, null);
        }
    }

    public static void line(String line) {
        try {
            if (line.startsWith("/")) {
                DISPATCHER.execute(line.substring(1), new CommandSourceStack());
            } else if (line.startsWith("press ")) {
                KeyMapping.click(Character.toUpperCase(line.charAt(6)));
            }
        } catch (RuntimeException e) {
            System.out.println(e.getMessage());
        }
        for (ClientTickEvents.EndTick tick : ClientTickEvents.END_CLIENT_TICK.listeners()) {
            tick.onEndTick(Minecraft.m_91087_());
        }
    }

    public static void main(String[] args) throws Exception {
        start(message -> System.out.println(message.render()));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            line(line);
        }
        System.exit(0);
    }
}
