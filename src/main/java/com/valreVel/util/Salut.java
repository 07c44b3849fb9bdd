/*
 * Keeps a single process-wide native service registry alive only while at least one service is
 * registered. The first successful registration runs nativeInit and starts a thread on EventLoop;
 * if that registration fails or the last service is unregistered, the thread is stopped and
 * nativeClose runs. The mServices monitor serializes the whole register and unregister lifecycle,
 * and the inner mLock covers the native register and unregister calls and is shared with the event
 * loop through getLock. Locks are taken in the order mServices, then mLock.
 */
package com.valreVel.util;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import unnamed.AudioPacketHandler;
import unnamed.EventLoop;

public final class Salut {
    static {
        try {
            System.loadLibrary("ksjni");
        } catch(UnsatisfiedLinkError e) {
            AudioPacketHandler.errorWithCause("Salut", "error loading native ksjni library", e);
        }
    }

    /**
     * ServiceInfo does not override equals, so the registry's contains and remove match by
     * identity; two instances with equal fields count as different services.
     */
    public static class ServiceInfo {
        private long mNativeHandle = 0;
        private String mName = null;
        private String mType = null;
        private int mPort = 0;
        private String mTxtKeys[] = null;
        private String mTxtValues[] = null;

        public ServiceInfo(String serviceName,
                String serviceType,
                int port,
                Map<String, String> txtBindings) {
            mName = serviceName;
            mType = serviceType;
            mPort = port;

            // Keys and values are copied into parallel arrays in the map's iteration order, so
            // mTxtKeys[i] always pairs with mTxtValues[i]; a null map throws NullPointerException,
            // and an empty map gives two zero-length arrays.
            int i = 0;
            Set<Map.Entry<String, String> > bindings = txtBindings.entrySet();
            mTxtKeys = new String[bindings.size()];
            mTxtValues = new String[bindings.size()];
            for (Map.Entry<String, String> binding : bindings) {
                mTxtKeys[i] = binding.getKey();
                mTxtValues[i++] = binding.getValue();
            }
        }
    }
    
    private long mNativeHandle = 0;
    private ArrayList<ServiceInfo> mServices = null;

    // guards calls into the native interface
    private Object mLock;

    public final native long nativeCreate();

    public final native boolean nativeInit();

    public final native void nativeClose();

    public final native boolean nativeProcessEvents(int timeoutMs);

    public final native boolean nativeRegisterService(ServiceInfo service);

    public final native void nativeUnregisterService(ServiceInfo service);

    private static Salut sInstance = null;
    
    // singleton
    public static Salut getInstance() {
      // Synchronizing on the class makes concurrent first calls create exactly one instance; later
      // calls return that same object.
      synchronized(Salut.class) {
        if (sInstance == null)
            sInstance = new Salut();
        return sInstance;
      }
    }

    /**
     * mLock is created before nativeCreate so it exists before anything can reach getLock.
     */
    private Salut() {
      mLock = new Object();

      nativeCreate();
      
      mServices = new ArrayList<ServiceInfo>();
    }

    private Thread mThread = null;

    /**
     * This field initializer runs before the constructor body, so EventLoop receives this instance
     * while mLock is still unset; the same Runnable is reused for every thread the registry
     * starts.
     */
    private Runnable mRunnable = new EventLoop(this);
    
    /**
     * Interrupts the loop thread and waits for it to end, then clears mThread so the next first
     * registration starts a fresh thread.
     */
    private void stopThread() {
        // Stop the thread before closing.
        if (mThread != null) {
            mThread.interrupt();

            // don't care about interrupted exception
            try {
                mThread.join();
            } catch (InterruptedException ex) {
                AudioPacketHandler.debug("Salut", "join interrupted");
            }

            mThread = null;
        }
    }

    public final boolean registerService(ServiceInfo service) {
        synchronized(mServices) {
            // A service already in the list is rejected without touching the native side.
            if (mServices.contains(service))
                return false;
    
            // An empty list means the native side is closed, so it is initialized before the first
            // registration; if nativeInit fails, no thread is started and false is returned.
            if (mServices.size() == 0) {
                // start the salut loop
                if (!nativeInit())
                    return false;
    
                if (mThread == null) {
                    mThread = new Thread(mRunnable);
                    mThread.start();
                }
            }
    
            boolean registered;
            synchronized(mLock) {
                registered = nativeRegisterService(service);
            }

            if (registered) {
                mServices.add(service);
                return true;
            }

            // nothing else is registered, so shut the loop down again
            if (mServices.size() == 0) {
                stopThread();

                nativeClose();
            }
    
            return false;
        }
    }

    public final boolean unregisterService(ServiceInfo service) {
        synchronized(mServices) {
            if (!mServices.contains(service))
                return false;
    
            synchronized(mLock) {
                nativeUnregisterService(service);
            }
            mServices.remove(service);
    
            // The sleep happens while mServices is held, so other register or unregister calls
            // wait up to 5 s; the native side stays open and the loop keeps running during that
            // delay.
            if (mServices.size() == 0) {
                try {
                    Thread.sleep(5000); // 5s after unregistering the last service
                } catch (InterruptedException ex) {
                    AudioPacketHandler.debug("Salut", "sleep interrupted");
                }

                stopThread();

                nativeClose();
            }
            return true;
        }
    }

    // lets the event loop share the lock around native calls
    public static Object getLock(Salut salut) {
        return salut.mLock;
    }
}
