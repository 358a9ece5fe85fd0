// Stand-in replacement for the ActiveAndroid ORM library, written for this project.
package com.activeandroid.app;

import com.activeandroid.Model;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Model.open(this);
    }
}
