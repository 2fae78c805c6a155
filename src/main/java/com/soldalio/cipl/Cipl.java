package com.soldalio.cipl;

/**
 * This is a Java wrapper of a Cipl library, will be easier to use
 * Cipl in android, p.e. : <br>
 * 1. pass Surface object from java to Cipl ( C/C++ ).<br>
 * 2. handle the callback message from Cipl Manager. <br>
 * 3. load a Cipl library by its path. <br>
 * 
 * use functions in this way: <br>
 * 
 * Cipl cipl = new Cipl(); <br>
 * cipl.loadLibrary(libraryPathName); <br>
 * cipl.createManager(); <br>
 * cipl.openManager(mgrId, chipId); <br>
 * cipl.setEventCallback(callback); <br>
 * 
 * do something <br>
 * 
 * cipl.destroyManager(); <br>
 * cipl.unloadLibrary(); <br>
 * 
 */
public class Cipl implements CiplEventCallback {

    static {
        // Runs once, when the class is first loaded. Every native method below depends on it, so a
        // missing library fails at class initialisation rather than at the first call.
        System.loadLibrary("CiplJni");
    }
    // cipl manager handle
    private long managerHandle = 0;
    //cipl manager base library handle
    private long libraryHandle = 0;
    
    /* native functions in libCiplJni.so */
    private native int 		NSetEventCallback(long handle, CiplEventCallback callback);
    private native long 	NLoadLibrary(String libraryPathName);
    private native int 		NFreeLibrary(long handle);	
    private native long 	NCreateManager(long libraryHandle);
    private native int 		NOpenManager(long handle, int mgrId, int chipId);
    private native int 		NDestroyManager(long handle);
    private native int 		NCreateSession(long handle, String name, int flags);
    private native int 		NDestroySession(long handle, String name);
    private native String[] NExecute(long handle, String sessionName, String commandString);
    private native int 		NSetMgrEnv(long handle, String name, String value);
    private native String 	NGetMgrEnv(long handle, String name);
    private native int 		NSetWindow(long handle, String sessionName, Object window);

    /**
     * set up a callback function call from Cipl 
     * it is used to register the callback.
     * 
     * @param callback functions for Cipl callback, or null to register this instance.
     */
    public CiplResult setEventCallback(CiplEventCallback callback) {
        // Each manager call returns CI_EUNEXPECTED without entering native code while no manager
        // exists, which is before createManager succeeds or after destroyManager.
        if (managerHandle == 0) {
            return CiplResult.CI_EUNEXPECTED;
        }
        // A null callback registers this object, which is valid because Cipl implements
        // CiplEventCallback.
        return CiplResult.fromCode(NSetEventCallback(managerHandle, callback == null ? this : callback));
    }
    
    /**
     * load Cipl library
     * 
     * @param libraryPathName library name which includes the path
     */
    public CiplResult loadLibrary(String libraryPathName) {
        // Only one library handle is held, so loading again destroys a manager made from the
        // previous library and frees that library first.
        if (libraryHandle != 0) {
        	destroyManager();
        	unloadLibrary();
        }
        libraryHandle = NLoadLibrary(libraryPathName);
        // A zero handle means the load failed. libraryHandle stays 0, so createManager will refuse
        // with CI_EUNEXPECTED.
        if (libraryHandle == 0) {
            return CiplResult.CI_EFAIL;
        }
        return CiplResult.CI_SOK;
    }
    
    /**
     * unload(free) Cipl library, pair cipl.loadLibrary().
     * if you need to use this library again, reload it. 
     */
    public CiplResult unloadLibrary() {
        if (libraryHandle == 0) {
            return CiplResult.CI_EUNEXPECTED;
        }
        int result = NFreeLibrary(libraryHandle);
        // The handle is cleared whatever the native result is, so a failed free is not retried. A
        // second unloadLibrary returns CI_EUNEXPECTED.
        libraryHandle = 0;
        return CiplResult.fromCode(result);
    }
    
    /**
     * create Cipl Manager, pair  cipl.destroyManager()
     */
    public CiplResult createManager() {
        // This needs a loaded library and no live manager. A second create without destroyManager
        // is refused, and the existing handle is kept.
        if (libraryHandle == 0 || managerHandle != 0) {
            return CiplResult.CI_EUNEXPECTED;
        }
        managerHandle = NCreateManager(libraryHandle);
        // On failure managerHandle stays 0, so all manager calls keep returning CI_EUNEXPECTED.
        if (managerHandle == 0) {
            return CiplResult.CI_EFAIL;
        }
        return CiplResult.CI_SOK;
    }
    
    /**
     * open cipl manager before use it.
     * 
     * @param mgrId the global unique identification.
     * @param chipID the chip identifier.
     */
    public CiplResult openManager(int mgrId, char chipID) {
        if (managerHandle == 0) {
            return CiplResult.CI_EUNEXPECTED;
        }
        // The char is widened to its code value for the native call, e.g. '1' is passed as 49.
        return CiplResult.fromCode(NOpenManager(managerHandle, mgrId, chipID));
    }
    
    /**
     * set environments of the manager.
     *  
     * @param name the environment name (keyword)
     * @param content contents of the environments.
     */
    public CiplResult setManagerEnv(String name, String content) {
        if (managerHandle == 0) {
        	return CiplResult.CI_EUNEXPECTED;
        }
        return CiplResult.fromCode(NSetMgrEnv(managerHandle, name, content));
    }
    
    /**
     * get environments of the manager.
     *  
     * @param name the environment name (keyword).
     * @return contents of the environments, or null if no manager exists.
     */
    public String getManagerEnv(String name) {
        if (managerHandle == 0) {
            // Null here means no manager, not that the name is unset.
            return null;
        }
        return NGetMgrEnv(managerHandle, name);
    }
    
    /**
     * create a session, pair cipl.destroySession()
     * 
     * @param name session name
     * @param flags session flags
     */
    public CiplResult createSession(String name, int flags) {
        if (managerHandle == 0) {
            return CiplResult.CI_EUNEXPECTED;
        }
        return CiplResult.fromCode(NCreateSession(managerHandle, name, flags));
    }
    
    /**
     * destroy an session which is created by cipl.createSession()
     * 
     * @param name session name
     */
    public CiplResult destroySession(String name) {
        if (managerHandle == 0) {
            return CiplResult.CI_EUNEXPECTED;
        }
        return CiplResult.fromCode(NDestroySession(managerHandle, name));
    }
    
    /**
     * send commands to the player pointed by session name.
     * 
     * @param sessionName session name
     * @param cmdString command string, e.g.play, stop, select...
     * @return a string array whose first item is the result label
     * 				and whose second item is the returned value.
     */
    public String[] execute(String sessionName, String cmdString) {
        if (managerHandle == 0) {
            // The fallback keeps the native shape: the label in [0] and empty strings after it.
            // Callers that read [1] get "" instead of an exception, and parseStatus maps [0] to
            // CI_EUNEXPECTED.
            String result[] = new String[3];
            result[0] = CiplResult.CI_EUNEXPECTED.getLabel();
            result[1] = "";
            result[2] = "";
            return result;
        }
        return NExecute(managerHandle, sessionName, cmdString);
    }
    
    /**
     * destroy cipl manager, pair cipl.createManager()
     */
    public CiplResult destroyManager() {
        if (managerHandle == 0) {
            return CiplResult.CI_EUNEXPECTED;
        }
        int ret = NDestroyManager(managerHandle);
        // Cleared regardless of the native result, like libraryHandle in unloadLibrary.
        managerHandle = 0;
        return CiplResult.fromCode(ret);
    }
    
    /**
     * set surface of the video display,
     * 
     * @param sessionName session name
     * @param surface Surface object 
     */
    public CiplResult setWindow(String sessionName, Object surface) {
        if (managerHandle == 0) {
            return CiplResult.CI_EUNEXPECTED;
        }
        return CiplResult.fromCode(NSetWindow(managerHandle, sessionName, surface));
    }

    /**
     * parse the status string returned from cipl Manager and return a code.
     * @param status a status string returned from Cipl Manager.
     * @return the parsed code.
     */
    public CiplResult parseStatus(String[] status) {
        // A null array is CI_EFAIL, and a null or empty label is CI_SOK. Any label not in
        // CiplResult gives CI_EUNKNOWN. The array must have at least one element.
        if (status == null) {
            return CiplResult.CI_EFAIL;
        }
        if (status[0] == null || status[0].length() == 0) {
            return CiplResult.CI_SOK;
        }
        return CiplResult.fromLabel(status[0]);
    }
}
