package app.config;

/**
 * Created while the settings table is seeded; it holds no state.
 */
public class ConfigHelper {
}
