/*
 * Stand-in for the vendor's native library jdcpaEncryptUtil, whose real cipher can't be had here.
 * It implements the three natives of com.jd.cpa.security.EncryptUtil, read as the SDK calls them:
 *   encrypt(context, bytes, length, fallback, cryptId, partition)      report info
 *   encryptSign(context, bytes, length, fallback, cryptId, partition)  request sign
 *   encryptHead(context, bytes, length, fallback)                    report head
 * Rule: each returns the first `length` bytes, every byte XOR-ed with one key byte:
 *   encrypt and encryptSign: key = 0x20 + 10 * cryptId + partition (mod 256, never 0 for the SDK's
 *   cryptId 0..4 and partition 0..9); encryptHead: key = 0x5A.
 * XOR with the same key undoes it; stubs/ReportServer.java does so.
 */
#include <jni.h>

static jbyteArray xor_bytes(JNIEnv *env, jbyteArray bytes, jint length, jint key) {
    if (bytes == NULL || length < 0 || length > (*env)->GetArrayLength(env, bytes)) {
        return NULL;
    }
    jbyteArray out = (*env)->NewByteArray(env, length);
    jbyte *in = (*env)->GetByteArrayElements(env, bytes, NULL);
    jbyte *res = (*env)->GetByteArrayElements(env, out, NULL);
    for (jint i = 0; i < length; i++) {
        res[i] = (jbyte) (in[i] ^ key);
    }
    (*env)->ReleaseByteArrayElements(env, bytes, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, res, 0);
    return out;
}

static jint info_key(jint cryptId, jint partition) {
    return (0x20 + 10 * cryptId + partition) & 0xFF;
}

JNIEXPORT jbyteArray JNICALL Java_com_jd_cpa_security_EncryptUtil_encrypt(JNIEnv *env, jclass cls,
        jobject context, jbyteArray bytes, jint length, jboolean fallback, jint cryptId, jint partition) {
    return xor_bytes(env, bytes, length, info_key(cryptId, partition));
}

JNIEXPORT jbyteArray JNICALL Java_com_jd_cpa_security_EncryptUtil_encryptSign(JNIEnv *env, jclass cls,
        jobject context, jbyteArray bytes, jint length, jboolean fallback, jint cryptId, jint partition) {
    return xor_bytes(env, bytes, length, info_key(cryptId, partition));
}

JNIEXPORT jbyteArray JNICALL Java_com_jd_cpa_security_EncryptUtil_encryptHead(JNIEnv *env, jclass cls,
        jobject context, jbyteArray bytes, jint length, jboolean fallback) {
    return xor_bytes(env, bytes, length, 0x5A);
}
