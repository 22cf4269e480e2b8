/*
 * Holds an HTML script block that creates window.mraid_ext in an ad's web page, giving creatives
 * the calls start, credit, finish, toast, report, failedToStart and proceed. Each call logs to the
 * console and forwards to native code through window.mraidbridge.executeNativeCallWithScheme with
 * the "mraidext" scheme, a command name and optional key/value pairs. The bridge must therefore
 * exist on the page before any of these calls runs.
 */
package com.meldelix.sdk.mobileads.resource;

public class MRAIDExternalJavascript {
    private final static String NEWLINE = "\n";

    /**
     * credit sends payload and signature only when both are present, and otherwise sends a bare
     * credit. report needs params to be an object: it checks for null first because typeof null is
     * "object", JSON-encodes the object, and in any other case fires a bridge error event.
     */
    public final static String JS = "<script type=\"text/javascript\">" + NEWLINE
                                    + "\"use strict\";console.log(\"Loading mraidext.js\");"
                                    + "(function(){var a=window.mraid_ext={};"
                                    + "a.start=function(){console.log(\"Firing start event!\");window.mraidbridge.executeNativeCallWithScheme(\"mraidext\",\"start\")};"
                                    + "a.credit=function(c){console.log(\"mraidext.credit\");console.log(\"firing credit event! with data: \"+dump(c));var b=\"mraidext://credit\";"
                                    + "if(c&&c.payload&&c.signature){window.mraidbridge.executeNativeCallWithScheme(\"mraidext\",\"credit\",\"payload\",c.payload,\"signature\",c.signature)}"
                                    + "else{window.mraidbridge.executeNativeCallWithScheme(\"mraidext\",\"credit\")}};"
                                    + "a.finish=function(){console.log(\"firing finish event!\");window.mraidbridge.executeNativeCallWithScheme(\"mraidext\",\"finish\")};"
                                    + "a.toast=function(b,c){console.log(\"mraidext.toast\");window.mraidbridge.executeNativeCallWithScheme(\"mraidext\",\"toast\",\"message\",b,\"duration\",c)};"
                                    + "a.report=function(b,c){console.log(\"mraidext.report - \"+b);"
                                    + "if(c!==null&&(typeof c===\"object\")){window.mraidbridge.executeNativeCallWithScheme(\"mraidext\",\"report\",\"type\",b,\"params\",JSON.stringify(c))}"
                                    + "else{window.mraidbridge.fireErrorEvent(\"params expected to be object, actual type: \"+(typeof c),\"mraidext.report\")}};"
                                    + "a.failedToStart=function(){console.log(\"Firing failed to start event!\");window.mraidbridge.executeNativeCallWithScheme(\"mraidext\",\"failedtostart\")};"
                                    + "a.proceed=function(){console.log(\"mraidext.proceed\");window.mraidbridge.executeNativeCallWithScheme(\"mraidext\",\"proceed\")}}());"
                                    + NEWLINE + "</script>";
}
