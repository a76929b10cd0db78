/*
 * Stand-in for part of the native library `decipher` (the original is not available):
 * the platform natives that PDB declares outside the message database: folders, debug log
 * redirection, hard links, and the auto-updater (absent on Linux, so never enabled).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>
#include <fcntl.h>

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

/* Debug logging (key chord): native stdout and stderr go to the given file from now on. */
JNIEXPORT void JNICALL Java_PDB_remapOut(JNIEnv *env, jclass cls, jstring path) {
	const char *p;
	int fd;
	if (path == NULL)
		return;
	p = (*env)->GetStringUTFChars(env, path, NULL);
	if (p == NULL)
		return;
	fflush(stdout);
	fflush(stderr);
	fd = open(p, O_WRONLY | O_CREAT | O_APPEND, 0644);
	if (fd >= 0) {
		dup2(fd, STDOUT_FILENO);
		dup2(fd, STDERR_FILENO);
		close(fd);
		printf("Native log started\n");
		fflush(stdout);
	}
	(*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT void JNICALL Java_PDB_flushOut(JNIEnv *env, jclass cls) {
	fflush(stdout);
	fflush(stderr);
}

/*
 * The auto-updater: there is no native updater framework on Linux, so it is never enabled and the
 * update check goes through the HTTP check in Util.checkForUpdates.
 */
JNIEXPORT jboolean JNICALL Java_PDB_updatesEnabled(JNIEnv *env, jclass cls) {
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_PDB_initializeUpdater(JNIEnv *env, jclass cls, jstring assetsPath, jstring version) {
}

JNIEXPORT void JNICALL Java_PDB_cleanupUpdater(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_PDB_forceUpdaterCheck(JNIEnv *env, jclass cls, jboolean userInvoked) {
}

