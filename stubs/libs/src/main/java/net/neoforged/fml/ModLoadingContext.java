// Stand-in for FML's ModLoadingContext, for building and running the mod outside the game.
package net.neoforged.fml;

/** Which mod the loader is working for on this thread. */
public final class ModLoadingContext {
    private static final ThreadLocal<ModLoadingContext> CONTEXT = ThreadLocal.withInitial(ModLoadingContext::new);

    private ModContainer activeContainer;

    public static ModLoadingContext get() {
        return CONTEXT.get();
    }

    /** Set by the loader while it builds a mod or hands it an event or queued work. */
    public void setActiveContainer(ModContainer container) {
        this.activeContainer = container;
    }

    public ModContainer getActiveContainer() {
        return activeContainer;
    }
}
