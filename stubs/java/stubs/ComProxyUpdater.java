package stubs;

/** Placeholder until the updater stand-in is written. */
public class ComProxyUpdater {
    public static void main(String[] args) {
    }
}
