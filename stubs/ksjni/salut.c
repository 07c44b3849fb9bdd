/*
 * Replacement for the maker's native library ksjni: the Bonjour registration
 * behind com.valreVel.util.Salut, handed on to Avahi's Bonjour compatibility
 * library (dns_sd.h, -ldns_sd).
 */
#include <jni.h>
#include <arpa/inet.h>
#include <dns_sd.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/select.h>
#include <unistd.h>

#define MAX_SERVICES 32

typedef struct {
    DNSServiceRef refs[MAX_SERVICES];
    int count;
} Registry;

static jlong handle(JNIEnv *env, jobject obj) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetLongField(env, obj, (*env)->GetFieldID(env, cls, "mNativeHandle", "J"));
}

static void setHandle(JNIEnv *env, jobject obj, jlong value) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetLongField(env, obj, (*env)->GetFieldID(env, cls, "mNativeHandle", "J"), value);
}

static Registry *registry(JNIEnv *env, jobject self) {
    return (Registry *) (intptr_t) handle(env, self);
}

JNIEXPORT jlong JNICALL Java_com_valreVel_util_Salut_nativeCreate(JNIEnv *env, jobject self) {
    Registry *r = calloc(1, sizeof(Registry));
    setHandle(env, self, (jlong) (intptr_t) r);
    return (jlong) (intptr_t) r;
}

JNIEXPORT jboolean JNICALL Java_com_valreVel_util_Salut_nativeInit(JNIEnv *env, jobject self) {
    return registry(env, self) != NULL;
}

/* Withdraws whatever is still registered. */
JNIEXPORT void JNICALL Java_com_valreVel_util_Salut_nativeClose(JNIEnv *env, jobject self) {
    Registry *r = registry(env, self);
    while (r->count > 0) {
        DNSServiceRefDeallocate(r->refs[--r->count]);
    }
}

/* Waits on the registrations' sockets for at most timeoutMs and handles what arrived. */
JNIEXPORT jboolean JNICALL Java_com_valreVel_util_Salut_nativeProcessEvents(JNIEnv *env, jobject self, jint timeoutMs) {
    Registry *r = registry(env, self);
    struct timeval timeout = {timeoutMs / 1000, (timeoutMs % 1000) * 1000};
    fd_set fds;
    int i, maxFd = -1;
    FD_ZERO(&fds);
    for (i = 0; i < r->count; i++) {
        int fd = DNSServiceRefSockFD(r->refs[i]);
        if (fd >= 0) {
            FD_SET(fd, &fds);
            if (fd > maxFd) maxFd = fd;
        }
    }
    if (select(maxFd + 1, &fds, NULL, NULL, &timeout) < 0) {
        return JNI_FALSE;
    }
    for (i = 0; i < r->count; i++) {
        int fd = DNSServiceRefSockFD(r->refs[i]);
        if (fd >= 0 && FD_ISSET(fd, &fds)) {
            DNSServiceProcessResult(r->refs[i]);
        }
    }
    return JNI_TRUE;
}

static void registered(DNSServiceRef ref, DNSServiceFlags flags, DNSServiceErrorType error,
        const char *name, const char *type, const char *domain, void *context) {
}

static jobject field(JNIEnv *env, jobject obj, const char *name, const char *signature) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, signature));
}

JNIEXPORT jboolean JNICALL Java_com_valreVel_util_Salut_nativeRegisterService(JNIEnv *env, jobject self, jobject service) {
    Registry *r = registry(env, self);
    if (r->count == MAX_SERVICES) {
        return JNI_FALSE;
    }
    jclass cls = (*env)->GetObjectClass(env, service);
    jint port = (*env)->GetIntField(env, service, (*env)->GetFieldID(env, cls, "mPort", "I"));
    jstring jname = field(env, service, "mName", "Ljava/lang/String;");
    jstring jtype = field(env, service, "mType", "Ljava/lang/String;");
    jobjectArray keys = field(env, service, "mTxtKeys", "[Ljava/lang/String;");
    jobjectArray values = field(env, service, "mTxtValues", "[Ljava/lang/String;");
    TXTRecordRef txt;
    TXTRecordCreate(&txt, 0, NULL);
    jsize i, n = (*env)->GetArrayLength(env, keys);
    for (i = 0; i < n; i++) {
        jstring key = (*env)->GetObjectArrayElement(env, keys, i);
        jstring value = (*env)->GetObjectArrayElement(env, values, i);
        const char *k = (*env)->GetStringUTFChars(env, key, NULL);
        const char *v = (*env)->GetStringUTFChars(env, value, NULL);
        TXTRecordSetValue(&txt, k, (uint8_t) strlen(v), v);
        (*env)->ReleaseStringUTFChars(env, key, k);
        (*env)->ReleaseStringUTFChars(env, value, v);
    }
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    const char *type = (*env)->GetStringUTFChars(env, jtype, NULL);
    DNSServiceRef ref = NULL;
    DNSServiceErrorType err = DNSServiceRegister(&ref, 0, 0, name, type, NULL, NULL, htons((uint16_t) port),
            TXTRecordGetLength(&txt), TXTRecordGetBytesPtr(&txt), registered, NULL);
    (*env)->ReleaseStringUTFChars(env, jname, name);
    (*env)->ReleaseStringUTFChars(env, jtype, type);
    TXTRecordDeallocate(&txt);
    if (err != kDNSServiceErr_NoError) {
        return JNI_FALSE;
    }
    r->refs[r->count++] = ref;
    setHandle(env, service, (jlong) (intptr_t) ref);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_valreVel_util_Salut_nativeUnregisterService(JNIEnv *env, jobject self, jobject service) {
    Registry *r = registry(env, self);
    DNSServiceRef ref = (DNSServiceRef) (intptr_t) handle(env, service);
    int i;
    for (i = 0; i < r->count; i++) {
        if (r->refs[i] == ref) {
            r->refs[i] = r->refs[--r->count];
            DNSServiceRefDeallocate(ref);
            setHandle(env, service, 0);
            return;
        }
    }
}
