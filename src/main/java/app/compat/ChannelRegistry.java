package app.compat;

/**
 * Called before the default channel is set up. Channels are created through
 * NotificationChannelFactory and registered with the NotificationManager by the caller, so there
 * is nothing more to keep here.
 */
public class ChannelRegistry {

    public static void register() {
    }
}
