package sc.yoahpo.bus;

import com.squareup.otto.Bus;

/**
 * The one event bus of the app. Every register, unregister and post happens on the main thread,
 * which the default Bus enforces.
 */
public class BusProvider {
    private static final Bus BUS = new Bus();

    public static Bus getInstance() {
        return BUS;
    }

    private BusProvider() {
    }
}
