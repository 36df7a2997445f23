/*
 * Stand-in for the native library "esotpcommon" of the card SDK's maker, which can't be had.
 * It gives CryptoUtil's three native methods over OpenSSL's libcrypto:
 *   symmEncEcb: SM4-ECB without padding on a multiple of 16 bytes (algorithm id 1024 is SM4);
 *   symmMac:    SM4 CBC-MAC with a zero IV over the data padded with 0x80 then zeros to a
 *               multiple of 16; the MAC is the last 16-byte block;
 *   hash:       SHA-1 (method 0x80000002), 20 bytes.
 * Each returns 0 on success and a non-zero code on a bad algorithm, key, length or buffer.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>

#define ALG_SM4 1024
#define HASH_SHA1 0x80000002
#define BLOCK 16

#define ERR_PARAM 0x0A000001
#define ERR_BUFFER 0x0A000002
#define ERR_CRYPTO 0x0A000003

static int sm4(const EVP_CIPHER *cipher, const unsigned char *key, const unsigned char *in, int len,
               unsigned char *out) {
    unsigned char iv[BLOCK] = {0};
    int n = 0;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int ok = ctx != NULL
             && EVP_EncryptInit_ex(ctx, cipher, NULL, key, iv)
             && EVP_CIPHER_CTX_set_padding(ctx, 0)
             && EVP_EncryptUpdate(ctx, out, &n, in, len)
             && n == len;
    EVP_CIPHER_CTX_free(ctx);
    return ok ? 0 : ERR_CRYPTO;
}

static int bad_input(JNIEnv *env, jbyteArray data, jint dataLen) {
    return data == NULL || dataLen < 0 || dataLen > (*env)->GetArrayLength(env, data);
}

static int bad_sm4_key(JNIEnv *env, jint symmAlg, jbyteArray key) {
    return symmAlg != ALG_SM4 || key == NULL || (*env)->GetArrayLength(env, key) != BLOCK;
}

JNIEXPORT jint JNICALL Java_com_mividex_esotpcardsdk_otpcard_CryptoUtil_hash(
        JNIEnv *env, jclass cls, jint method, jbyteArray data, jint dataLen, jbyteArray digest) {
    unsigned char md[EVP_MAX_MD_SIZE];
    unsigned int mdLen = 0;
    if ((unsigned int) method != HASH_SHA1 || bad_input(env, data, dataLen) || digest == NULL)
        return ERR_PARAM;
    if ((*env)->GetArrayLength(env, digest) < 20)
        return ERR_BUFFER;
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    int ok = EVP_Digest(in, dataLen, md, &mdLen, EVP_sha1(), NULL);
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    if (!ok)
        return ERR_CRYPTO;
    (*env)->SetByteArrayRegion(env, digest, 0, mdLen, (jbyte *) md);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_mividex_esotpcardsdk_otpcard_CryptoUtil_symmMac(
        JNIEnv *env, jclass cls, jint symmAlg, jbyteArray key, jbyteArray data, jint dataLen,
        jbyteArray mac, jintArray macLen) {
    jint capacity;
    if (bad_sm4_key(env, symmAlg, key) || bad_input(env, data, dataLen) || mac == NULL || macLen == NULL)
        return ERR_PARAM;
    (*env)->GetIntArrayRegion(env, macLen, 0, 1, &capacity);
    if (capacity < BLOCK || (*env)->GetArrayLength(env, mac) < BLOCK)
        return ERR_BUFFER;

    int padded = dataLen + BLOCK - dataLen % BLOCK;
    unsigned char *buf = calloc(2, padded);
    unsigned char k[BLOCK];
    (*env)->GetByteArrayRegion(env, data, 0, dataLen, (jbyte *) buf);
    (*env)->GetByteArrayRegion(env, key, 0, BLOCK, (jbyte *) k);
    buf[dataLen] = 0x80;
    int ret = sm4(EVP_sm4_cbc(), k, buf, padded, buf + padded);
    if (ret == 0) {
        jint len = BLOCK;
        (*env)->SetByteArrayRegion(env, mac, 0, BLOCK, (jbyte *) (buf + 2 * padded - BLOCK));
        (*env)->SetIntArrayRegion(env, macLen, 0, 1, &len);
    }
    free(buf);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_mividex_esotpcardsdk_otpcard_CryptoUtil_symmEncEcb(
        JNIEnv *env, jclass cls, jint symmAlg, jbyteArray key, jbyteArray data, jint dataLen,
        jbyteArray out, jintArray outLen) {
    jint capacity;
    if (bad_sm4_key(env, symmAlg, key) || bad_input(env, data, dataLen) || dataLen % BLOCK != 0
        || out == NULL || outLen == NULL)
        return ERR_PARAM;
    (*env)->GetIntArrayRegion(env, outLen, 0, 1, &capacity);
    if (capacity < dataLen || (*env)->GetArrayLength(env, out) < dataLen)
        return ERR_BUFFER;

    unsigned char *buf = malloc(2 * dataLen + 1);
    unsigned char k[BLOCK];
    (*env)->GetByteArrayRegion(env, data, 0, dataLen, (jbyte *) buf);
    (*env)->GetByteArrayRegion(env, key, 0, BLOCK, (jbyte *) k);
    int ret = sm4(EVP_sm4_ecb(), k, buf, dataLen, buf + dataLen);
    if (ret == 0) {
        (*env)->SetByteArrayRegion(env, out, 0, dataLen, (jbyte *) (buf + dataLen));
        (*env)->SetIntArrayRegion(env, outLen, 0, 1, &dataLen);
    }
    free(buf);
    return ret;
}
