/*
 * Stand-in for part of the native library `decipher` (the original is not available):
 * the platform natives that PDB declares outside the message database.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

static jstring envDir(JNIEnv *env, const char *var, const char *homeSuffix) {
	const char *v = getenv(var);
	char buf[4096];
	if (v && *v)
		return (*env)->NewStringUTF(env, v);
	v = getenv("HOME");
	snprintf(buf, sizeof buf, "%s%s", v ? v : ".", homeSuffix);
	return (*env)->NewStringUTF(env, buf);
}

/* The per-user application-data folder: $XDG_DATA_HOME or ~/.local/share. */
JNIEXPORT jstring JNICALL Java_PDB_getAppDir(JNIEnv *env, jclass cls) {
	return envDir(env, "XDG_DATA_HOME", "/.local/share");
}

/* The user's home folder. */
JNIEXPORT jstring JNICALL Java_PDB_getUserProfileDir(JNIEnv *env, jclass cls) {
	return envDir(env, "HOME", "");
}
