/**
 * Keeps up to ten ParticleBase objects in a fixed ring: add overwrites slots in turn and wraps
 * after the tenth, and updateAll updates each non-null slot; init must run before either.
 */
public final class RingBuffer {
    public static ParticleBase[] list;
    private static int writeIndex = 0;

    public static void init() {
        list = new ParticleBase[10];
    }

    public static void add(ParticleBase emitter) {
        list[writeIndex] = emitter;
        writeIndex++;
        if (writeIndex >= 10) {
            writeIndex = 0;
        }
    }
    public static void updateAll() {
        for (int i = 0; i < 10; i++) {
            if (list[i] != null) {
                list[i].update();
            }
        }
    }
}
