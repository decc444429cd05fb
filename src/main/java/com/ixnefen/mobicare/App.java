/*
 * Gives the rest of the app a static handle to the running Application, set in onCreate, and one
 * shared QBResRequestExecutor made lazily on first request under the instance lock; getInstance
 * returns null until onCreate has run.
 */
package com.ixnefen.mobicare;

import android.app.Application;

import com.ixnefen.mobicare.quickblox.util.QBResRequestExecutor;

public class App extends Application {

    private static App instance;
    private QBResRequestExecutor qbResRequestExecutor;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static synchronized App getInstance() {
        return instance;
    }

    public synchronized QBResRequestExecutor getQbResRequestExecutor() {
        if (qbResRequestExecutor == null) {
            qbResRequestExecutor = new QBResRequestExecutor();
        }
        return qbResRequestExecutor;
    }
}
