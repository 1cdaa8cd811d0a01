package com.alk.sdk;

/**
 * Stand-in for the CoPilot navigation SDK, whose messaging lives in the native library alksdk.
 * That library can't be had here: each call is declared native as in the SDK, so it can only run
 * where the library is loaded, which NativeNavigationPlugin.startMessaging checks first.
 */
public class AlkMsg {

    public static native int Msg_StartUp(String path, String name, boolean a, boolean b, boolean c, int flags, Object listener);

    public static native int Msg_UpdateOptions(int msgId, boolean register, boolean b, String callbackName, int flags, Object receiver);

    public static native int Msg_IsConnected();

    public static native int Msg_RequestGeocode(String id, int flags, String street, String city, String country, String zip, String county, int lat, int lon);

    public static native int Msg_TripLoad(int a, int b, int c);

    public static native int Msg_TripAddStopWithHouseNum(int tripId, String name, String houseNo, String street, String city, String state,
                                                         String zip, String county, int lat, int lon, int c, String a1, String a2, String a3, int d);

    public static native int Msg_SendGenericData(int a, int b, int c, int d);

    public static native int Msg_SendTrip(int tripId, int a, int b, int c);

    public static native int Msg_ParserDelete(int handle);

    public static native int Msg_GenericInformationParse(int hMsg, int param);

    public static native int Msg_GenericInformationGetHeader(int hParser, int[] identifier, int[] header1, int[] header2);

    public static native int Msg_GenericInformationGetDetails(int hParser, int index, int[] info1, int[] info2, double[] info3, double[] info4,
                                                              byte[] info5, int info5Length, byte[] info6, int info6Length);
}
