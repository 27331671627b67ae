package gmin.app.reservations.pht.free;

import android.app.Application;

import androidx.work.Configuration;

/**
 * Hands WorkManager its configuration when it is first used, so it needs no start-up provider.
 */
public class App extends Application implements Configuration.Provider {

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
