/*
 * Holds one constant: a script tag that MRAIDContent places before the page's HTML. The script
 * keeps all its state inside a closure: a queue of native call URLs, a busy flag, listeners by
 * event name, and the properties the native side sets. It starts in state "loading", not viewable
 * and inline, and mraid getters only read these properties.
 */
package com.meldelix.sdk.mobileads.resource;

/**
 * Script that defines window.mraidbridge, the page side of MRAIDBridge, and window.mraid on top of
 * it, and window.dump (a JSON text of its argument, which mraid_ext's credit logs). Native code
 * calls the bridge's fire and set functions through javascript: URLs; the page's calls become
 * scheme://command?name=value URLs (mraid:, mraidext:, mraidinternal:), sent one at a time: the
 * next waits for nativeCallComplete.
 */
public class MRAIDBridgeJavascript {
    /**
     * Separates the script tags from the code inside them.
     */
    private final static String NEWLINE = "\n";

    public final static String JS = "<script type=\"text/javascript\">" + NEWLINE
            + "(function(){var q=[],busy=false,listeners={},props={state:\"loading\",viewable:false,placementType:\"inline\"},"
            + "b=window.mraidbridge={},m=window.mraid={};"
            + "window.dump=function(o){return JSON.stringify(o);};"
            + "function send(){if(!busy&&q.length){busy=true;window.location.href=q.shift();}}"
            + "b.executeNativeCallWithScheme=function(scheme,command){var url=scheme+\"://\"+command,args=[];"
            + "for(var i=2;i+1<arguments.length;i+=2){args.push(encodeURIComponent(arguments[i])+\"=\"+encodeURIComponent(arguments[i+1]));}"
            + "if(args.length){url+=\"?\"+args.join(\"&\");}q.push(url);send();};"
            + "b.nativeCallComplete=function(){busy=false;send();};"
            + "b.fireEvent=function(name){var a=Array.prototype.slice.call(arguments,1),l=(listeners[name]||[]).slice();"
            + "for(var i=0;i<l.length;i++){l[i].apply(null,a);}};"
            + "b.fireChangeEvent=function(json){var c=typeof json===\"string\"?JSON.parse(json):json;"
            + "for(var k in c){props[k]=c[k];if(k===\"state\"){b.fireEvent(\"stateChange\",c[k]);}"
            + "else if(k===\"viewable\"){b.fireEvent(\"viewableChange\",c[k]);}}};"
            + "b.fireErrorEvent=function(message,action){b.fireEvent(\"error\",message,action);};"
            + "b.fireReadyEvent=function(){b.fireEvent(\"ready\");};"
            + "b.fireVideoCompletedEvent=function(){b.fireEvent(\"videoCompleted\");};"
            + "b.setCurrentPosition=function(x,y,w,h){props.currentPosition={x:+x,y:+y,width:+w,height:+h};};"
            + "b.setExpandProperties=function(h,w,modal){props.expandProperties={height:+h,width:+w,isModal:modal===\"true\"};};"
            + "b.setMaxSize=function(h,w){props.maxSize={height:+h,width:+w};};"
            + "b.setScreenSize=function(w,h){props.screenSize={width:+w,height:+h};};"
            + "m.getVersion=function(){return \"1.0\";};"
            + "m.getState=function(){return props.state;};"
            + "m.isViewable=function(){return props.viewable;};"
            + "m.getPlacementType=function(){return props.placementType;};"
            + "m.getExpandProperties=function(){return props.expandProperties;};"
            + "m.getMaxSize=function(){return props.maxSize;};"
            + "m.getScreenSize=function(){return props.screenSize;};"
            + "m.getCurrentPosition=function(){return props.currentPosition;};"
            + "m.addEventListener=function(name,f){(listeners[name]=listeners[name]||[]).push(f);};"
            + "m.removeEventListener=function(name,f){var l=listeners[name]||[];for(var i=l.length-1;i>=0;i--){if(!f||l[i]===f){l.splice(i,1);}}};"
            + "m.close=function(){b.executeNativeCallWithScheme(\"mraid\",\"close\");};"
            + "m.open=function(url){b.executeNativeCallWithScheme(\"mraid\",\"open\",\"url\",url);};"
            + "m.expand=function(url){if(url){b.executeNativeCallWithScheme(\"mraid\",\"expand\",\"url\",url);}"
            + "else{b.executeNativeCallWithScheme(\"mraid\",\"expand\");}};"
            + "m.useCustomClose=function(c){b.executeNativeCallWithScheme(\"mraid\",\"usecustomclose\",\"shouldUseCustomClose\",String(c));};"
            + "m.playVideo=function(url){b.executeNativeCallWithScheme(\"mraid\",\"playvideo\",\"url\",url);};"
            + "}());" + NEWLINE + "</script>";
}
