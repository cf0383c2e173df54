// Stand-in for the game's dedicated server: starts the mod's server entrypoint, fires the Fabric events, ticks and reads console lines.
package net.minecraft.server;

import java.io.BufferedReader;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1282;
import net.minecraft.class_1542;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2811;
import net.minecraft.class_2813;
import net.minecraft.class_2824;
import net.minecraft.class_2828;
import net.minecraft.class_2842;
import net.minecraft.class_2846;
import net.minecraft.class_2885;
import net.minecraft.class_2886;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3324;
import net.minecraft.class_7472;

public class MinecraftServer implements Executor {
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_3324 playerList = new class_3324();
    private final class_2170 commands = new class_2170();
    private final Map<String, Integer> levels = new HashMap<>();
    private boolean onlineMode;

    public static void run(Path gameDir, List<String> entrypoints, BufferedReader console) throws Exception {
        FabricLoader.getInstance().setGameDir(gameDir);
        for (String entrypoint : entrypoints) {
            ((DedicatedServerModInitializer) Class.forName(entrypoint, true, MinecraftServer.class.getClassLoader())
                    .getConstructor().newInstance()).onInitializeServer();
        }
        MinecraftServer server = new MinecraftServer();
        CommandRegistrationCallback.EVENT.invoker().register(server.commands.method_9235(), null, null);
        ServerLifecycleEvents.SERVER_STARTING.invoker().accept(server);
        for (String line; (line = console.readLine()) != null && !line.strip().equals("stop"); ) {
            if (!line.isBlank() && !line.strip().startsWith("#")) {
                System.out.println("> " + line.strip());
                try {
                    server.handle(line.stripLeading());
                } catch (Exception exception) {
                    System.out.println("* error: " + exception);
                }
            }
            server.settle();
        }
        ServerLifecycleEvents.SERVER_STOPPING.invoker().accept(server);
    }

    private void handle(String line) throws Exception {
        String[] words = line.strip().split("\\s+");
        if (line.startsWith("/")) {
            command(null, line.strip().substring(1));
            return;
        }
        switch (words[0]) {
            case "join" -> join(words[1], words.length > 2 ? words[2] : "127.0.0.1");
            case "leave" -> disconnect(player(words[1]).field_13987);
            case "op" -> levels.put(words[1], Integer.parseInt(words[2]));
            case "online-mode" -> onlineMode = words[1].equals("on");
            case "wait" -> {
                for (int tick = 0; tick < Double.parseDouble(words[1]) * 20; tick++) {
                    tick();
                }
            }
            default -> act(player(words[0]), words[1], line.substring(words[0].length()).stripLeading().substring(words[1].length()));
        }
    }

    private void act(class_3222 player, String action, String rest) {
        class_3244 handler = player.field_13987;
        switch (action) {
            case "chat" -> handler.chat(rest.strip());
            case "move" -> handler.method_12063(new class_2828());
            case "fly" -> handler.method_12083(new class_2842());
            case "click" -> handler.method_12076(new class_2813());
            case "button" -> handler.method_12055(new class_2811());
            case "useon" -> handler.method_12046(new class_2885());
            case "use" -> handler.method_12065(new class_2886());
            case "interact" -> handler.method_12062(new class_2824(null));
            case "attack" -> handler.method_12062(new class_2824(player(rest.strip())));
            case "drop" -> handler.method_12066(new class_2846(class_2846.class_2847.DROP_ITEM));
            case "break" -> handler.method_12066(new class_2846(class_2846.class_2847.STOP_DESTROY_BLOCK));
            case "pickup" -> new class_1542().method_5694(player);
            case "hunger" -> player.hunger.method_7588(player);
            case "hurt" -> player.hurt(new class_1282(null), 1);
            case "tab" -> {
                CommandDispatcher<class_2168> dispatcher = commands.method_9235();
                String partial = rest.substring(1).replaceFirst("^/", "");
                System.out.println("* suggestions: " + String.join(", ", dispatcher.getCompletionSuggestions(
                        dispatcher.parse(partial, source(player))).join().getList()));
            }
            default -> {
                if (!action.startsWith("/")) {
                    throw new IllegalArgumentException("unknown action " + action);
                }
                handler.method_43667(new class_7472((action + rest).strip().substring(1)));
            }
        }
    }

    private void join(String name, String address) throws Exception {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        class_3222 player = new class_3222(this, uuid, name);
        class_3244 handler = new class_3244(player, new InetSocketAddress(InetAddress.getByName(address), 25565));
        playerList.players.add(player);
        System.out.println("* " + name + " joined from " + address);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, null, this);
    }

    public void disconnect(class_3244 handler) {
        if (playerList.players.remove(handler.field_14140)) {
            System.out.println("* " + handler.field_14140.method_5477().getString() + " left");
            ServerPlayConnectionEvents.DISCONNECT.invoker().accept(handler, this);
        }
    }

    private class_3222 player(String name) {
        return playerList.players.stream().filter(player -> player.method_5477().getString().equals(name))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no player named " + name));
    }

    private class_2168 source(class_3222 player) {
        return player == null ? new class_2168(this, null, 4)
                : new class_2168(this, player, levels.getOrDefault(player.method_5477().getString(), 0));
    }

    /** Runs a command as the game does: parse, then hand the parse and the command string to the command manager. */
    public void command(class_3222 player, String command) {
        commands.method_9249(commands.method_9235().parse(command, source(player)), command);
    }

    /** Ticks until no task ran and no other thread was busy for six ticks in a row, for at most ten seconds. */
    private void settle() {
        for (int quiet = 0, tick = 0; quiet < 6 && tick < 200; tick++) {
            long busy = otherThreadsCpuNanos();
            boolean ran = tick();
            quiet = ran || otherThreadsCpuNanos() - busy > 5_000_000 ? 0 : quiet + 1;
        }
    }

    private long otherThreadsCpuNanos() {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        return Arrays.stream(threads.getAllThreadIds()).filter(id -> id != thread.getId())
                .map(threads::getThreadCpuTime).filter(nanos -> nanos > 0).sum();
    }

    private boolean tick() {
        boolean ran = false;
        for (Runnable task; (task = tasks.poll()) != null; ran = true) {
            task.run();
        }
        ServerTickEvents.END_SERVER_TICK.invoker().accept(this);
        try {
            Thread.sleep(50);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        return ran;
    }

    public class_3324 method_3760() {
        return playerList;
    }

    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public boolean method_3828() {
        return onlineMode;
    }

    public String[] method_3858() {
        return playerList.players.stream().map(player -> player.method_5477().getString()).toArray(String[]::new);
    }
}
