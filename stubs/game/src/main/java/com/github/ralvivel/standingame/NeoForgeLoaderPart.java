// Stand-in for NeoForge's FML part in starting the game, for running the mod outside the game.
package com.github.ralvivel.standingame;

import com.github.ralvivel.wildbattleapi.platform.neoforge.NetworkHelperImpl;
import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2168;
import net.minecraft.class_3222;
import net.minecraft.class_437;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Reads {@code META-INF/neoforge.mods.toml}, adds its mixin configs, finds the {@code @Mod} class with
 * the mod id among the mod's classes (read with ASM, not loaded), builds it with the mod's event bus
 * and posts the setup events to that bus; the server posts {@code RegisterCommandsEvent} on NeoForge's bus.
 */
final class NeoForgeLoaderPart extends LoaderPart {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";

    private final IEventBus modBus = new EventBus();
    private final ModContainer container = new ModContainer();

    @Override
    String name() {
        return "NeoForge";
    }

    @Override
    void load(boolean client) throws Exception {
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        Map<String, List<String>> toml = readToml(metadata(MODS_TOML));
        String modId = toml.get("mods.modId").getFirst();
        System.out.println("[neoforge] Loading mod " + modId + " " + toml.get("mods.version").getFirst());
        for (String config : toml.getOrDefault("mixins.config", List.of())) {
            addMixinConfig(config);
        }

        Class<?> modClass = Class.forName(findModClass(modId));
        System.out.println("[neoforge] Building @Mod(\"" + modId + "\") " + modClass.getName());
        // The loader works for this one mod throughout: its container is the active one.
        ModLoadingContext.get().setActiveContainer(container);
        Constructor<?> constructor = modClass.getConstructors()[0];
        Object[] arguments = new Object[constructor.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
            Class<?> type = constructor.getParameterTypes()[i];
            arguments[i] = type == IEventBus.class ? modBus : type == ModContainer.class ? container : FMLEnvironment.dist;
        }
        constructor.newInstance(arguments);

        // Architectury's build swaps NetworkHelper.registerPackets (called by WildBattleNetwork.init in
        // the mod's constructor) for the NeoForge implementation; this source tree's NetworkHelper calls
        // the Fabric one, so the NeoForge one is reached here, as the NeoForge build would reach it.
        NetworkHelperImpl.registerPackets();
        post(new FMLCommonSetupEvent());
        if (client) {
            post(new FMLClientSetupEvent());
        }
        post(new RegisterPayloadHandlersEvent());
    }

    private void post(Event event) {
        System.out.println("[neoforge] Posting " + event.getClass().getSimpleName() + " to the mod bus");
        modBus.post(event);
    }

    @Override
    void registerCommands(CommandDispatcher<class_2168> dispatcher) {
        System.out.println("[neoforge] Posting RegisterCommandsEvent to NeoForge.EVENT_BUS");
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    @Override
    class_437 configScreen(class_437 parent) {
        System.out.println("[neoforge] Mod list: config screen of the mod's container");
        IConfigScreenFactory factory = container.getCustomExtension(IConfigScreenFactory.class)
                .orElseThrow(() -> new IllegalStateException("The mod registered no config screen"));
        return factory.createScreen(container, parent);
    }

    @Override
    class_3222 join(String name, boolean op, boolean client) {
        ServerPlayer player = new ServerPlayer(name, op ? 4 : 0);
        if (client) {
            PacketDistributor.connect(player);
            // The mod's common code sends through NetworkHelper, which in this source tree is Fabric's.
            ClientPlayNetworking.connect(player);
        }
        return player;
    }

    /** The values of the plain {@code key = "value"} lines, keyed by table and key, e.g. {@code mods.modId}. */
    private static Map<String, List<String>> readToml(String text) {
        Map<String, List<String>> values = new HashMap<>();
        String table = "";
        // Unlike a TOML parser, this keeps a comment after a value as part of the value. It takes
        // arrays, escapes and multi-line strings as plain text, and reads [[mods]] as the table
        // mods.
        for (String line : text.split("\\R")) {
            line = line.strip();
            if (line.startsWith("[")) {
                table = line.replaceAll("[\\[\\]]", "");
            } else if (line.contains("=") && !line.startsWith("#")) {
                String[] pair = line.split("=", 2);
                values.computeIfAbsent(table + "." + pair[0].strip(), key -> new ArrayList<>())
                        .add(pair[1].strip().replaceAll("^\"|\"$", ""));
            }
        }
        return values;
    }

    /** The class annotated {@code @Mod(modId)} in the jar or folder that holds the mod's metadata. */
    private static String findModClass(String modId) throws IOException {
        URL toml = NeoForgeLoaderPart.class.getClassLoader().getResource(MODS_TOML);
        String location = toml.toString();
        FileSystem jar = null;
        Path root;
        if (location.startsWith("jar:")) {
            jar = FileSystems.newFileSystem(Path.of(URI.create(location.substring(4, location.indexOf("!/")))));
            root = jar.getPath("/");
        } else {
            root = Path.of(URI.create(location)).getParent().getParent();
        }
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                boolean[] found = {false};
                new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        return !descriptor.equals(MOD_ANNOTATION) ? null : new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String name, Object value) {
                                if (modId.equals(value)) {
                                    found[0] = true;
                                }
                            }
                        };
                    }
                }, ClassReader.SKIP_CODE);
                if (found[0]) {
                    String relative = root.relativize(file).toString();
                    return relative.substring(0, relative.length() - ".class".length()).replace('/', '.');
                }
            }
        } finally {
            if (jar != null) {
                jar.close();
            }
        }
        throw new IOException("No @Mod(\"" + modId + "\") class beside " + MODS_TOML);
    }
}
