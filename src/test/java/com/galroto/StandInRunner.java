package com.galroto;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, but with Apache HttpClient left to the class path's class loader: the few
 * org.apache.http classes that android-all still carries (an old SSLSocketFactory) would
 * otherwise mix with HttpClient 4.5 inside the sandbox. The stand-in server is left to it too, so
 * that every sandbox shares the one server of the JVM.
 */
public class StandInRunner extends RobolectricTestRunner {
    static {
        // the JDK's TLS classes (the stand-in's HTTPS side) set up their named groups once per JVM:
        // before any sandbox puts Conscrypt first, whose EC parameters refuse the binary curves
        try {
            javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
            tls.init(null, null, null);
            tls.createSSLEngine();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public StandInRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").doNotAcquirePackage("standin.").build();
    }
}
