/*
 * Carries one upload's inputs and outcome from the calling thread to the upload thread, then to
 * the UI thread that sends the result.
 */
package com.alvolio.cordovaplugins;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;

class FLSUploaderTransferData {

    public CordovaWebView webView;
    public CallbackContext cbContext;
    public File FileLocal;
    public String ServerURI;
    public String[] ServerHeadersKeyList;
    public String[] ServerHeadersValueList;
    /**
     * Null until the server answers; then the raw status code.
     */
    public Integer Result;
    public FLSUploader uploaderPlugin;
    /**
     * Empty means no failure; a failing step writes its own code.
     */
    public String error;

    public FLSUploaderTransferData(CordovaWebView wv, CallbackContext cb, File fl, String serverURI, String[] keys, String[] values, FLSUploader up) {
        this.webView = wv;
        this.cbContext = cb;
        this.FileLocal = fl;
        this.ServerURI = serverURI;
        this.ServerHeadersKeyList = keys;
        this.ServerHeadersValueList = values;
        this.uploaderPlugin = up;
        this.error = "";
    }
}
