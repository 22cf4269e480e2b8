package standin;

import java.util.ArrayList;
import java.util.List;

/**
 * The receiving end of the native engine stand-in (stubs/engine/looney.c, loaded by Game as
 * liblooney): each native the Java side calls hands its name and arguments here, and tests read
 * them back. Nothing answers the call.
 */
public class EngineCalls {
    /** Each call as {name, args}, in the order received. */
    private static final List<Object[]> sCalls = new ArrayList<Object[]>();

    /**
     * Called by the engine stand-in for each native call.
     *
     * @param name the native's class and method, such as "LooneyJNI.setLocale"
     * @param args its arguments, primitives boxed
     */
    public static void received(String name, Object[] args) {
        synchronized (sCalls) {
            sCalls.add(new Object[] { name, args });
            sCalls.notifyAll();
        }
    }

    /**
     * Takes the first call of the named native, waiting for it up to timeoutMillis.
     *
     * @return its arguments, or null when none came
     */
    public static Object[] take(String name, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (sCalls) {
            while (true) {
                for (int i = 0; i < sCalls.size(); i++) {
                    if (sCalls.get(i)[0].equals(name)) {
                        return (Object[]) sCalls.remove(i)[1];
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                sCalls.wait(left);
            }
        }
    }

    /** Forgets the calls received so far. */
    public static void clear() {
        synchronized (sCalls) {
            sCalls.clear();
        }
    }
}
