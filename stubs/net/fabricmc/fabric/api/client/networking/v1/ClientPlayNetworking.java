// Stand-in for Fabric API's ClientPlayNetworking: the client's payload receivers, and sending to the server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_310;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<String, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {}

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id().toString(), handler) == null;
    }

    public static void send(class_8710 payload) {
        class_310.method_1551().method_1562().send(payload);
    }

    /** The game's side: hands a payload from the server to its receiver, on the client thread. */
    @SuppressWarnings("unchecked")
    public static void receive(class_8710 payload) {
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479().id().toString());
        if (handler != null) handler.receive(payload, new Context() {});
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    /**
     * Empty here; Fabric API's Context also gives client(), player() and responseSender().
     */
    public interface Context {}
}
