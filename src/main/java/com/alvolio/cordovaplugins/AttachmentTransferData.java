/*
 * Holds the inputs and outcome of one attachment transfer: the web view and callback to answer
 * through, the file's data, name, size and content type, the transfer mode, and the server URI
 * with its header keys and values. The constructor stores every input as given. It clears
 * gotOutOfMemoryError and sets responseString to an empty JSON object, so those start with known
 * values. result and attachmentManagerPlugin stay null until other code fills them in. isDownload
 * is the only behaviour, reading the mode string.
 */
package com.alvolio.cordovaplugins;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;

class AttachmentTransferData {
        public CordovaWebView webView;
        public CallbackContext cbContext;
        public AttachmentManagerPlugin attachmentManagerPlugin;
        public String fileData;
        public String fileName;
        public Integer fileSize;
        public String fileContentType;
        public String transferMode;
        public String serverURI;
        /**
         * Header names and values are kept as two separate arrays; the constructor stores both
         * exactly as passed.
         */
        public String[] serverHeadersKeyList;
        public String[] serverHeadersValueList;

        public boolean gotOutOfMemoryError;
        public Integer result;
        public String responseString;


        public String vtid;
        public int source;

        public AttachmentTransferData(CordovaWebView webView, CallbackContext cbContext,
                                      String fileData, String fileName, Integer fileSize, String fileContentType,
                                      String transferMode, String vtid, int source,
                                      String serverURI, String[] serverHeadersKeyList, String[] serverHeadersValueList
        ) {
            this.webView = webView;
            this.cbContext = cbContext;
            this.fileData = fileData;
            this.fileName = fileName;
            this.fileSize = fileSize;
            this.fileContentType = fileContentType;
            this.vtid = vtid;
            this.source = source;
            this.transferMode = transferMode;
            this.serverURI = serverURI;
            this.serverHeadersKeyList = serverHeadersKeyList;
            this.serverHeadersValueList = serverHeadersValueList;
            this.gotOutOfMemoryError = false;
            // Starting from "{}" means a reader of responseString gets an empty JSON object rather
            // than null if no response is ever recorded.
            this.responseString = "{}";
        }

        public boolean isDownload() {
            // The match ignores case, so "Download" and "DOWNLOAD" both count. A null transferMode
            // makes this throw NullPointerException.
            return this.transferMode.equalsIgnoreCase("download");
        }
    }
