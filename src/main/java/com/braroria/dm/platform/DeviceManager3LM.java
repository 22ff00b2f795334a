package com.braroria.dm.platform;

import android.os.IBinder;

import com.braroria.dm.components.Debug3LM;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public class DeviceManager3LM
{
    private static String TAG = "DeviceManager3LM";

    /**
     * The feature flags are distinct bits so they can be combined in ro.3LM.oem_manifest and
     * tested with a bitwise AND.
     */
    public static final int OEM_FEATURE_USB_BLOCK  = 0x1;
    public static final int OEM_FEATURE_OTA_DELAY  = 0x2;

    private static  DeviceManager3LM mSelf = null;
    
    private Object     mService = null;
      
    /**
     * DM Type as extended 3LM functions differ sightly between different OEM 
     */
    public enum DmType
    {
        LITE,
        WITH_3LM,
        KDDI_3LM,
        MOTOROLA_45_3LM,
        MOTOROLA_5_3LM
    }
    
    private DeviceManager3LM()
    {
        try
        {
            // The interface is looked up by name at run time, so this class loads and runs even
            // where the device manager service is absent. Any failure in this block is only logged
            // and leaves mService null.
            Method m = Class.forName("android.os.IDeviceManager3LM$Stub").getMethod("asInterface", new Class[]{IBinder.class});
            
            mService = m.invoke(null, new Object[]{ServiceManager.getService("DeviceManager3LM")});
        }
        catch(SecurityException e)
        {
            Debug3LM.error(TAG, e);
        }
        catch (NoSuchMethodException e)
        {
            Debug3LM.error(TAG, e);
        } 
        catch (ClassNotFoundException e)
        {
            Debug3LM.error(TAG, e);
        } 
        catch (IllegalArgumentException e)
        {
            Debug3LM.error(TAG, e);
        } 
        catch (IllegalAccessException e)
        {
            Debug3LM.error(TAG, e);
        } 
        catch (InvocationTargetException e)
        {
            Debug3LM.error(TAG, e);
        } 
    }
    
    // Checks whether the OEM manifest property enables the given feature bit.
    private static boolean checkOemManifest(int feature) {
	// The property is a bitmask that defaults to 0 when unset, which disables every feature. For
	// example, a value of 3 enables both USB_BLOCK (1) and OTA_DELAY (2). A value of 2 gives 2 & 1
	// = 0 for the USB check.
	return (SystemProperties.getInt("ro.3LM.oem_manifest",0) & feature) != 0;
    }  

    /**
     * Check if DeviceManager3LM is available.
     * 
     * @return true if DeviceManager3LM is available, false if not.
     */
    public static boolean checkAvailable()
    {
        try
        {
            // This only proves the interface class can be loaded. It says nothing about whether
            // the service was bound, so calls may still throw NoSuchMethodException. Any exception
            // here yields false.
            Class.forName("android.os.IDeviceManager3LM");
            return true;
        }
        catch(Exception e)
        {
        }
        
        return false;
    }
    
    /**
     * @return handle to DeviceManager3LM.     
     */
    public static synchronized DeviceManager3LM getInstance()
    {
        // The singleton is built only once and never reset. If the service lookup failed in the
        // constructor, every later call on this instance throws NoSuchMethodException through
        // invoke.
        if(mSelf==null)
        {
            mSelf = new DeviceManager3LM();        
        }
        
        return mSelf;
    }

    /**
     * Returns the method for an IDeviceManager3LM stub.
     * 
     * @param funcName     name of the rpc function on IDeviceManager3LM
     * @param parameters   function argument list
     * @return method identified by funcName and parameters
     */
    private Method declare(String funcName, Class[] parameters) throws NoSuchMethodException
    {
        Class dmClass;
        Method declaredFunction = null;

        try
        {           
            dmClass = Class.forName("android.os.IDeviceManager3LM");
            // getMethod needs exact parameter types, so a primitive such as boolean.class does not
            // match Boolean.class, and Map.class or List.class must equal the declared interface
            // type. A mismatch propagates as NoSuchMethodException. The lookup is repeated on
            // every call; nothing is cached.
            declaredFunction = dmClass.getMethod(funcName, parameters);
        }
        catch(SecurityException e)
        {
            // A SecurityException is logged and a null method is returned rather than an
            // exception.
            Debug3LM.error(TAG, e);
        }
        catch (ClassNotFoundException e)
        {
            // A missing interface class is reported the same way as a missing method, so callers
            // only need to catch NoSuchMethodException.
            throw new NoSuchMethodException();
        }
        
        return declaredFunction;
    }
       
    /** 
     * Engage declared function. 
     * 
     * @param method    rpc to engage
     * @param service   instance of IDeviceManager3LM
     * @param args      argument list
     * @return          optional result
     */
    private Object invoke(Method method, Object service, Object... args)
            throws NoSuchMethodException
    {
        // A missing service is reported as NoSuchMethodException, the same exception as a missing
        // method. Callers therefore treat "no service" and "no such call" alike.
        if (service == null)
        {
            throw new NoSuchMethodException();
        }

        // A null method can only come from declare swallowing a SecurityException. In that case
        // the call is skipped and null is returned.
        if (method != null)
        {
            try
            {
                // Primitive arguments arrive boxed in args and are unboxed by Method.invoke to
                // match the declared primitive parameter types. An exception thrown by the service
                // itself comes back wrapped in InvocationTargetException; it is logged below and
                // rethrown as NoSuchMethodException, so callers treat it as a call that did not
                // happen.
                return method.invoke(service, args);
            }
            catch (IllegalArgumentException e)
            {
                Debug3LM.error(TAG, e);
            }
            catch (IllegalAccessException e)
            {
                Debug3LM.error(TAG, e);
            }
            catch (InvocationTargetException e)
            {
                Debug3LM.error(TAG, e);
                throw (NoSuchMethodException) new NoSuchMethodException(method.getName())
                        .initCause(e.getTargetException());
            }
        }

        // Null means either a void call, a null result from the service, or a logged reflection
        // failure (illegal argument or access). Callers cannot tell these apart. Wrappers that
        // unbox the result into int or boolean throw NullPointerException in the last two cases.
        return null;
    }
    
    public void clear() throws NoSuchMethodException
    {
        Method method_clear = declare("clear",  new Class[]{} );        
        // The return value is ignored. A failure inside the service throws NoSuchMethodException;
        // reflection failures are only logged, so this returns normally even when the service
        // call did not happen.
        invoke(method_clear, mService, new Object[]{}  );
    }
    
    public int getVersion() throws NoSuchMethodException
    {
        Method method_getVersion = declare("getVersion",  new Class[]{} );
        Integer val = (Integer) invoke(method_getVersion, mService, new Object[]{}  );
        // Unboxing throws NullPointerException if invoke returned null because of a logged
        // reflection failure. A failure inside the service throws NoSuchMethodException instead.
        return val;
    }
    
    /**
     * Gets the DeviceManager3LM interface version and the extended property to detect the dm type.
     * If the extended property is set, DmType.KDDI_3LM is returned; otherwise the interface
     * version selects the Motorola types or DmType.WITH_3LM.
     * If the dm interface is not available, DmType.LITE is returned.
     * 
     * @return The dm type detected by the dm interface version
     */    
    public DmType getDmType()
    {       
        DmType dmType = DmType.WITH_3LM;
        try
        {
            // getVersion runs before the extended property is read, so a missing service yields
            // LITE even when ro.3LM.extended is 1.
            int id = getVersion();
	    boolean extended = SystemProperties.getInt("ro.3LM.extended",0) == 1;
	    
	    /* We take some educated guesses based on the API ID and the current version */	
	    if (extended) {
		dmType = DmType.KDDI_3LM;
	    } else if (id > 2000) { 
		dmType = DmType.MOTOROLA_5_3LM;
	    } else if (id > 1000) {
		dmType = DmType.MOTOROLA_45_3LM;
	    } else {
		dmType = DmType.WITH_3LM;
	    }
        }
        catch(NoSuchMethodException e) {
            dmType = DmType.LITE;
        }
                
        return dmType;
    }
    
    public int getOwnerInfoEnabled() throws NoSuchMethodException
    {
        Method method_getOwnerInfoEnabled = declare("getOwnerInfoEnabled",  new Class[]{} );
        return (Integer) invoke(method_getOwnerInfoEnabled, mService, new Object[]{}  );
    }
    
    public String getOwnerInfo() throws NoSuchMethodException
    {
        Method method_getOwnerInfo = declare("getOwnerInfo",  new Class[]{} );
        return (String) invoke(method_getOwnerInfo, mService, new Object[]{}  );
    }
    
    public boolean isPackage3LM( String packageName ) throws NoSuchMethodException 
    {        
        Method method_isPackage3LM = declare("isPackage3LM",  new Class[]{String.class} );        
        // The result must be a non-null Boolean. A null result from a logged reflection failure
        // throws NullPointerException here.
        return (Boolean) invoke(method_isPackage3LM, mService, new Object[]{packageName}  );
    }
    
    public void setLocationProviderEnabled( String property, boolean enabled ) throws NoSuchMethodException
    {
        Method method_setLocationProviderEnabled = declare("setLocationProviderEnabled",
                new Class[]{String.class, boolean.class});
        invoke(method_setLocationProviderEnabled, mService,
               new Object[]{property, enabled});
    }
         
    public void setBootLock( boolean password ) throws NoSuchMethodException
    {
        Method method_setBootLock = declare("setBootLock",  new Class[]{boolean.class} );        
        invoke(method_setBootLock, mService, new Object[]{password}  );
    }
    
    public void unlock() throws NoSuchMethodException
    {
        Method method_unlock = declare("unlock",  new Class[]{} );
        invoke(method_unlock, mService, new Object[]{}  );
    }
    
    public void setBluetoothEnabled( boolean enabled ) throws NoSuchMethodException
    {
        Method method_setBluetoothEnabled = declare("setBluetoothEnabled",  new Class[]{boolean.class} );        
        invoke(method_setBluetoothEnabled, mService, new Object[]{enabled}  );
    }
    
    public boolean getBluetoothEnabled() throws NoSuchMethodException
    {
        Method method_getBluetoothEnabled = declare("getBluetoothEnabled",  new Class[]{} );
        return (Boolean) invoke(method_getBluetoothEnabled, mService, new Object[]{}  );
    }
    
    public void setNotificationText( String text ) throws NoSuchMethodException
    {
        Method method_setNotificationText = declare("setNotificationText",  new Class[]{String.class} );
        invoke(method_setNotificationText, mService, new Object[]{text}  );
    }

    public boolean connectToVpn(String abstractSocketName, String vpnSubnets) throws NoSuchMethodException {
        Method method_connectToVpn = declare("connectToVpn", new Class[]{String.class, String.class});
        return (Boolean) invoke(method_connectToVpn, mService,
                                       new Object[]{abstractSocketName, vpnSubnets});
    }

    public boolean setupVpnDns(String dnsSuffix) throws NoSuchMethodException {
        Method method_setupVpnDns = declare("setupVpnDns", new Class[]{String.class});
        return (Boolean) invoke(method_setupVpnDns, mService, new Object[]{dnsSuffix});
    }

    public boolean checkVpnDns(String dnsSuffix) throws NoSuchMethodException {
        Method method_checkVpnDns = declare("setupVpnDns", new Class[]{String.class});
        return (Boolean) invoke(method_checkVpnDns, mService, new Object[]{dnsSuffix});
    }

    public boolean restoreOriginalDns(String dnsSuffix) throws NoSuchMethodException {
        Method method_restoreOriginalDns = declare("restoreOriginalDns", new Class[]{String.class});
        return (Boolean) invoke(method_restoreOriginalDns, mService, new Object[]{dnsSuffix});
    }

    public boolean disconnectFromVpn(boolean force) throws NoSuchMethodException {
        Method method_disconnectFromVpn = declare("disconnectFromVpn", new Class[]{boolean.class});
        return (Boolean) invoke(method_disconnectFromVpn, mService, new Object[]{force});
    }

    public boolean checkUidPermission(String perm, int uid) throws NoSuchMethodException {
        Method method_checkUidPermission = declare("checkUidPermission",
                new Class[]{String.class, int.class});
        return (Boolean) invoke(method_checkUidPermission, mService,
                                       new Object[]{perm, uid});
    }

    public boolean checkPackagePermission(String perm, String packageName)
            throws NoSuchMethodException {
        Method method_checkPackagePermission = declare("checkPackagePermission",
                new Class[]{String.class, String.class});
        return (Boolean) invoke(method_checkPackagePermission, mService,
                                       new Object[]{perm, packageName});
    }

    public boolean setPackagePermission(String perm, String packageName, boolean grant)
            throws NoSuchMethodException {
        Method method_setPackagePermission = declare("setPackagePermission",
                new Class[]{String.class, String.class, boolean.class});
        return (Boolean) invoke(method_setPackagePermission, mService,
                                       new Object[]{perm, packageName, grant});
    }

    public void disablePackage( String packageName ) throws NoSuchMethodException 
    {        
        Method method_disablePackage = declare("disablePackage",  new Class[]{String.class} );
        invoke(method_disablePackage, mService, new Object[]{packageName}  );
    }
    
    public void enablePackage( String packageName ) throws NoSuchMethodException 
    {
        Method method_enablePackage = declare("enablePackage",  new Class[]{String.class} );
        invoke(method_enablePackage, mService, new Object[]{packageName}  );
    }
    
    public boolean setAllowedPackages( Map<String, String> map ) throws NoSuchMethodException 
    {
        // Map.class must be the exact parameter type declared by the service method for getMethod
        // to find it.
        Method method_setAllowedPackages = declare("setAllowedPackages",  new Class[]{Map.class} );
        return (Boolean) invoke(method_setAllowedPackages, mService, new Object[]{map}  );
    }
    
    public boolean isPackageDisabled( String packageName ) throws NoSuchMethodException 
    {    
        Method method_isPackageDisabled = declare("isPackageDisabled",  new Class[]{String.class} );
        return (Boolean) invoke(method_isPackageDisabled, mService, new Object[]{packageName}  );
    }
    
    public boolean setAppInstallPkgNamePolicies(Map<String, String> pkgNameRegexMap)
           throws NoSuchMethodException {
        Method method = declare("setAppInstallPkgNamePolicies", new Class[]{Map.class});
        return (Boolean) invoke(method, mService, new Object[]{pkgNameRegexMap});
    }

    public boolean setAppInstallPermissionPolicies(Map<String, String> permNameRegexMap)
           throws NoSuchMethodException {
        Method method = declare("setAppInstallPermissionPolicies", new Class[]{Map.class});
        return (Boolean) invoke(method, mService, new Object[]{permNameRegexMap});
    }

    public boolean setAppInstallPubkeyPolicies(Map<String, String> pubkeyPolicies)
           throws NoSuchMethodException {
        Method method = declare("setAppInstallPubkeyPolicies", new Class[]{Map.class});
        return (Boolean) invoke(method, mService, new Object[]{pubkeyPolicies});
    }

    public boolean checkAppInstallPolicies(String pkgName, List<String> permissions,
            List<String> certs) throws NoSuchMethodException {
        Method method = declare("checkAppInstallPolicies",
                new Class[]{String.class, List.class, List.class});
        return (Boolean) invoke(method, mService, new Object[]{pkgName, permissions, certs});
    }

    /**
     * Set the list of policies applied on application uninstall request.
     *
     * @param uninstallPkgNameRegexPermMap map of package regex and permission
     */
    public boolean setAppUninstallPkgNamePolicies(
            Map<String, String> uninstallPkgNameRegexPermMap) throws NoSuchMethodException {
        Method method = declare("setAppUninstallPkgNamePolicies", new Class[]{Map.class});
        return (Boolean) invoke(method, mService, new Object[]{uninstallPkgNameRegexPermMap});
    }

    /**
     * Validate an application uninstall request. The package name will be matched against policies
     * set by setAppUninstallPkgNamePolicies by this service.
     */
    public boolean checkAppUninstallPolicies(String pkgName) throws NoSuchMethodException {
        Method method = declare("checkAppUninstallPolicies", new Class[]{String.class});
        return (Boolean) invoke(method, mService, new Object[]{pkgName});
    }

    public void installPackage( String packageURIAsString ) throws NoSuchMethodException
    {
        Method method = declare("installPackage", new Class[]{ String.class } );
        // The return value is ignored. Only NoSuchMethodException reaches the caller; other
        // failures are logged.
        invoke(method, mService, new Object[]{packageURIAsString}  );
    }
    
    public void deletePackage( String packageURIAsString, boolean install )  throws NoSuchMethodException
    {        
        Method  method = declare("deletePackage", new Class[]{ String.class, boolean.class } );
        // The boolean is boxed and passed as the second argument to match the declared boolean
        // parameter.
        invoke(method, mService, new Object[]{packageURIAsString, install}  );
    }

    public int keyStoreTest()  throws NoSuchMethodException
    {
        Method  method = declare("keyStoreTest", new Class[]{} );
        return (Integer)invoke(method, mService, new Object[]{}  );
    }
    
    public boolean keyStorePutKey( String name, String value )  throws NoSuchMethodException
    {  
        Method  method = declare("keyStorePutKey", new Class[]{String.class, String.class});
        // The Boolean is unboxed on return, so a null result throws NullPointerException.
        return (Boolean)invoke(method, mService, new Object[]{name,value}  );
    }
    
    public String keyStoreGetKey( String name )  throws NoSuchMethodException
    { 
        Method  method = declare("keyStoreGetKey", new Class[]{String.class} );
        // Null is returned both when the key has no value and when a reflection failure was logged.
        // The two cases cannot be told apart here.
        return (String)invoke(method, mService, new Object[]{name}  );
    }
    
    public boolean keyStoreDeleteKey( String name )  throws NoSuchMethodException
    { 
        Method  method = declare("keyStoreDeleteKey", new Class[]{String.class} );
        Boolean val = (Boolean)invoke(method, mService, new Object[]{name}  );
        
        return val;
    }
    
    public void keyStoreSetPassword( String password )  throws NoSuchMethodException
    { 
        Method  method = declare("keyStoreSetPassword", new Class[]{String.class} );
        invoke(method, mService, new Object[]{password}  );
    }
    
    public boolean keyStoreLock()  throws NoSuchMethodException
    { 
        Method  method = declare("keyStoreLock", new Class[]{} );
        // A null result from a logged reflection failure makes this unboxing throw
        // NullPointerException.
        Boolean ret = (Boolean)invoke(method, mService, new Object[]{}  );
        
        return ret;
    }
    
    public boolean keyStoreUnlock( String password )  throws NoSuchMethodException
    { 
        Method  method = declare("keyStoreUnlock", new Class[]{String.class} );
        Boolean ret = (Boolean)invoke(method, mService, new Object[]{password}  );
        
        return ret;
    }
       
    public int keyStoreGetLastError()  throws NoSuchMethodException
    {
        Method  method = declare("keyStoreGetLastError", new Class[]{} );
        return (Integer)invoke(method, mService, new Object[]{}  );
    }
    
    public boolean keyStoreContains( String alias )  throws NoSuchMethodException
    { 
        Method  method = declare("keyStoreContains", new Class[]{String.class} );
        return (Boolean)invoke(method, mService, new Object[]{alias}  );
    }
    
    public boolean keyStoreReset() throws NoSuchMethodException
    {
        Method  method = declare("keyStoreReset", new Class[]{});
        return (Boolean)invoke(method, mService, new Object[]{}  );
    }

    public boolean keyStoreChangePassword(String oldPassword, String newPassword)
          throws NoSuchMethodException {
      Method  method = declare("keyStoreChangePassword",
              new Class[] {String.class, String.class});
      // Both passwords are passed in this order to match the declared (String, String) signature.
      Boolean ret = (Boolean)invoke(method, mService, new Object[] {oldPassword, newPassword});

      return ret;
    }

    public boolean putSettingsSecureString(String name, String value)
           throws NoSuchMethodException{
       Method  method = declare("putSettingsSecureString", new Class[]{String.class, String.class});
       return (Boolean)invoke(method, mService, new Object[]{name,value}  );
    }

    public boolean putSettingsSecureInt(String name, int value)
           throws NoSuchMethodException{
       Method  method = declare("putSettingsSecureInt", new Class[]{String.class, int.class});
       // The int value is autoboxed here and unboxed by Method.invoke to match int.class.
       return (Boolean)invoke(method, mService, new Object[]{name,value}  );
    }

    public boolean isSdEncrypted() throws NoSuchMethodException{
       Method  method = declare("isSdEncrypted", new Class[]{});
       return (Boolean)invoke(method, mService, new Object[]{}  );
    }

    public boolean isSdEncryptionRequired() throws NoSuchMethodException{
       Method  method = declare("isSdEncryptionRequired", new Class[]{});
       return (Boolean)invoke(method, mService, new Object[]{}  );
    }

    public void setSdEncryptionRequired( boolean required ) throws NoSuchMethodException
    {
       Method method = declare("setSdEncryptionRequired", new Class[]{boolean.class});
       invoke(method, mService, new Object[]{required}  );
    }

    public boolean isDataEncrypted() throws NoSuchMethodException{
       Method  method = declare("isDataEncrypted", new Class[]{});
       return (Boolean)invoke(method, mService, new Object[]{}  );
    }

    public boolean isDataEncryptionRequired() throws NoSuchMethodException{
       Method  method = declare("isDataEncryptionRequired", new Class[]{});
       return (Boolean)invoke(method, mService, new Object[]{}  );
    }

    public void setDataEncryptionRequired( boolean required ) throws NoSuchMethodException
    {
       Method method = declare("setDataEncryptionRequired", new Class[]{boolean.class});
       invoke(method, mService, new Object[]{required}  );
    }

    public boolean isPackageEncrypted(String pkgName) throws NoSuchMethodException{
       Method  method = declare("isPackageEncrypted", new Class[]{String.class});
       return (Boolean)invoke(method, mService, new Object[]{pkgName}  );
    }

    public boolean isPackageEncryptionRequired(String pkgName) throws NoSuchMethodException{
       Method  method = declare("isPackageEncryptionRequired", new Class[]{String.class});
       return (Boolean)invoke(method, mService, new Object[]{pkgName}  );
    }

    public void encryptPackage( String pkgName, boolean encrypt, boolean required )
    throws NoSuchMethodException{
       Method  method = declare("encryptPackage", new Class[]{String.class,boolean.class,boolean.class});
       // The argument order must follow the declared types: String, boolean, boolean.
       invoke(method, mService, new Object[]{pkgName,encrypt,required}  );
    }

    // Returns the group ids of an installed package
    public int[] getPackageGids(String pkgName) throws NoSuchMethodException {
       Method  method = declare("getPackageGids", new Class[]{String.class});
       // The cast to int[] accepts null. A logged reflection failure returns null rather than
       // throwing.
       return (int[])invoke(method, mService, new Object[]{pkgName}  );
    }

    // Get the current state for NFC
    public int getNfcState() throws NoSuchMethodException {
       Method  method = declare("getNfcState", new Class[]{});
       // The Integer result is unboxed here, so a logged reflection failure surfaces as
       // NullPointerException.
       return (Integer) invoke(method, mService, new Object[]{}  );
    }

    // Set the state for NFC
    public void setNfcState(int state) throws NoSuchMethodException {
       Method  method = declare("setNfcState", new Class[]{int.class});
       // The state is passed through unchanged; this class applies no range check.
       invoke(method, mService, new Object[]{state}  );
    }

    // Get the current state for WIFI
    public int getWifiState() throws NoSuchMethodException {
       Method  method = declare("getWifiState", new Class[]{});
       return (Integer) invoke(method, mService, new Object[]{}  );
    }

    // Set the state for WIFI
    public void setWifiState(int state) throws NoSuchMethodException {
       Method  method = declare("setWifiState", new Class[]{int.class});
       invoke(method, mService, new Object[]{state}  );
    }
    
    // Clear user data for an application.
    public boolean clearApplicationUserData(String packageName) 
           throws NoSuchMethodException {
       Method  method = declare("clearApplicationUserData", new Class[]{String.class});
       return (Boolean) invoke(method, mService, new Object[]{packageName}  );
    }

    // Set ADB state
    //
    // Possible state values to set:
    // block : set to true, then ADB will be blocked
    //         set to false, then ADB will be unblocked.
    public void blockAdb( boolean block ) throws NoSuchMethodException
    {
       Method method = declare("blockAdb", new Class[]{boolean.class});
       invoke(method, mService, new Object[]{block}  );
    }

    // Get the ADB state
    //
    // Possible return values:
    // true:  ADB state is blocked Adb
    // false: ADB state is unblocked Adb
    public boolean isAdbBlocked()  throws NoSuchMethodException
    {
       Method  method = declare("isAdbBlocked", new Class[]{});
       return (Boolean) invoke(method, mService, new Object[]{}  );
    }

	/**
	 * Set filter to limit Wi-Fi connectivity to network SSIDs found in the list.
	 *
	 */
    public void setSsidFilter( List<String> allowedSsidList ) throws NoSuchMethodException
    {
       Method method = declare("setSsidFilter", new Class[]{List.class});
       // The list is passed through as given, and null is not rejected here.
       invoke(method, mService, new Object[]{allowedSsidList}  );
    }

	/**
	 * Check if network SSID is allowed to connect.
	 *
	 */
    public boolean isSsidAllowed( String ssid ) throws NoSuchMethodException
    {
       Method method = declare("isSsidAllowed", new Class[]{String.class});
       return (Boolean) invoke(method, mService, new Object[]{ssid}  );
    }

	/**
	 * Sets the authentication request.
	 *
	 * @param request authentication request string
	 * @return the result string returned by the service
	 */
    public String setAuthenticationRequest( String request ) throws NoSuchMethodException
    {
       Method method = declare("setAuthenticationRequest", new Class[]{String.class});
       return (String)invoke(method, mService, new Object[]{request}  );
    }

	/**
	 * Gets the authentication request.
	 *
	 * @return the authentication request string
	 */
    public String getAuthenticationRequest() throws NoSuchMethodException
    {
       Method method = declare("getAuthenticationRequest", new Class[]{});
       return (String)invoke(method, mService, new Object[]{}  );
    }

	/**
	 * Sets the authentication response.
	 */
    public void setAuthenticationResponse( String response, String session_token ) throws NoSuchMethodException
    {
       Method method = declare("setAuthenticationResponse", new Class[]{String.class,String.class});
       invoke(method, mService, new Object[]{response,session_token}  );
    }

	/**
	 * Gets the authentication response.
	 *
	 * @return String containing the authentication response.
	 */
    public String getAuthenticationResponse(String request_session_token) throws NoSuchMethodException
    {
       Method method = declare("getAuthenticationResponse", new Class[]{String.class});
       return (String)invoke(method, mService, new Object[]{request_session_token}  );
    }

    // Check and verify the signature for the app with certain UID
    //
    // Parameter :
    //            uid : A app's UID.
    // Return value :
    //            true  : verification passed.
    //            false : verification failed
    public boolean checkSignature(int uid) throws NoSuchMethodException
    {
       Method method = declare("checkSignature", new Class[]{int.class});
       return (Boolean) invoke(method, mService, new Object[]{uid}  );
    }

	/**
	 * Blocks USB.
         *
         * @param block Specifies whether to block or not.
	 */
    public void blockUsb( boolean block ) throws NoSuchMethodException
    {
       Method method = declare("blockUsb", new Class[]{boolean.class});
       // The call is not gated by OEM_FEATURE_USB_BLOCK, unlike isUsbBlocked.
       invoke(method, mService, new Object[]{block} );
    }

    /**
     * Checks the USB Block state. Only available if the OEM manifest enables it.
     * Possible responses:
     *   True: USB is blocked.
     *   False: USB is unblocked 
     */
    public boolean isUsbBlocked() throws NoSuchMethodException
    {
       // The feature bit is checked before any reflection. A disabled feature throws the same
       // exception as a missing method, so callers handle both alike. Only this getter is gated;
       // blockUsb is sent regardless of the bit.
       if (!checkOemManifest(OEM_FEATURE_USB_BLOCK))
           throw new NoSuchMethodException();
       Method method = declare("isUsbBlocked", new Class[]{});
       return (Boolean) invoke(method, mService, new Object[]{} );
    }

    public void lockAdmin( boolean password ) throws NoSuchMethodException
    {
       Method method = declare("lockAdmin", new Class[]{boolean.class});
       invoke(method, mService, new Object[]{password}  );
    }

    /**
     * Checks the admin lock state.
     */
    public boolean isAdminLocked() throws NoSuchMethodException
    {
       Method method = declare("isAdminLocked", new Class[]{});
       return (Boolean) invoke(method, mService, new Object[]{} );
    }
    
    public void setOtaDelay( int delay ) throws NoSuchMethodException
    {
       Method method = declare("setOtaDelay", new Class[]{int.class});
       invoke(method, mService, new Object[]{delay}  );
    }
    
    public int getOtaDelay() throws NoSuchMethodException
    {
       // The same gate applies as for isUsbBlocked: without the OTA_DELAY bit this throws before
       // contacting the service. setOtaDelay is not gated.
       if (!checkOemManifest(OEM_FEATURE_OTA_DELAY))
           throw new NoSuchMethodException();
       Method method = declare("getOtaDelay", new Class[]{});
       return (Integer) invoke(method, mService, new Object[]{} );
    }

    /**
     * Set a list of packages that will constrain the Clipboard to packages in the list.
     *
     * @param packageNames List of packages.
     */
    public void setSecureClipboard(List<String> packageNames) throws NoSuchMethodException {
       Method method = declare("setSecureClipboard", new Class[]{List.class});
       invoke(method, mService, new Object[]{packageNames});
    }

    /*
     * Clears the package permissions set through this service.
     */
    public void clearPackagePermissions() throws NoSuchMethodException {
       Method method = declare("clearPackagePermissions", new Class[]{});
       invoke(method, mService, new Object[]{});
    }

    /*
     * Set the package scanner component that will be called on app install or update.
     *
      * @param componentName scanner component
      * @param enabled fail on timeout flag passed to the service
      * @param timeoutMillis timeout in ms for the scanner callback
     */
    public void setPackageScanner( String componentName, boolean enabled, int timeoutMillis )
      throws NoSuchMethodException {
       Method method = declare("setPackageScanner",
                 new Class[]{String.class, boolean.class, int.class});
       // The argument order must match the declared (String, boolean, int) parameter types.
       invoke(method, mService,
                 new Object[]{componentName, enabled, timeoutMillis});
    }

    /**
     * Get the current package scanner, if any. This is set via a call
     * to {@link #setPackageScanner(String, boolean, int)}.
     *
     * @return Package scanner returned by the service.
     */
    public String[] getPackageScanner() throws NoSuchMethodException {
        Method method = declare("getPackageScanner", new Class[]{});
        // A logged reflection failure or no configured scanner both return null.
        return (String[])invoke(method, mService, new Object[]{});
    }

    /**
     * Completes a package scan callback from a package scanner.
     *
     * @param token The identifying session token provided in a checkAppInstallPolicies callback
     * @param status The scan result
     */
    public void completePackageScan(int token, int status) throws NoSuchMethodException {
       Method method = declare("completePackageScan", new Class[]{int.class, int.class});
       // The token and status are passed as primitives boxed in the array and matched against two
       // int.class parameters.
       invoke(method, mService, new Object[]{token, status});
    }
}
