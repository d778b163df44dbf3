// Stand-in for Fabric API's PayloadTypeRegistry: the codec of each payload id, one registry per direction.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry C2S = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry S2C = new PayloadTypeRegistry();

    private final Map<String, class_9139<? super class_2540, ? extends class_8710>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry() {}

    public static PayloadTypeRegistry playC2S() {
        return C2S;
    }

    public static PayloadTypeRegistry playS2C() {
        return S2C;
    }

    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super class_2540, T> codec) {
        // put replaces a codec already under this id, while Fabric API throws on a second
        // registration.
        codecs.put(id.id().toString(), codec);
    }

    /** The game's side: the bytes of a payload, written by the codec registered under its id. */
    @SuppressWarnings("unchecked")
    public byte[] encode(class_8710 payload) {
        String id = payload.method_56479().id().toString();
        class_9139<class_2540, class_8710> codec = (class_9139<class_2540, class_8710>) codecs.get(id);
        if (codec == null) throw new IllegalArgumentException("Unregistered payload type " + id);
        ByteBuf bytes = Unpooled.buffer();
        codec.encode(new class_2540(bytes), payload);
        return ByteBufUtil.getBytes(bytes);
    }

    /** The game's side: the payload read back from its bytes, or null for an id with no codec. */
    public class_8710 decode(String id, byte[] bytes) {
        class_9139<? super class_2540, ? extends class_8710> codec = codecs.get(id);
        return codec == null ? null : codec.decode(new class_2540(Unpooled.wrappedBuffer(bytes)));
    }
}
