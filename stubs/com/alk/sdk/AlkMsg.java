package com.alk.sdk;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the CoPilot navigation SDK's messaging. The SDK and the CoPilot app it talks to are
 * a host program these machines lack, so this plain Java class plays CoPilot's side: it is always
 * connected, geocodes without map data (an address with a street and a city is found at one
 * nominal position, any other is not) and logs each trip that CoPilot receives.
 */
public class AlkMsg {

    private static final String TAG = "AlkMsg";

    /** MSG_IDT_GEOCODE, the identifier of a geocode result. */
    private static final int IDENTIFIER_GEOCODE = 9;

    /** Where the stand-in finds every address it can geocode. */
    private static final int FOUND_LATITUDE = 5000000;
    private static final int FOUND_LONGITUDE = 1000000;

    /** A geocode result, the only generic information message the stand-in sends. */
    private static class Information {
        final int latitude;
        final int longitude;
        final String stopName;

        Information(int latitude, int longitude, String stopName) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.stopName = stopName;
        }
    }

    private static final AtomicInteger lastHandle = new AtomicInteger();
    /** Messages and parsers by handle, both Information. */
    private static final Map<Integer, Information> information = new ConcurrentHashMap<>();
    /** Trips by handle, each stop as name, street, city and country. */
    private static final Map<Integer, List<String>> trips = new ConcurrentHashMap<>();

    private static volatile Object genericInformationReceiver;
    private static volatile String genericInformationCallback;

    public static int Msg_StartUp(String path, String name, boolean a, boolean b, boolean c, int flags, Object listener) {
        return 1;
    }

    /** Registers receiver's method callbackName(int hMsg, int param) for generic information. */
    public static int Msg_UpdateOptions(int msgId, boolean register, boolean b, String callbackName, int flags, Object receiver) {
        genericInformationReceiver = register ? receiver : null;
        genericInformationCallback = register ? callbackName : null;
        return 0;
    }

    public static int Msg_IsConnected() {
        return 1;
    }

    /** Answers from a thread of its own through the registered generic information callback. */
    public static int Msg_RequestGeocode(String id, int flags, String street, String city, String country, String zip, String county, int lat, int lon) {
        Object receiver = genericInformationReceiver;
        String callback = genericInformationCallback;
        if (receiver == null) {
            return -1;
        }
        boolean found = street != null && !street.isEmpty() && city != null && !city.isEmpty();
        int hMsg = lastHandle.incrementAndGet();
        information.put(hMsg, new Information(found ? FOUND_LATITUDE : 0, found ? FOUND_LONGITUDE : 0, id));
        new Thread(() -> {
            try {
                receiver.getClass().getMethod(callback, int.class, int.class).invoke(receiver, hMsg, 0);
            } catch (ReflectiveOperationException e) {
                Log.e(TAG, "generic information callback failed", e);
            } finally {
                information.remove(hMsg);
            }
        }).start();
        return 0;
    }

    public static int Msg_TripLoad(int a, int b, int c) {
        int tripId = lastHandle.incrementAndGet();
        trips.put(tripId, new ArrayList<>());
        return tripId;
    }

    public static int Msg_TripAddStopWithHouseNum(int tripId, String name, String houseNo, String street, String city, String country,
                                                  String zip, String county, int lat, int lon, int c, String a1, String a2, String a3, int d) {
        List<String> stops = trips.get(tripId);
        if (stops == null) {
            return -1;
        }
        stops.add(name + ", " + street + ", " + city + ", " + country);
        return stops.size() - 1;
    }

    public static int Msg_SendGenericData(int a, int b, int c, int d) {
        return 0;
    }

    public static int Msg_SendTrip(int tripId, int a, int b, int c) {
        List<String> stops = trips.get(tripId);
        if (stops == null) {
            return -1;
        }
        Log.i(TAG, "CoPilot received a trip with " + stops.size() + " stop(s): " + String.join("; ", stops));
        return 0;
    }

    public static int Msg_ParserDelete(int handle) {
        return information.remove(handle) != null || trips.remove(handle) != null ? 0 : -1;
    }

    public static int Msg_GenericInformationParse(int hMsg, int param) {
        Information message = information.get(hMsg);
        if (message == null) {
            return -1;
        }
        int hParser = lastHandle.incrementAndGet();
        information.put(hParser, message);
        return hParser;
    }

    public static int Msg_GenericInformationGetHeader(int hParser, int[] identifier, int[] header1, int[] header2) {
        Information message = information.get(hParser);
        if (message == null) {
            return -1;
        }
        identifier[0] = IDENTIFIER_GEOCODE;
        return 0;
    }

    public static int Msg_GenericInformationGetDetails(int hParser, int index, int[] info1, int[] info2, double[] info3, double[] info4,
                                                       byte[] info5, int info5Length, byte[] info6, int info6Length) {
        Information message = information.get(hParser);
        if (message == null) {
            return -1;
        }
        info1[0] = message.latitude;
        info2[0] = message.longitude;
        byte[] stopName = message.stopName.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(stopName, 0, info5, 0, Math.min(stopName.length, info5Length));
        return 0;
    }
}
