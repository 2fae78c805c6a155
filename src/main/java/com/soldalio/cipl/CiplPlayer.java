package com.soldalio.cipl;

/**
 * Interface to a Player through Cipl.
 * 
 * Each instance sends text commands to one Cipl session.
 */
public class CiplPlayer {
    
	// The Cipl instance used to execute the commands.
    private Cipl cipl;
    // The session name for this player instance.
    private String sessionName;
    /**
     * Handed to DelimitedTable; '\0' disables unescaping.
     */
    private char   escapeChar;
    // Path of the SYSCACHE, set by setSysCachePath().
    private String syscachePath;

    /**
     * Create a new CiplPlayer instance and assign a name.
     * 
     * @param sessionName the name of this instance of the CiplPlayer to hande operations on the Player.
     */
    public CiplPlayer(String sessionName, Cipl cipl, char escapeChar) {
    	this.cipl = cipl;
    	this.sessionName = sessionName;
    	this.escapeChar = escapeChar;
    	this.syscachePath = null;   	
    }
    
    /**
	 * Close the player session.
	 */
    public CiplResult close() {
		// Cleared before the close command is sent, whatever it returns. storeScan refuses until
		// setSysCachePath is called again.
		syscachePath = null; // must be set again when restarted
    	return cipl.parseStatus(cipl.execute(sessionName, "close"));
    }

    /**
     * Set the surface to use for this session.
     * 
     * @return CiplResult status of the call.
     */
    public CiplResult setWindow(Object surface) {
    	return cipl.setWindow(sessionName, surface);
    }
    
    /**
	 * Stop the player for the given target.
	 * 
	 * @param target the target of the stop command.
	 * @return CiplResult status for the call.
	 */
    public CiplResult stopTarget(String target) {
		// Arguments are inserted verbatim with single spaces between them. A null argument becomes
		// the text "null".
		return cipl.parseStatus(cipl.execute(sessionName, "stop " + target));
    }
    
    /**
	 * Select a player for playback.
	 * 
	 * @param playerName name of the player.
	 * @param playerIndex index of stream.
	 * @return CiplResult status for the call.
	 */
    public CiplResult select(String playerName, int playerIndex) {
    	return cipl.parseStatus(cipl.execute(sessionName, "select " + playerName + " " + playerIndex));
    }

    /**
	 * Open a file or device for playback.
	 * 
	 * @param deviceType the type of the device, e.g. 'radio'
	 * @param deviceName name of the device.
	 * @return CiplResult status for the call.
	 */
    public CiplResult open(String deviceType, String deviceName) {
    	return cipl.parseStatus(cipl.execute(sessionName, "open " + deviceType + " " + deviceName));
    }

    /**
     * 
     * @return CiplResult status for the call.
     */
    public CiplResult play() {
    	return cipl.parseStatus(cipl.execute(sessionName, "play"));
    }
    
    /**
     * Set the path of the SYSCACHE.
     * @param path path to SYSCACHE
     * @return CiplResult status for the call.
     */
    public CiplResult setSysCachePath(String path) {
    	syscachePath = path; // must be set again when restarted
    	// The path is stored before the command runs, so it is kept even if the command fails.
    	return cipl.parseStatus(cipl.execute(sessionName, "set syscachepath " + syscachePath));
    }

    /**
	 * Set an int property of a pipe.
	 * 
	 * @param propertyName name of the property.
	 * @param propertyValue the value.
	 * @return property result.
	 */
    public CiplResult setIntProperty(String propertyName, int propertyValue) {
    	return cipl.parseStatus(cipl.execute(sessionName, "set " + propertyName + " " + propertyValue));
    }

    /**
     * Start the file pointed by the session.
     * 
     * @param playerName name of the player.
     * @param streamIndex index of stream in the device to play.
     */
    public CiplResult start(String playerName, String streamIndex) {
    	return cipl.parseStatus(cipl.execute(sessionName, "start " + playerName + " " + streamIndex));
    }

    /**
     * Pause the playing file. 
     */
    public CiplResult pause() {
    	return cipl.parseStatus(cipl.execute(sessionName, "pause"));
    }
    /**
     * wait for a condition before execution
     * 
     * @param condition the condition to wait for.
     */
    public CiplResult waitFor(String condition) {
    	return cipl.parseStatus(cipl.execute(sessionName, "wait " + condition));
    }
    
    /**
     * Set a string property of a pipe.
     * 
     * @param propertyName the name of the property.
     * @param propertyValue the value.
     * @return CiplResult status for the call.
     */
    public CiplResult setProperty(String propertyName, String propertyValue) {
    	return cipl.parseStatus(cipl.execute(sessionName, "set " + propertyName + " " + propertyValue));
    }
    
    /**
     * Resume a paused file.
     */
    public CiplResult resume() {
    	return cipl.parseStatus(cipl.execute(sessionName, "resume"));
    } 

    /**
     * make a snapshot for the picture being played
     * @param pictureName picture name for saving the snapshot.
     * @param streamName stream name in which snapshot picture is saved.
     */
    public CiplResult snapshot(String pictureName, String streamName) {
    	return cipl.parseStatus(cipl.execute(sessionName, "snapshot " + pictureName + " " + streamName));
    } 

    /**
     * Get an int property of a pipe.
     * 
     * @param propertyName the name of the property.
     * @return Integer the value of the property, or 0 if the call failed.
     */
    public Integer getIntProperty(String propertyName) {
    	String[] statusArray = cipl.execute(sessionName, "get " + propertyName);
    	// Reads [0] directly, so a null array throws here, unlike parseStatus. A returned 0 cannot
    	// be told apart from a property whose value is 0.
    	if (CiplResult.fromLabel(statusArray[0]).isFailure()) {
            return 0;
        }
    	// A non-numeric value throws NumberFormatException.
    	return Integer.parseInt(statusArray[1]);
    }

    /**
	 * Get a table , e.g. stream from a file.
	 * 
	 * @param showThing thing to show the subItem of, e.g. 'streamtable'
	 * @param item item to show subitem of, e.g. 'dev/cdfile/demo/myfile.h264'
	 * @return the table matching the showThing and item, or null if the call failed
	 */
    public DelimitedTable showTable(String showThing, String item) {
    	String[] itemList = cipl.execute(sessionName, "show " + showThing + " " + item);
    	// Without a manager, the fallback array makes this a failure, and null is returned.
    	if (cipl.parseStatus(itemList).isFailure()) {
			return null;
		}
		// NOTE: we expect the table to be in itemList[1] !
		return new DelimitedTable(itemList[1], escapeChar); 
    }
    
    /**
     * Stop a pipe.
     */
    public CiplResult stop() {
    	return cipl.parseStatus(cipl.execute(sessionName, "stop"));
    }

    /**
     * Get a string property of a pipe.
     * 
     * @param propertyName the property.
     * @return String the unescaped value, or null if the call failed.
     */
    public String getStringProperty(String propertyName) {
    	String[] statusArray = cipl.execute(sessionName, "get " + propertyName);
    	if (CiplResult.fromLabel(statusArray[0]).isFailure()) {
			return null;
		}
		// NOTE: we expect the string to be in statusArray[1] !
		return DelimitedTable.unescape(statusArray[1], escapeChar);
    }

    /**
	 * Get an item, e.g. stream from a file.
	 * 
	 * @param item item to show subitem of, e.g. 'dev/cdfile/demo/myfile.h264'
	 * @return the table of the item, or null if the call failed or returned nothing
	 */
    public DelimitedTable showItem(String item) {
    	String[] pipe = cipl.execute(sessionName, "show " + item);
		// Unlike showTable, an empty response gives null instead of an empty table.
		if (cipl.parseStatus(pipe).isFailure() || pipe[1].length() <= 0) {
			return null;
		}
		// NOTE: we expect the string to be in pipe[1] !
		return new DelimitedTable(pipe[1], escapeChar);
    }

    /**
     * Stop the scan.
     */
    public CiplResult stopScan() {
    	return cipl.parseStatus(cipl.execute(sessionName, "stopscan"));
    }

    /**
     * Store the scan result in the SYSCACHE.
     * Returns CI_EACCESSDENIED if no SYSCACHE path is set.
     */
    public CiplResult storeScan() {
    	// Checked locally, without sending any command.
    	if (syscachePath == null) {
        	return CiplResult.CI_EACCESSDENIED;
        }
    	return cipl.parseStatus(cipl.execute(sessionName, "storescan " + syscachePath));
    }
    
    /**
     * Send a 'raw' command to a pipe, which responds with a 'raw' response.
     * <p>
     * This is a low level access method; the response is not parsed.
     * 
     * @param command the command to send, e.g 'get max_volume'
     * @return The response array returned by Cipl.
     */
    public String[] sendCommand(String command) {
    	
    	// Without a manager, this returns the three-element fallback with CI_EUNEXPECTED in [0].
    	return cipl.execute(sessionName, command);
    }

}
