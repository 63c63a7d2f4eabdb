/* Stand-in for the native library huayu-jni: each function returns the hex text of a stand-in
 * setting read from an environment variable (set by the pom for tests and the start), never a real
 * key. The app hex-decodes it with its own HexUtil. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static jstring hexOfSetting(JNIEnv *env, const char *name) {
    const char *value = getenv(name);
    static const char digits[] = "0123456789abcdef";
    size_t length = value ? strlen(value) : 0;
    char *hex = malloc(length * 2 + 1);
    for (size_t i = 0; i < length; i++) {
        hex[2 * i] = digits[(unsigned char) value[i] >> 4];
        hex[2 * i + 1] = digits[(unsigned char) value[i] & 15];
    }
    hex[length * 2] = 0;
    jstring result = (*env)->NewStringUTF(env, hex);
    free(hex);
    return result;
}

#define SETTING(CLASS, METHOD, RECEIVER, NAME) \
    JNIEXPORT jstring JNICALL Java_com_selnelia_huayumessenger_##CLASS##_##METHOD(JNIEnv *env, RECEIVER self) { \
        return hexOfSetting(env, NAME); \
    }

SETTING(App, getFlurryAk, jclass, "HUAYU_FLURRY_AK")
SETTING(activity_LoginActivity, getAzureUrl, jclass, "HUAYU_VERIFY_URL")
SETTING(activity_LoginActivity, getQuickBloxUrn, jobject, "HUAYU_QB_URN")
SETTING(activity_LoginActivity, getQuickBloxUrp, jobject, "HUAYU_QB_URP")
SETTING(activity_LoginActivity, getQuickBloxAk, jobject, "HUAYU_QB_AK")
SETTING(activity_LoginActivity, getQuickBloxAs, jobject, "HUAYU_QB_AS")
SETTING(activity_InboxImageMsgContactActivity, getQuickBloxAk, jobject, "HUAYU_QB_AK")
SETTING(activity_InboxImageMsgContactActivity, getQuickBloxAs, jobject, "HUAYU_QB_AS")
SETTING(fragments_DeleteInboxMessagesFragment, getQuickBloxAk, jobject, "HUAYU_QB_AK")
SETTING(fragments_DeleteInboxMessagesFragment, getQuickBloxAs, jobject, "HUAYU_QB_AS")
SETTING(fragments_DeleteInboxMessagesFragment, getQuickBloxUrn, jobject, "HUAYU_QB_URN")
SETTING(fragments_DeleteInboxMessagesFragment, getQuickBloxUrp, jobject, "HUAYU_QB_URP")
SETTING(CompletedGameActivity, getQuickBloxAk, jclass, "HUAYU_QB_AK")
SETTING(CompletedGameActivity, getQuickBloxAs, jclass, "HUAYU_QB_AS")
SETTING(CompletedGameActivity, getQuickBloxUrn, jclass, "HUAYU_QB_URN")
SETTING(CompletedGameActivity, getQuickBloxUrp, jclass, "HUAYU_QB_URP")
