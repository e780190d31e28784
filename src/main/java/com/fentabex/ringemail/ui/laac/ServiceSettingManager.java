/*
 * Gives static access to the main service configuration, a DataMap taken from ApplicationContext
 * and cached in one static field. The map is loaded again whenever the field is null. The typed
 * getters and putters read and write this shared map, and submitSetting marks it dirty and hands
 * it to the service configuration with code 2.
 */
package com.fentabex.ringemail.ui.laac;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.service.MainSettings;
import com.fentabex.pushclient.service.PushClientConfiguration;
import com.syvino.mobile.rms.LocatorException;
import com.syvino.mobile.util.DataMap;

public class ServiceSettingManager {

    private static DataMap setting;

    /**
     * The constructor only reloads the static cache; the static methods work without an instance.
     */
    public ServiceSettingManager() {
        loadConfig();
    }

    private static void loadConfig() {
        setting = (DataMap) ApplicationContext.getAttribute( "service.configuration.main" );
    }

    /**
     * key must be a decimal number: "12" sets key 12, while other text throws
     * NumberFormatException before the map changes.
     */
    public static void putSetting( String key, String value ) throws Exception {

    	Tracer.d("Setting changed " + key + " : " + value);

    	// If the attribute is missing, the reload leaves setting null and the set below throws.
    	if( setting == null ) {
    		loadConfig();
    	}
    	setting.set( Integer.parseInt(key), value );

    }
    public static void putSetting( int key, String value ) {
    	Tracer.d("Put setting to " + key + " : " + value);
    	if( setting == null ) {
    		loadConfig();
    	}
    	setting.set( key, value );

    }


    public static String getSetting( int key, String defVal ) {

    	if( setting == null ) {
    		loadConfig();
    	}
    	return setting.get( key, defVal );
    }

    public static int getSetting( int key, int defVal ) {

    	if( setting == null ) {
    		loadConfig();
    	}
    	return setting.get( key, defVal );
    }

    public static boolean getSetting( int key, boolean defVal ) {

    	if( setting == null ) {
    		loadConfig();
    	}
    	return setting.get( key, defVal );
    }

    public static void submitSetting() {
    	try {
			// Only LocatorException is caught; any other exception reaches the caller.
			PushClientConfiguration configuration = (PushClientConfiguration) ApplicationContext.getAttribute( "service.configuration");
    		// Code 2 submits the whole cached map as the delta settings; a null setting is passed
    		// as it stands.
    		// marked changed, so the service sends the alert settings to the server
    		setting.set( MainSettings.EKEY_DIRTY, 1 );
    		configuration.set_configuration( 2, setting ); // delta settings
    		Tracer.d("Setting submited");
		} catch (LocatorException e) {
			Tracer.e("Error while submiting Setting");
			e.printStackTrace();
		}
    }
}
