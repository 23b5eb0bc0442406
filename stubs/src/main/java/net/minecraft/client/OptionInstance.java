package net.minecraft.client;

/** Stand-in for Minecraft's option holder: a value to get and set. */
public class OptionInstance<T> {
    private volatile T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
