/**
 * Loads the decipherdevice native library when the class is first initialized and turns a load
 * failure into a RuntimeException, so no native method can run without the library. The native
 * methods address a device by UDID: they read device information as raw bytes, list attached
 * devices, check pairing, and run transfers or USB backups that report through a callback object.
 */
public class DeviceBattery {
    static {
        try {
            if(Main.DEBUG) {
                System.out.println("trying 64 bit device library from " + System.getProperty("java.library.path"));
            }
            System.loadLibrary("decipherdevice");
            if(Main.DEBUG) {
                System.out.println("Loaded 64 bit device library");
            }
        }
        catch(UnsatisfiedLinkError errorLoading) {
            throw new RuntimeException("Error loading device libraries. ", errorLoading);
        }
    }

    public static native byte[] getDeviceInfo(String udid);

    public static native byte[] getDeviceInfoForDomain(String udid, String domain);

    public static native String[] getDeviceUDIDs();

    public static native int transferSysDiagnose(String udid, byte[] buffer, Object callback);
    
    public static native boolean isDevicePaired();
    
    public static native int backupUSB(String udid, Object callback);
    
    public static native void cancelBackupUSB();
    
    public static native int setBackupPassword(String udid, Object password);
    
}
