// Stand-in for NeoForge's event bus EventBus, for building and running the mod outside the game.
package net.neoforged.bus;

import java.lang.invoke.SerializedLambda;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

/** An event bus; events are handed to the listeners on the posting thread. */
public class EventBus implements IEventBus {
    private final List<Registered> listeners = new CopyOnWriteArrayList<>();

    @Override
    public <T extends Event> void addListener(Listener<T> listener) {
        listeners.add(new Registered(eventType(listener), listener));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> T post(T event) {
        for (Registered registered : listeners) {
            if (registered.eventType().isInstance(event)) {
                ((Listener<Event>) registered.listener()).accept(event);
            }
        }
        return event;
    }

    /** The type the lambda takes, e.g. {@code (Lnet/neoforged/fml/event/lifecycle/FMLCommonSetupEvent;)V}. */
    private static Class<?> eventType(Listener<?> listener) {
        try {
            Method writeReplace = listener.getClass().getDeclaredMethod("writeReplace");
            writeReplace.setAccessible(true);
            String signature = ((SerializedLambda) writeReplace.invoke(listener)).getInstantiatedMethodType();
            String typeName = signature.substring(2, signature.indexOf(';')).replace('/', '.');
            return Class.forName(typeName, false, listener.getClass().getClassLoader());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("Cannot tell the event type of listener " + listener, e);
        }
    }

    private record Registered(Class<?> eventType, Listener<?> listener) {
    }
}
