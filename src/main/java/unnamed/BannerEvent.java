/*
 * Carries one flag through EventManager's bus; isShown returns it unchanged.
 */
package unnamed;

/**
 * Sent when the banner has loaded (true) or failed to load (false).
 */
public class BannerEvent {
    public final boolean loaded;

    public BannerEvent(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isShown() {
        return loaded;
    }
}
