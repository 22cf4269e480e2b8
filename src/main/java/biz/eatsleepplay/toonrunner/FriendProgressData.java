package biz.eatsleepplay.toonrunner;

/**
 * Built by the native engine and handed through LooneyJNI; Java only names the type.
 */
public class FriendProgressData {
}
