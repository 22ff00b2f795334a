// Stand-in for the OEM firmware's extended service (binder interface android.os.IOemExtendedApi3LM,
// service "OemExtendedApi3LM"), which only a managed device's firmware provides: FeliCa, one-seg
// and infrared states and the emergency lock, kept in STATE for the process. The lock's text
// becomes the owner info that IDeviceManager3LM reports. The service is its own binder, so
// Stub.asInterface is a cast.
package android.os;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class IOemExtendedApi3LM extends Binder {
    public static final Map<String, Object> STATE =
            Collections.synchronizedMap(new HashMap<String, Object>());

    public static class Stub {
        public static IOemExtendedApi3LM asInterface(IBinder binder) {
            return (IOemExtendedApi3LM) binder;
        }
    }

    private static int state(String key) {
        Integer state = (Integer) STATE.get(key);
        return state == null ? 1 : state;
    }

    public int getVersion() {
        return 1;
    }

    public void clear() {
        STATE.clear();
    }

    public int getFelicaState() {
        return state("felicaState");
    }

    public void setFelicaState(int state) {
        STATE.put("felicaState", state);
    }

    public int getOneSegState() {
        return state("oneSegState");
    }

    public void setOneSegState(int state) {
        STATE.put("oneSegState", state);
    }

    public int getInfraredState() {
        return state("infraredState");
    }

    public void setInfraredState(int state) {
        STATE.put("infraredState", state);
    }

    /** The app passes false with the lock's text to lock, and true with the owner info to unlock. */
    public boolean setEmergencyLock(boolean enable, String text, boolean exclude) {
        STATE.put("setEmergencyLock", Arrays.asList(enable, text, exclude));
        IDeviceManager3LM.STATE.put("ownerInfo", text);
        IDeviceManager3LM.STATE.put("ownerInfoEnabled", text.isEmpty() ? 0 : 1);
        return true;
    }
}
