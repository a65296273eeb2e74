/*
 * Stand-in for JSR-257 (the phone's NFC reader, a device no registry serves). Each line typed on
 * standard input is one tag touched to the reader: the line is the tag's UID, and it goes as one
 * RFID_TAG target to the listeners registered at that moment. A tag touched while no listener is
 * registered is not read.
 */
package javax.microedition.contactless;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class DiscoveryManager implements Runnable {
    private static DiscoveryManager instance;

    private final Vector listeners = new Vector();

    public static synchronized DiscoveryManager getInstance() {
        if (instance == null) {
            instance = new DiscoveryManager();
            Thread reader = new Thread(instance, "NfcReader");
            reader.setDaemon(true);
            reader.start();
        }
        return instance;
    }

    /**
     * The type is ignored, so every listener gets every tag; JSR-257 notifies a listener only of
     * targets of the type it registered.
     */
    public void addTargetListener(TargetListener listener, TargetType type) {
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removeTargetListener(TargetListener listener, TargetType type) {
        listeners.removeElement(listener);
    }

    public void run() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                final String uid = line.trim();
                if (uid.length() == 0) {
                    continue;
                }
                TargetProperties[] tag = new TargetProperties[] {new TargetProperties() {
                    public String getUid() {
                        return uid;
                    }

                    public TargetType[] getTargetTypes() {
                        return new TargetType[] {TargetType.RFID_TAG};
                    }
                }};
                Object[] current = listeners.toArray();
                for (int i = 0; i < current.length; i++) {
                    ((TargetListener) current[i]).targetDetected(tag);
                }
            }
        } catch (IOException e) {
            System.out.println("NFC reader stopped: " + e);
        }
    }
}
