/*
 * Application whose constructor makes this class's own class loader the current thread's context
 * class loader.
 */
package com.galreza.stumblr.prime;

import android.app.Application;

public class Stumblr extends Application {
    public Stumblr() {
        super();
        ClassLoader myClassLoader = Stumblr.class.getClassLoader();
        Thread.currentThread().setContextClassLoader(myClassLoader);        
    }
    
    
    
    
}
