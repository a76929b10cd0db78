/*
 * Stand-in for part of the native library `decipher` (see README): the JNI helpers that pdb.c
 * and pdbvm.c share. PDBException, the sqlite3 handles kept in PDB's long fields ("db",
 * "recoverDBTemp"), and conversions between Java strings and the C library's UTF-8.
 */
#ifndef JNIDB_H
#define JNIDB_H

#include <jni.h>
#include <sqlite3.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

/* Throws PDBException "what: detail" (or "what"), unless an exception is already pending. */
static void dbThrow(JNIEnv *env, const char *what, const char *detail) {
	char msg[1024];
	jclass cls;
	if ((*env)->ExceptionCheck(env))
		return;
	snprintf(msg, sizeof msg, "%s%s%s", what, detail ? ": " : "", detail ? detail : "");
	cls = (*env)->FindClass(env, "PDBException");
	if (cls)
		(*env)->ThrowNew(env, cls, msg);
}

/* The sqlite3 handle kept in PDB's long field, or NULL. */
static sqlite3 *dbHandle(JNIEnv *env, jobject self, const char *field) {
	jfieldID f = (*env)->GetFieldID(env, (*env)->FindClass(env, "PDB"), field, "J");
	return f ? (sqlite3 *)(intptr_t)(*env)->GetLongField(env, self, f) : NULL;
}

static void dbSetHandle(JNIEnv *env, jobject self, const char *field, sqlite3 *db) {
	jfieldID f = (*env)->GetFieldID(env, (*env)->FindClass(env, "PDB"), field, "J");
	if (f)
		(*env)->SetLongField(env, self, f, (jlong)(intptr_t)db);
}

/* The handle in field, or NULL with PDBException(notOpen) pending. */
static sqlite3 *dbOpened(JNIEnv *env, jobject self, const char *field, const char *notOpen) {
	sqlite3 *db = dbHandle(env, self, field);
	if (!db)
		dbThrow(env, notOpen, NULL);
	return db;
}

/* Closes the handle in field (if any) and clears the field. */
static void dbClose(JNIEnv *env, jobject self, const char *field) {
	sqlite3 *db = dbHandle(env, self, field);
	if (db)
		sqlite3_close_v2(db);
	dbSetHandle(env, self, field, NULL);
}

/* A Java string as UTF-8 (caller frees), or NULL for null. */
static char *dbUTF8(JNIEnv *env, jstring s) {
	jclass strCls;
	jmethodID getBytes;
	jbyteArray bytes;
	jsize n;
	char *out;
	if (!s)
		return NULL;
	strCls = (*env)->FindClass(env, "java/lang/String");
	getBytes = (*env)->GetMethodID(env, strCls, "getBytes", "(Ljava/lang/String;)[B");
	bytes = (jbyteArray)(*env)->CallObjectMethod(env, s, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
	if (!bytes)
		return NULL;
	n = (*env)->GetArrayLength(env, bytes);
	out = malloc(n + 1);
	(*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *)out);
	out[n] = 0;
	(*env)->DeleteLocalRef(env, bytes);
	return out;
}

/* A column as a Java string (exact for any Unicode text), or null. */
static jstring dbColumnString(JNIEnv *env, sqlite3_stmt *st, int col) {
	const void *t;
	if (sqlite3_column_type(st, col) == SQLITE_NULL)
		return NULL;
	t = sqlite3_column_text16(st, col);
	return (*env)->NewString(env, (const jchar *)t, sqlite3_column_bytes16(st, col) / 2);
}

#endif
