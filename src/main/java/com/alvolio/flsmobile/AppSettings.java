/*
 * Loads, holds and saves the app settings by reflection over public fields whose names match
 * setting keys. The constructor reads each StoredClsProperties key from SharedPreferences, falling
 * back to StringDefaults or IntDefaults, and picks the typed getter from the field's declared
 * type. readFromURI overwrites the ConfigLinkProperties fields from query parameters.
 * writeSettings persists the StoredClsProperties fields back to the same preferences file, and the
 * URL and header helpers read the fields directly. Keys without a matching field are skipped
 * silently.
 */
package com.alvolio.flsmobile;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.alvolio.util.Base64;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Objects;

/**
 * AppSettings-class
 * manages the application-settings
 * - there's one property in this class for each setting-property
 * - the settings are read from the preferences on initialisation and can then be read/written by
 * accessing the class' properties (which is also used in the getter/setter-methods)
 * - writeSettings() writes the current settings into the preferences (in the form of the
 * class' properties)
 * - readFromUri() reads the settings from a URI. The parameter names in the URI might be
 * different to the class property names, so the mapping is done in there.
 * -> the class is initialised with default values in any case
 *
 * When adding another property to this class, add a field with the same name and add the name
 * to the arrays StoredClsProperties or ConfigLinkProperties
 **/
public class AppSettings {
    private static final String TAG = "AppSettings";

    /**
     * Opened with mode 0 (private) by both the constructor and writeSettings, so what one writes
     * the other reads.
     */
    private static final String PREFS_NAME = "AppSettings";
    // List of properties that are stored in settings
    private static final String[] StoredClsProperties = new String[]{
            "Server",
            "Port",
            "Username",
            "Password",
            "SSL",
            "Authentication",
            "Locale",
            "AdminMailAddress",
            "CheckConnectionInterval",
            "CustomizationId",
            "DeviceType",
            "RecentAttachment",
            "StartupDataAttachmentManager",
            "ConfigAppliedFromURL",
            "SMP",
            "SMPRelay",
            "SMPDeviceType",
            "SMPVersion",
            "SMPSecurityGroup",
            "SMPPlatform",
            "SMPConnId",
            "SMPConnection",
            "DidReceiveNotification",
            "PushRegInfo",
            "PushCode",
            "DataOne",
            "DataTwo",
            "DataThree",
            "ImageQuality",
            "SMAttachments",
            "SMMaterial",
            "SMObjectHistory",
    };
    // List of properties that are handled in the ConfigLink
    private static final String[] ConfigLinkProperties = new String[]{
            "Server",
            "Port",
            "FMExtID",
            "FMPassword",
            "Authentication",
            "SSL",
            "AdminMailAddress",
            "Locale",
            "CheckConnectionInterval",
            "CustomizationId",
            "DeviceType",
            "SMPPlatform",
            "SMPVersion",
            "SMPSecurityGroup",
            "SMPConnection",
            "ImageQuality",
            "SMAttachments",
            "SMMaterial",
            "SMObjectHistory"
    };
    /**
     * String fallback per key, built with double-brace initialisation; keys missing here resolve
     * to "" through getDefaultStringSetting.
     */
    private static final HashMap<String, String> StringDefaults
            = new HashMap<String, String>() {{
        put("Server", "");
        put("Port", "80");
        put("Authentication", "0");
        put("Locale", "gb");
        put("CheckConnectionInterval", "0");
        put("DeviceType", DeviceTypes.Phone.name());
        put("SMP", "0");
        put("SMPDeviceType", "iPhone");
        put("SMPVersion", "v1");
        put("ConfigAppliedFromURL", "false");
        put("DidReceiveNotification", "0");
        put("PushRegInfo", "{\"Platform\":2,\"RegId\":\"\",\"AppId\":\"\"}");
    }};
    /**
     * Integer fallback per key; keys missing here resolve to 0 through getDefaultIntSetting.
     */
    private static final HashMap<String, Integer> IntDefaults = new HashMap<String, Integer>() {{
        put("ImageQuality", 100);
        put("PushCode", -1);
    }};
    private final Boolean debug = BuildConfig.DEBUG;
    /**
     * Kept only so writeSettings can reopen the same preferences later.
     */
    private Activity callingActivity;
    // Fields that are section-values
    public String Server, Port, Username, Password, SSL, Authentication, Locale, AdminMailAddress, CheckConnectionInterval, CustomizationId, StartupDataAttachmentManager, DeviceType, RecentAttachment, ConfigAppliedFromURL, SMP, SMPRelay, SMPDeviceType, SMPVersion, SMPSecurityGroup, SMPPlatform, SMPConnId, SMPConnection, DidReceiveNotification, PushRegInfo, DataThree, DataTwo;
    /**
     * The declared type decides whether a key is read and written with getInt/putInt or
     * getString/putString. A field's type must therefore stay consistent with the value already
     * stored under its name, because SharedPreferences throws ClassCastException on a type
     * mismatch.
     */
    public Integer PushCode, ImageQuality, DataOne;

    // serverside features
    public Integer SMAttachments, SMMaterial, SMObjectHistory;

    /**
     * Each string field ends up non-null here, because getString falls back to a non-null default;
     * the URL builders and setStringField rely on that.
     */
    public AppSettings(Activity passedContext) {
        if (debug) Log.i(TAG, "constructor()");
        callingActivity = passedContext;
        SharedPreferences storedSettings = passedContext.getSharedPreferences(PREFS_NAME, 0);

        Class c = this.getClass();

        for (String propName : StoredClsProperties) {

            Field prop = getSettingsField(propName, c);
            if (prop != null) {

                Class propType = prop.getType();

                if (isString(propType)) {
                    String propValue = storedSettings.getString(propName, getDefaultStringSetting(propName));
                    // Passing false assigns without comparing, so a reflection failure is the only
                    // case that leaves the field at null.
                    setStringField(prop, propValue, false);
                } else if (isInt(propType)) {
                    int propValue = storedSettings.getInt(propName, getDefaultIntSetting(propName));
                    setIntField(prop, propValue, false);
                }
            }
        }
        // toString masks Password, so the logged dump shows *** in its place.
        Log.e(TAG, this.toString());
    }

    /**
     * getDeclaredField finds only fields declared on the class passed in. setAccessible permits
     * the write, and any lookup failure is logged and returns null, which callers treat as "skip
     * this key".
     */
    private Field getSettingsField(String prop, Class c) {
        Field field;
        try {
            field = c.getDeclaredField(prop);
            field.setAccessible(true);
            return field;
        } catch (Exception e) {
            System.out.println(e.toString());
            if (debug) Log.e(TAG, "field " + prop + " could not be obtained");
        }
        return null;
    }

    /**
     * With onlyIfChanged false it always assigns and returns true. Otherwise it compares with
     * Objects.equals, so null is handled, and assigns only on a difference: old 100 and new 100
     * returns false, old null and new 0 returns true. Any reflection error returns false.
     */
    private boolean setIntField(Field prop, Integer value, boolean onlyIfChanged) {
        try {
            boolean valueChanged = !onlyIfChanged;
            Integer oldValue = (Integer) prop.get(this);
            if (onlyIfChanged) {
                valueChanged = !Objects.equals(oldValue, value);
                if (valueChanged) {
                    prop.set(this, value);
                }
            } else {
                prop.set(this, value);
            }
            return valueChanged;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same contract as setIntField, but the comparison calls equals on the current value, so that
     * value must be non-null; a thrown exception returns false without assigning.
     */
    private boolean setStringField(Field prop, String value, boolean onlyIfChanged) {
        try {
            boolean valueChanged = !onlyIfChanged;
            if (onlyIfChanged) {
                String oldValue = (String) prop.get(this);
                valueChanged = !oldValue.equals(value);
            }
            if (valueChanged) {
                prop.set(this, value);
            }
            return valueChanged;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Covers both Integer and primitive int fields.
     */
    private static boolean isInt(Type t) {
        return Integer.class.equals(t) || int.class.equals(t);
    }

    /**
     * Character fields are also sent down the string path.
     */
    private static boolean isString(Type t) {
        return String.class.equals(t) || Character.class.equals(t);
    }

    /**
     * Only FMExtID and FMPassword differ from their field names (Username and Password); every
     * other link parameter names its field directly.
     */
    private String MapConfigLinkPropToClsProp(String propName) {
        if (propName.equals("FMExtID")) return "Username";
        if (propName.equals("FMPassword")) return "Password";
        return propName;
    }

    private static String getDefaultStringSetting(String propName) {
        String value = StringDefaults.get(propName);
        return (value == null) ? "" : value;
    }

    private static Integer getDefaultIntSetting(String propName) {
        Integer value = IntDefaults.get(propName);
        return (value == null) ? 0 : value;
    }

    /**
     * @return building the WebService-URL that is used to connect to the Service (VTS-Service)
     **/
    public String getWebServiceURLString() {
        return "http" + (SSL.equalsIgnoreCase("1") ? "s" : "") + "://" + Server + (Port.equalsIgnoreCase("") ? "" : (":" + Port)) + (SMP.equalsIgnoreCase("1") ? ("/" + SMPRelay + "/" + SMPConnection) : "") + "/VTS/WS";
    }

    /**
     * @return building the Host-URL that is used to connect to the Service
     **/
    public String getServerURL() {
        // Same composition as getWebServiceURLString without the trailing /VTS/WS.
        return "http" + (SSL.equalsIgnoreCase("1") ? "s" : "") + "://" + Server + (Port.equalsIgnoreCase("") ? "" : (":" + Port)) + (SMP.equalsIgnoreCase("1") ? ("/" + SMPRelay + "/" + SMPConnection) : "");
    }

    /**
     * if SMP-SSO is in use, this method has to be called to set the required auth-headers on a
     * request
     *
     * @param request
     */
    public void setSMPHeadersForRequest(HttpURLConnection request) {
        if (SMP.equalsIgnoreCase("1")) {
            // Basic credentials are Username:Password turned into bytes with the platform default
            // charset and then encoded.
            String authHeaderValue = "Basic " + Base64.encodeToString((Username + ":" + Password).getBytes(), false);
            Log.i(TAG, "Setting Authorization header");
            request.setRequestProperty("Authorization", authHeaderValue);

            // The header name is built from SMPPlatform; for example, "abc" gives X-abc-SC.
            String smpScHeaderName = "X-" + SMPPlatform + "-SC";
            String smpScHeaderValue = SMPSecurityGroup;
            Log.i(TAG, "Setting Security Group header: " + smpScHeaderName + " => " + smpScHeaderValue);
            request.setRequestProperty(smpScHeaderName, smpScHeaderValue);
        }
    }

    /**
     * writes the current settings from class-properties into the preferences
     **/
    public void writeSettings() {
        SharedPreferences sP = this.callingActivity.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor sPe = sP.edit();
        if (debug) Log.i(TAG, "appSettings.writeSettings()");

        Class thisClass = this.getClass();

        for (String propName : StoredClsProperties) {
            Field prop = getSettingsField(propName, thisClass);
            if (prop != null) {
                Class propType = prop.getType();

                if (isInt(propType)) {
                    Integer value;
                    try {
                        value = (Integer) prop.get(this);
                    } catch (Exception e) {
                        value = getDefaultIntSetting(propName);
                    }
                    sPe.putInt(propName, value);
                } else if (isString(propType)) {
                    String value;
                    try {
                        // A null field makes toString throw; the catch turns that into null, so
                        // the key's default string is stored instead.
                        value = prop.get(this).toString();
                    } catch (Exception e) {
                        value = null;
                    }
                    sPe.putString(propName, (value == null) ? getDefaultStringSetting(propName) : value);
                }
            }
        }

        // commit writes synchronously before returning.
        sPe.commit();
    }

    /**
     * @return settings-info as string, with the password masked
     * (mostly for debugging)
     **/
    @Override
    public String toString() {
        Field prop;
        Class thisClass = this.getClass();
        String settingStr = "[ AppSettings ]";

        for (String propName : StoredClsProperties) {
            prop = getSettingsField(propName, thisClass);
            if (prop != null) {
                try {
                    Object propValue = prop.get(this);
                    // Only a non-null Password is masked; a null one prints as null.
                    if (propName.equals("Password") && propValue != null) {
                        propValue = "***";
                    }
                    settingStr += propName + ": " + propValue + ", ";
                } catch (Exception e) {
                    if (debug) Log.e(TAG, "couldnt read field " + propName);
                }
            }
        }

        // Drops the ", " left after the last entry.
        return settingStr.substring(0, settingStr.length() - 2);
    }

    /**
     * Reads settings from the uri
     *
     * @param passedUri
     */
    public void readFromURI(Uri passedUri) {
        Field prop;
        Class c = this.getClass();
        boolean globalFgSetConfigFound = false;

        // Every link parameter is applied, not just those present: a missing string parameter
        // resets its field to the default (a URI without Port sets Port to "80"), and a missing or
        // non-numeric integer parameter resets to the int default.
        for (String linkParam : ConfigLinkProperties) {
            String linkParamValue = passedUri.getQueryParameter(linkParam);
            String propName = MapConfigLinkPropToClsProp(linkParam);

            prop = getSettingsField(propName, c);
            if (prop != null) {
                Class propType = prop.getType();

                if (isInt(propType)) {
                    int propNum;
                    try {
                        propNum = Integer.parseInt(linkParamValue);
                    } catch (Exception e) {
                        propNum = getDefaultIntSetting(propName);
                    }

                    // The flag records whether any field actually changed value, not whether the
                    // URI held parameters.
                    if (setIntField(prop, propNum, true) && !globalFgSetConfigFound) {
                        globalFgSetConfigFound = true;
                    }
                } else if (isString(propType)) {
                    String propValue = (linkParamValue == null) ? getDefaultStringSetting(propName) : linkParamValue;
                    if (setStringField(prop, propValue, true) && !globalFgSetConfigFound) {
                        globalFgSetConfigFound = true;
                    }
                }
            }
        }

        // reset SMPConnId
        this.SMPConnId = "";
        // Flag whether the config was changed by this url
        this.ConfigAppliedFromURL = globalFgSetConfigFound ? "true" : "false";
    }

    /**
     * Only Phone's name is used, as the DeviceType default.
     */
    private enum DeviceTypes {
        Phone, Tablet
    }
}
