// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the client: window, input, screen, player and level, and its tick; not the real class.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class Minecraft {
    private static Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    private final Window window = new Window();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    private final ResourceManager resourceManager = new ResourceManager();
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public HitResult hitResult;
    /** Ticks until a held Use may act again; the mod reads it by name. */
    private int rightClickDelay;
    private IntegratedServer singleplayerServer;

    private Minecraft() {
        instance = this;
        mouseHandler.setup(window.getWindow());
        keyboardHandler.setup(window.getWindow());
    }

    public static Minecraft getInstance() {
        // This builds the client on first call, whereas vanilla's getInstance only returns the one
        // already made.
        return instance != null ? instance : new Minecraft();
    }

    public Window getWindow() {
        return window;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** Enters the server's level as the given player: a client copy of both is made. */
    public void joinSingleplayer(IntegratedServer server, ServerPlayer serverPlayer) {
        disconnect();
        this.singleplayerServer = server;
        this.level = new ClientLevel(serverPlayer.level());
        this.player = new LocalPlayer(level, serverPlayer.getUUID(), serverPlayer.getScoreboardName());
        player.moveTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer.getYRot(), serverPlayer.getXRot());
    }

    /** Leaves the world: no level, player or server, and nothing left to run from it. */
    public void disconnect() {
        pendingTasks.clear();
        singleplayerServer = null;
        level = null;
        player = null;
        hitResult = null;
        rightClickDelay = 0;
    }

    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Work handed over from the network, run at the start of the next tick. */
    public void execute(Runnable task) {
        pendingTasks.add(task);
    }

    /** One client tick, then one tick of the singleplayer server. */
    public void tick() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) {
            task.run();
        }
        if (rightClickDelay > 0) {
            rightClickDelay--;
        }
        window.pollEvents();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (player != null && level != null) {
            if (screen == null) {
                handleKeybinds();
            }
            level.tick();
            sendMovement();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        if (singleplayerServer != null) {
            // The server ticks here on the client's thread, right after the client tick. Vanilla
            // runs the integrated server on its own thread.
            singleplayerServer.tick();
        }
    }

    /** One rendered frame: the camera follows the mouse, then the frame event; nothing is drawn. */
    public void renderFrame() {
        mouseHandler.handleAccumulatedMovement();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre());
        if (screen != null) {
            screen.render(new GuiGraphics(), (int) mouseHandler.xpos(), (int) mouseHandler.ypos(), 0.0F);
        }
    }

    private void handleKeybinds() {
        while (options.keyUse.consumeClick()) {
            startUseItem();
        }
        // This has no check for an item in use, unlike vanilla, which skips a held Use while the
        // player is using an item.
        if (options.keyUse.isDown() && rightClickDelay == 0) {
            startUseItem();
        }
    }

    private void startUseItem() {
        rightClickDelay = 4;
        if (hitResult instanceof BlockHitResult blockHit && hitResult.getType() == HitResult.Type.BLOCK) {
            PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(
                    new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, blockHit.getBlockPos()));
            if (event.isCanceled()) {
                return;
            }
        }
        player.swing(InteractionHand.MAIN_HAND);
    }

    /** The movement packet: where the player stands, looks and whether it sneaks. */
    private void sendMovement() {
        if (singleplayerServer == null) {
            return;
        }
        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();
        float yRot = player.getYRot();
        float xRot = player.getXRot();
        boolean shift = player.isShiftKeyDown();
        int selected = player.getInventory().selected;
        ServerPlayer serverPlayer = singleplayerServer.getPlayer(player.getUUID());
        singleplayerServer.execute(() -> {
            serverPlayer.moveTo(x, y, z, yRot, xRot);
            serverPlayer.setShiftKeyDown(shift);
            serverPlayer.getInventory().selected = selected;
        });
    }
}
