// Stand-in for the mod loader's part in applying mixins (Fabric's Knot, NeoForge's ModLauncher), for building and running the mod outside the game.
package com.github.ralvivel.mixinagent;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

/**
 * Java agent that applies mixin configs with the Mixin library to the classes the JVM loads:
 * {@code -javaagent:wild-battle-api-mixin-agent.jar=wild_battle_api.mixins.json[,other.mixins.json]}.
 * sponge-mixin and ASM must be on the classpath.
 */
public final class MixinAgent {
    /** Set while Mixin works on a class, so that the classes it loads meanwhile pass untouched. */
    private static final ThreadLocal<Boolean> TRANSFORMING = ThreadLocal.withInitial(() -> false);

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) throws ReflectiveOperationException {
        System.setProperty("mixin.service", AgentMixinService.class.getName());
        MixinBootstrap.init();
        // The mod has no client- or server-only mixins; naming a side only spares Mixin's warning that it has none.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.SERVER);
        if (args != null) {
            for (String config : args.split(",")) {
                if (!config.isBlank()) {
                    Mixins.addConfiguration(config.trim());
                }
            }
        }

        // A loader moves Mixin through its phases once the game starts; without DEFAULT nothing is applied.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        IMixinTransformer transformer = ((AgentMixinService) MixinService.getService()).getTransformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                                    ProtectionDomain protectionDomain, byte[] classfileBuffer) {
                if (loader == null || className == null || classBeingRedefined != null || TRANSFORMING.get()) {
                    return null;
                }
                String name = className.replace('/', '.');
                TRANSFORMING.set(true);
                try {
                    byte[] transformed = transformer.transformClassBytes(name, name, classfileBuffer);
                    return transformed == classfileBuffer ? null : transformed;
                } catch (Throwable t) {
                    // The JVM would drop this silently and load the class as it is.
                    System.err.println("[mixin agent] could not apply mixins to " + name);
                    t.printStackTrace();
                    return null;
                } finally {
                    TRANSFORMING.set(false);
                }
            }
        });
    }
}
