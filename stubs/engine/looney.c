/*
 * Stand-in for the game's native engine library (liblooney), which is not rebuilt here.
 *
 * It defines the natives through which the Java side hands results back to the engine (the HTTP
 * transport's completions, the JNI listeners' notifyOnComplete, the push listener's
 * notifyComplete) and the LooneyJNI natives that Game calls. Each one only passes what it
 * received, boxed, to standin.EngineCalls.received(name, args) and returns; nothing here computes
 * a result. The build compiles it into target/native/liblooney.so, and Game loads it with
 * System.loadLibrary("looney").
 */
#include <jni.h>
#include <stdarg.h>
#include <string.h>

/* A boxed primitive: Type.valueOf(value). */
static jobject box(JNIEnv *env, const char *type, const char *signature, ...)
{
    jclass boxType = (*env)->FindClass(env, type);
    jmethodID valueOf = (*env)->GetStaticMethodID(env, boxType, "valueOf", signature);
    va_list values;
    va_start(values, signature);
    jobject boxed = (*env)->CallStaticObjectMethodV(env, boxType, valueOf, values);
    va_end(values);
    return boxed;
}

/*
 * Hands a call to standin.EngineCalls.received: the method's name and its arguments, one type
 * letter each (J long, I int, Z boolean, L object), boxed into an Object[].
 */
static void record(JNIEnv *env, const char *name, const char *types, ...)
{
    jsize count = (jsize) strlen(types);
    jobjectArray args = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/Object"), NULL);
    va_list values;
    va_start(values, types);
    for (jsize i = 0; i < count; i++) {
        jobject value = NULL;
        switch (types[i]) {
        case 'J':
            value = box(env, "java/lang/Long", "(J)Ljava/lang/Long;", va_arg(values, jlong));
            break;
        case 'I':
            value = box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", va_arg(values, jint));
            break;
        case 'Z':
            value = box(env, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", va_arg(values, int));
            break;
        default:
            value = va_arg(values, jobject);
            break;
        }
        (*env)->SetObjectArrayElement(env, args, i, value);
    }
    va_end(values);
    jclass calls = (*env)->FindClass(env, "standin/EngineCalls");
    if (calls == NULL) {
        return;
    }
    jmethodID received = (*env)->GetStaticMethodID(env, calls, "received", "(Ljava/lang/String;[Ljava/lang/Object;)V");
    (*env)->CallStaticVoidMethod(env, calls, received, (*env)->NewStringUTF(env, name), args);
}

/* The engine's HTTP transport */

JNIEXPORT void JNICALL Java_com_meldelix_core_net_request_RequestManager_nativeOnHttpRequestComplete(
        JNIEnv *env, jclass type, jlong id, jint responseCode, jbyteArray responseBody)
{
    record(env, "RequestManager.nativeOnHttpRequestComplete", "JIL", id, responseCode, responseBody);
}

JNIEXPORT void JNICALL Java_com_meldelix_core_net_jni_Request_nativeHttpRequestCompleteCallback(
        JNIEnv *env, jclass type, jlong callbackId, jint responseCode, jbyteArray response, jint responseLength)
{
    record(env, "Request.nativeHttpRequestCompleteCallback", "JILI", callbackId, responseCode, response, responseLength);
}

JNIEXPORT void JNICALL Java_com_meldelix_core_net_jni_Request_nativeHttpRequestCompleteDelegate(
        JNIEnv *env, jclass type, jlong delegateId, jint responseCode, jbyteArray response, jint responseLength)
{
    record(env, "Request.nativeHttpRequestCompleteDelegate", "JILI", delegateId, responseCode, response, responseLength);
}

/* The social API's JNI listeners: (function pointer, context pointer, data, error code, message) */

JNIEXPORT void JNICALL Java_com_meldelix_api_Friends_00024FriendsJNIListener_notifyOnComplete(
        JNIEnv *env, jobject listener, jlong function, jlong context, jstring data, jint errorCode, jstring errorMessage)
{
    record(env, "Friends$FriendsJNIListener.notifyOnComplete", "JJLIL", function, context, data, errorCode, errorMessage);
}

JNIEXPORT void JNICALL Java_com_meldelix_api_Neighbors_00024NeighborsJNIListener_notifyOnComplete(
        JNIEnv *env, jobject listener, jlong function, jlong context, jstring data, jint errorCode, jstring errorMessage)
{
    record(env, "Neighbors$NeighborsJNIListener.notifyOnComplete", "JJLIL", function, context, data, errorCode, errorMessage);
}

JNIEXPORT void JNICALL Java_com_meldelix_api_ExternalSn_00024ExternalSnJNIListener_notifyOnComplete(
        JNIEnv *env, jobject listener, jlong function, jlong context, jstring data, jint errorCode, jstring errorMessage)
{
    record(env, "ExternalSn$ExternalSnJNIListener.notifyOnComplete", "JJLIL", function, context, data, errorCode, errorMessage);
}

JNIEXPORT void JNICALL Java_com_meldelix_api_Leaderboard_00024LeaderboardJNIListener_notifyOnComplete(
        JNIEnv *env, jobject listener, jlong function, jlong context, jstring data, jint errorCode, jstring errorMessage)
{
    record(env, "Leaderboard$LeaderboardJNIListener.notifyOnComplete", "JJLIL", function, context, data, errorCode, errorMessage);
}

JNIEXPORT void JNICALL Java_com_meldelix_api_Match_00024MatchJNIListener_notifyOnComplete(
        JNIEnv *env, jobject listener, jlong function, jlong context, jstring data, jint errorCode, jstring errorMessage)
{
    record(env, "Match$MatchJNIListener.notifyOnComplete", "JJLIL", function, context, data, errorCode, errorMessage);
}

/* Track's listener: (pointers, track method, data, error code, error text) */
JNIEXPORT void JNICALL Java_com_meldelix_api_Track_00024TrackJNIListener_notifyOnComplete(
        JNIEnv *env, jobject listener, jlong runnable, jlong context, jstring method, jstring data, jint errorCode, jstring errorText)
{
    record(env, "Track$TrackJNIListener.notifyOnComplete", "JJLLIL", runnable, context, method, data, errorCode, errorText);
}

/* Push */

JNIEXPORT void JNICALL Java_com_meldelix_sdk_push_jni_PushJNIResponseListener_notifyComplete(
        JNIEnv *env, jobject listener, jlong pointer, jlong context, jobject returnObject, jint length, jboolean isError, jint responseType)
{
    record(env, "PushJNIResponseListener.notifyComplete", "JJLIZI", pointer, context, returnObject, length, (int) isError, responseType);
}

/* LooneyJNI, as Game calls it */

JNIEXPORT void JNICALL Java_com_meldelix_looney_LooneyJNI_setAppLoadStartTime(JNIEnv *env, jclass type)
{
    record(env, "LooneyJNI.setAppLoadStartTime", "");
}

JNIEXPORT void JNICALL Java_com_meldelix_looney_LooneyJNI_setLocale(JNIEnv *env, jclass type, jstring locale)
{
    record(env, "LooneyJNI.setLocale", "L", locale);
}

JNIEXPORT void JNICALL Java_com_meldelix_looney_LooneyJNI_handleLocalNotificationClick(JNIEnv *env, jclass type, jint notificationType)
{
    record(env, "LooneyJNI.handleLocalNotificationClick", "I", notificationType);
}
