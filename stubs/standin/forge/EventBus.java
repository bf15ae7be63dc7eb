// Stand-in for Forge's event bus: calls listeners whose event type fits the posted event, honouring setCanceled.
package standin.forge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Calls listeners strictly in the order they were added, with none of the EventPriority ordering
 * that Forge's bus applies.
 */
public final class EventBus implements IEventBus {
    private final String name;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public EventBus(String name) {
        this.name = name;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add(new Listener(null, (Consumer<Object>) (Consumer<?>) listener));
    }

    @SuppressWarnings("unchecked")
    public <T> void listen(Class<T> type, Consumer<? super T> listener) {
        listeners.add(new Listener(type, (Consumer<Object>) (Consumer<?>) listener));
    }

    public void register(Class<?> subscriber) {
        for (Method method : subscriber.getDeclaredMethods()) {
            if (!method.isAnnotationPresent(SubscribeEvent.class)) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (!Modifier.isStatic(method.getModifiers()) || params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("@SubscribeEvent " + method + " must be static and take one Event");
            }
            method.setAccessible(true);
            listen(params[0], event -> invoke(method, event));
        }
    }

    @Override
    public boolean post(Event event) {
        for (Listener listener : listeners) {
            // Once an event is canceled, this stub stops delivery to every later listener, whereas
            // Forge still calls listeners marked receiveCanceled.
            if (event.isCanceled()) {
                break;
            }
            if (listener.type == null) {
                deliverUntyped(listener.target, event);
            } else if (listener.type.isInstance(event)) {
                listener.target.accept(event);
            }
        }
        return event.isCanceled();
    }

    // addListener gives no event type: a consumer of another event type fails its cast before its body runs.
    private static void deliverUntyped(Consumer<Object> target, Event event) {
        try {
            target.accept(event);
        } catch (ClassCastException e) {
            StackTraceElement[] trace = e.getStackTrace();
            if (trace.length > 0 && !trace[0].getClassName().equals(EventBus.class.getName())
                    && !trace[0].getClassName().contains("$$Lambda")) {
                throw e;
            }
        }
    }

    private static void invoke(Method method, Object event) {
        try {
            method.invoke(null, event);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name + " bus";
    }

    private record Listener(Class<?> type, Consumer<Object> target) {
    }
}
