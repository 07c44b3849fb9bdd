/*
 * Replacement for the maker's native library ksjni: the M4A writer behind
 * com.valreVel.media.M4AMuxer. It writes ALAC frames into an M4A file
 * (ftyp, mdat, then moov with the sample tables and the iTunes tags).
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FOURCC_ALAC 0x616c6163u

typedef struct {
    unsigned char *p;
    size_t len, cap;
} Buf;

typedef struct {
    uint32_t fourcc, type;
    unsigned char *data;
    int size;
} Tag;

typedef struct {
    FILE *file;
    uint32_t sampleRate, frameDuration;
    unsigned char config[64];
    int configLen;
    uint32_t *sizes, *durations;
    int count, cap;
    long mdatStart;
    Tag tags[16];
    int tagCount;
    int genre;
} Muxer;

static void put(Buf *b, const void *data, size_t n) {
    if (b->len + n > b->cap) {
        b->cap = (b->len + n) * 2;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->len, data, n);
    b->len += n;
}

static void u8(Buf *b, uint32_t v) { unsigned char c = (unsigned char) v; put(b, &c, 1); }
static void u16(Buf *b, uint32_t v) { u8(b, v >> 8); u8(b, v); }
static void u32(Buf *b, uint32_t v) { u16(b, v >> 16); u16(b, v); }
static void zeros(Buf *b, int n) { while (n-- > 0) u8(b, 0); }

static size_t box(Buf *b, const char *type) {
    size_t at = b->len;
    u32(b, 0);
    put(b, type, 4);
    return at;
}

static size_t fullbox(Buf *b, const char *type, int version, uint32_t flags) {
    size_t at = box(b, type);
    u32(b, ((uint32_t) version << 24) | flags);
    return at;
}

/* Patches a big-endian 32-bit value written earlier. */
static void setU32(unsigned char *p, uint32_t v) {
    p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static void end(Buf *b, size_t at) {
    setU32(b->p + at, (uint32_t) (b->len - at));
}

static void matrix(Buf *b) {
    u32(b, 0x00010000); u32(b, 0); u32(b, 0);
    u32(b, 0); u32(b, 0x00010000); u32(b, 0);
    u32(b, 0); u32(b, 0); u32(b, 0x40000000);
}

static Muxer *muxer(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    return (Muxer *) (intptr_t) (*env)->GetLongField(env, self, (*env)->GetFieldID(env, cls, "mNativeHandle", "J"));
}

JNIEXPORT void JNICALL Java_com_valreVel_media_M4AMuxer_nativeCreate(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    Muxer *m = calloc(1, sizeof(Muxer));
    (*env)->SetLongField(env, self, (*env)->GetFieldID(env, cls, "mNativeHandle", "J"), (jlong) (intptr_t) m);
}

JNIEXPORT jboolean JNICALL Java_com_valreVel_media_M4AMuxer_nativeOpen(JNIEnv *env, jobject self, jstring path, jint codec, jint sampleRate) {
    Muxer *m = muxer(env, self);
    if (m == NULL || (uint32_t) codec != FOURCC_ALAC) {
        return JNI_FALSE;
    }
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    m->file = fopen(p, "wb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    m->sampleRate = (uint32_t) sampleRate;
    return m->file != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_valreVel_media_M4AMuxer_nativeSetDecoderSpecificInfo(JNIEnv *env, jobject self, jbyteArray data) {
    Muxer *m = muxer(env, self);
    jsize n = (*env)->GetArrayLength(env, data);
    if (n > (jsize) sizeof(m->config)) {
        return JNI_FALSE;
    }
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) m->config);
    m->configLen = n;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_valreVel_media_M4AMuxer_nativeSetFixedFrameDuration(JNIEnv *env, jobject self, jint duration) {
    muxer(env, self)->frameDuration = (uint32_t) duration;
}

JNIEXPORT jboolean JNICALL Java_com_valreVel_media_M4AMuxer_nativeSetTag(JNIEnv *env, jobject self, jint fourcc, jint type, jbyteArray data, jint size) {
    Muxer *m = muxer(env, self);
    if (m->tagCount == 16) {
        return JNI_FALSE;
    }
    Tag *t = &m->tags[m->tagCount++];
    t->fourcc = (uint32_t) fourcc;
    t->type = (uint32_t) type;
    t->size = size;
    t->data = malloc(size > 0 ? size : 1);
    (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) t->data);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_valreVel_media_M4AMuxer_nativeSetGenreTag(JNIEnv *env, jobject self, jint genre) {
    muxer(env, self)->genre = genre;
    return JNI_TRUE;
}

/* ftyp, then the mdat header whose size is patched when closing. */
JNIEXPORT jboolean JNICALL Java_com_valreVel_media_M4AMuxer_nativeBeginWrite(JNIEnv *env, jobject self) {
    Muxer *m = muxer(env, self);
    Buf b = {0};
    size_t at = box(&b, "ftyp");
    put(&b, "M4A ", 4);
    u32(&b, 0);
    put(&b, "M4A mp42isom", 12);
    end(&b, at);
    m->mdatStart = (long) b.len;
    box(&b, "mdat");
    int ok = fwrite(b.p, 1, b.len, m->file) == b.len;
    free(b.p);
    return ok;
}

/* One sample: the frame's bytes and its duration in samples. */
JNIEXPORT jboolean JNICALL Java_com_valreVel_media_M4AMuxer_nativeWriteSamples(JNIEnv *env, jobject self, jbyteArray data, jint size, jint duration) {
    Muxer *m = muxer(env, self);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    size_t written = fwrite(bytes, 1, size, m->file);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    if (written != (size_t) size) {
        return JNI_FALSE;
    }
    if (m->count == m->cap) {
        m->cap = m->cap ? m->cap * 2 : 1024;
        m->sizes = realloc(m->sizes, m->cap * sizeof(uint32_t));
        m->durations = realloc(m->durations, m->cap * sizeof(uint32_t));
    }
    m->sizes[m->count] = (uint32_t) size;
    m->durations[m->count++] = (uint32_t) duration;
    return JNI_TRUE;
}

static void writeMoov(Muxer *m, Buf *b, uint32_t duration) {
    int i;
    size_t moov = box(b, "moov");
    size_t at = fullbox(b, "mvhd", 0, 0);
    u32(b, 0); u32(b, 0); u32(b, m->sampleRate); u32(b, duration);
    u32(b, 0x00010000); u16(b, 0x0100); zeros(b, 10); matrix(b); zeros(b, 24); u32(b, 2);
    end(b, at);
    size_t trak = box(b, "trak");
    at = fullbox(b, "tkhd", 0, 7);
    u32(b, 0); u32(b, 0); u32(b, 1); zeros(b, 4); u32(b, duration); zeros(b, 8);
    u16(b, 0); u16(b, 0); u16(b, 0x0100); zeros(b, 2); matrix(b); u32(b, 0); u32(b, 0);
    end(b, at);
    size_t mdia = box(b, "mdia");
    at = fullbox(b, "mdhd", 0, 0);
    u32(b, 0); u32(b, 0); u32(b, m->sampleRate); u32(b, duration); u16(b, 0x55C4); u16(b, 0);
    end(b, at);
    at = fullbox(b, "hdlr", 0, 0);
    u32(b, 0); put(b, "soun", 4); zeros(b, 12); u8(b, 0);
    end(b, at);
    size_t minf = box(b, "minf");
    at = fullbox(b, "smhd", 0, 0);
    zeros(b, 4);
    end(b, at);
    size_t dinf = box(b, "dinf");
    size_t dref = fullbox(b, "dref", 0, 0);
    u32(b, 1);
    end(b, fullbox(b, "url ", 0, 1));
    end(b, dref);
    end(b, dinf);
    size_t stbl = box(b, "stbl");
    size_t stsd = fullbox(b, "stsd", 0, 0);
    u32(b, 1);
    /* the ALAC config holds the bit depth at byte 5 and the channel count at byte 9 */
    size_t entry = box(b, "alac");
    zeros(b, 6); u16(b, 1); zeros(b, 8);
    u16(b, m->configLen >= 24 ? m->config[9] : 2); u16(b, m->configLen >= 24 ? m->config[5] : 16);
    zeros(b, 4); u32(b, m->sampleRate << 16);
    at = fullbox(b, "alac", 0, 0);
    put(b, m->config, m->configLen);
    end(b, at);
    end(b, entry);
    end(b, stsd);
    at = fullbox(b, "stts", 0, 0);
    size_t runCount = b->len;
    u32(b, 0);
    uint32_t runs = 0;
    for (i = 0; i < m->count;) {
        int j = i;
        while (j < m->count && m->durations[j] == m->durations[i]) j++;
        u32(b, j - i); u32(b, m->durations[i]);
        runs++;
        i = j;
    }
    setU32(b->p + runCount, runs);
    end(b, at);
    at = fullbox(b, "stsc", 0, 0);
    u32(b, 1); u32(b, 1); u32(b, m->count); u32(b, 1);
    end(b, at);
    at = fullbox(b, "stsz", 0, 0);
    u32(b, 0); u32(b, m->count);
    for (i = 0; i < m->count; i++) u32(b, m->sizes[i]);
    end(b, at);
    at = fullbox(b, "stco", 0, 0);
    u32(b, 1); u32(b, (uint32_t) m->mdatStart + 8);
    end(b, at);
    end(b, stbl);
    end(b, minf);
    end(b, mdia);
    end(b, trak);
    size_t udta = box(b, "udta");
    size_t meta = fullbox(b, "meta", 0, 0);
    at = fullbox(b, "hdlr", 0, 0);
    u32(b, 0); put(b, "mdirappl", 8); zeros(b, 8); u8(b, 0);
    end(b, at);
    size_t ilst = box(b, "ilst");
    for (i = 0; i < m->tagCount; i++) {
        Tag *t = &m->tags[i];
        size_t item = b->len;
        u32(b, 0); u32(b, t->fourcc);
        at = box(b, "data");
        u32(b, t->type); u32(b, 0); put(b, t->data, t->size);
        end(b, at);
        end(b, item);
    }
    if (m->genre > 0) {
        size_t item = box(b, "gnre");
        at = box(b, "data");
        u32(b, 0); u32(b, 0); u16(b, m->genre);
        end(b, at);
        end(b, item);
    }
    end(b, ilst);
    end(b, meta);
    end(b, udta);
    end(b, moov);
}

/* Finishes the file whatever it is asked: RecordingWorker deletes failed files itself. */
JNIEXPORT jboolean JNICALL Java_com_valreVel_media_M4AMuxer_nativeClose(JNIEnv *env, jobject self, jboolean cancelWrite) {
    Muxer *m = muxer(env, self);
    int i, ok = 1;
    if (m == NULL) {
        return JNI_FALSE;
    }
    if (m->file != NULL) {
        uint32_t duration = 0;
        uint64_t mdatSize = 8;
        for (i = 0; i < m->count; i++) {
            duration += m->durations[i];
            mdatSize += m->sizes[i];
        }
        Buf b = {0};
        writeMoov(m, &b, duration);
        ok = fwrite(b.p, 1, b.len, m->file) == b.len;
        free(b.p);
        unsigned char size[4];
        setU32(size, (uint32_t) mdatSize);
        ok = ok && fseek(m->file, m->mdatStart, SEEK_SET) == 0 && fwrite(size, 1, 4, m->file) == 4;
        ok = (fclose(m->file) == 0) && ok;
    }
    for (i = 0; i < m->tagCount; i++) free(m->tags[i].data);
    free(m->sizes);
    free(m->durations);
    free(m);
    jclass cls = (*env)->GetObjectClass(env, self);
    (*env)->SetLongField(env, self, (*env)->GetFieldID(env, cls, "mNativeHandle", "J"), 0);
    return ok ? JNI_TRUE : JNI_FALSE;
}
