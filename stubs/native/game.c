/*
 * Stand-in for the game's native library (the C++ side): not the game. Each native method that
 * the Java code calls logs its name and arguments through android.util.Log under the tag
 * "GameNative", so runs and tests can see what reached the game.
 */
#include <jni.h>
#include <stdio.h>

static void logLine(JNIEnv *env, const char *line) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "GameNative");
    jstring msg = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, info, tag, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

static void logInts(JNIEnv *env, const char *format, jint first, jint second) {
    char line[128];
    snprintf(line, sizeof line, format, first, second);
    logLine(env, line);
}

JNIEXPORT void JNICALL Java_cz_belsalor_belsalor_MjMediaCommands_MjRaiseMediaCommandNative(
        JNIEnv *env, jclass cls, jint command) {
    logInts(env, "MjRaiseMediaCommandNative(%d)", command, 0);
}

JNIEXPORT void JNICALL Java_cz_belsalor_belsalor_MjNotificationReceiver_MjRaiseMediaCommand(
        JNIEnv *env, jclass cls, jint state) {
    logInts(env, "MjRaiseMediaCommand(%d)", state, 0);
}

JNIEXPORT void JNICALL Java_cz_belsalor_belsalor_OgOtt_setOTT(JNIEnv *env, jclass cls, jstring ott) {
    char line[1024];
    const char *token = (*env)->GetStringUTFChars(env, ott, NULL);
    snprintf(line, sizeof line, "setOTT(%s)", token);
    (*env)->ReleaseStringUTFChars(env, ott, token);
    logLine(env, line);
}

JNIEXPORT void JNICALL Java_cz_belsalor_mjbb_AudioPlayerAndroid_APonTrackLoadedAndPlay(
        JNIEnv *env, jclass cls, jint secondsAct, jint secondsTotal) {
    logInts(env, "APonTrackLoadedAndPlay(%d, %d)", secondsAct, secondsTotal);
}

JNIEXPORT void JNICALL Java_cz_belsalor_mjbb_AudioPlayerAndroid_APonProgress(
        JNIEnv *env, jclass cls, jfloat secondsAct, jfloat secondsTotal) {
    char line[128];
    snprintf(line, sizeof line, "APonProgress(%.3f, %.3f)", secondsAct, secondsTotal);
    logLine(env, line);
}

JNIEXPORT void JNICALL Java_cz_belsalor_mjbb_AudioPlayerAndroid_APonBuffering(
        JNIEnv *env, jclass cls, jint percent) {
    logInts(env, "APonBuffering(%d)", percent, 0);
}

JNIEXPORT void JNICALL Java_org_cyveren_jui_nCoreEditTextHelper_nativeSetEditBoxResult(
        JNIEnv *env, jclass cls, jint index, jstring text, jint wasReturn) {
    char line[1024];
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    snprintf(line, sizeof line, "nativeSetEditBoxResult(%d, %s, %d)", index, chars, wasReturn);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    logLine(env, line);
}
