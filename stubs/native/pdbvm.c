/*
 * Stand-in for part of the native library `decipher` (the original is not available):
 * the natives that PDBVM declares. They keep the app's voicemail database <appdir>/vm.sqlite,
 * whose handle lives in PDB's field `long db`: devices, and per device the voicemails read
 * from a backup's voicemail.db, the app-dir copies of their audio and their transcripts, and
 * the outgoing greeting. Queries hand each row to the Java callback `cb` as a PDBVM.VMMessage.
 * AMR to MP3 conversion is handed to ffmpeg (Debian's `ffmpeg` on the PATH).
 */
#include <jni.h>
#include <sqlite3.h>
#include <spawn.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/wait.h>
#include "jnidb.h"

extern char **environ;

/* devices: one row per device (udid), dated by its newest backup. voicemail: mid is the
 * voicemail.db ROWID (NULL for the greeting), date in Unix seconds, duration in seconds. */
static const char *VM_SCHEMA =
	"CREATE TABLE IF NOT EXISTS devices(did INTEGER PRIMARY KEY AUTOINCREMENT, udid TEXT UNIQUE,"
	" name TEXT, version TEXT, datelong INTEGER, type TEXT, number TEXT);"
	"CREATE TABLE IF NOT EXISTS voicemail(id INTEGER PRIMARY KEY AUTOINCREMENT, did INTEGER NOT NULL,"
	" mid INTEGER, date INTEGER, sender TEXT, callback TEXT, duration INTEGER, flags INTEGER,"
	" trashed INTEGER, audio TEXT, transcript TEXT, deleted INTEGER NOT NULL DEFAULT 0,"
	" UNIQUE(did, mid));";

static sqlite3 *vmDB(JNIEnv *env, jobject self) {
	return dbOpened(env, self, "db", "vm.sqlite is not open");
}

static void vmBindText(sqlite3_stmt *st, int i, const char *s) {
	if (s)
		sqlite3_bind_text(st, i, s, -1, SQLITE_TRANSIENT);
	else
		sqlite3_bind_null(st, i);
}

/* Runs one statement with text parameters (NULL entries bind NULL); 0 on success. */
static int vmExec(JNIEnv *env, sqlite3 *db, const char *sql, int n, const char **args) {
	sqlite3_stmt *st;
	int i, rc = sqlite3_prepare_v2(db, sql, -1, &st, NULL);
	if (rc != SQLITE_OK) {
		dbThrow(env, "vm.sqlite", sqlite3_errmsg(db));
		return -1;
	}
	for (i = 0; i < n; i++)
		vmBindText(st, i + 1, args[i]);
	rc = sqlite3_step(st);
	sqlite3_finalize(st);
	if (rc != SQLITE_DONE && rc != SQLITE_ROW) {
		dbThrow(env, "vm.sqlite", sqlite3_errmsg(db));
		return -1;
	}
	return 0;
}

/* Playing time of an AMR-NB file in seconds: 20 ms per frame, frame sizes by mode. */
static long vmAmrSeconds(const char *path) {
	static const int frameBytes[16] = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};
	char magic[6];
	long frames = 0;
	int c;
	FILE *f = fopen(path, "rb");
	if (!f)
		return 0;
	if (fread(magic, 1, 6, f) != 6 || memcmp(magic, "#!AMR\n", 6) != 0) {
		fclose(f);
		return 0;
	}
	while ((c = fgetc(f)) != EOF) {
		if (fseek(f, frameBytes[(c >> 3) & 0x0F] - 1, SEEK_CUR) != 0)
			break;
		frames++;
	}
	fclose(f);
	return (frames * 20 + 500) / 1000;
}

JNIEXPORT void JNICALL Java_PDBVM_open(JNIEnv *env, jobject self, jstring jpath) {
	sqlite3 *db = NULL;
	char *path = dbUTF8(env, jpath);
	int rc = sqlite3_open_v2(path ? path : "", &db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE, NULL);
	free(path);
	if (rc == SQLITE_OK)
		rc = sqlite3_exec(db, VM_SCHEMA, NULL, NULL, NULL);
	if (rc != SQLITE_OK) {
		dbThrow(env, "Cannot open vm.sqlite", db ? sqlite3_errmsg(db) : sqlite3_errstr(rc));
		sqlite3_close(db);
		return;
	}
	sqlite3_busy_timeout(db, 5000);
	dbSetHandle(env, self, "db", db);
}

JNIEXPORT void JNICALL Java_PDBVM_close(JNIEnv *env, jobject self) {
	dbClose(env, self, "db");
}

/* Imports the voicemail table of a (decrypted) voicemail.db for the device udid; returns did. */
JNIEXPORT jlong JNICALL Java_PDBVM_syncDB(JNIEnv *env, jobject self, jstring jdbFile, jstring judid,
		jstring jname, jstring jtype, jstring jversion, jlong javaTime) {
	sqlite3 *db = vmDB(env, self), *src = NULL;
	sqlite3_stmt *st = NULL, *ins = NULL;
	char *dbFile, *udid, *name, *type, *version;
	jlong did = -1;
	int rc;
	if (!db)
		return -1;
	dbFile = dbUTF8(env, jdbFile); udid = dbUTF8(env, judid); name = dbUTF8(env, jname);
	type = dbUTF8(env, jtype); version = dbUTF8(env, jversion);

	sqlite3_exec(db, "BEGIN", NULL, NULL, NULL);
	rc = sqlite3_prepare_v2(db, "INSERT INTO devices(udid, name, version, datelong, type) VALUES(?1, ?2, ?3, ?4, ?5)"
			" ON CONFLICT(udid) DO UPDATE SET name = excluded.name, version = excluded.version,"
			" datelong = excluded.datelong, type = excluded.type WHERE excluded.datelong >= devices.datelong", -1, &st, NULL);
	if (rc == SQLITE_OK) {
		vmBindText(st, 1, udid); vmBindText(st, 2, name); vmBindText(st, 3, version);
		sqlite3_bind_int64(st, 4, javaTime); vmBindText(st, 5, type);
		rc = sqlite3_step(st) == SQLITE_DONE ? SQLITE_OK : SQLITE_ERROR;
		sqlite3_finalize(st);
		st = NULL;
	}
	if (rc == SQLITE_OK && sqlite3_prepare_v2(db, "SELECT did FROM devices WHERE udid = ?1", -1, &st, NULL) == SQLITE_OK) {
		vmBindText(st, 1, udid);
		if (sqlite3_step(st) == SQLITE_ROW)
			did = sqlite3_column_int64(st, 0);
		sqlite3_finalize(st);
		st = NULL;
	}
	if (did < 0) {
		dbThrow(env, "Cannot store device", sqlite3_errmsg(db));
		goto done;
	}

	/* The temp copy is opened read-write so that a voicemail.db-wal beside it is applied. */
	rc = sqlite3_open_v2(dbFile ? dbFile : "", &src, SQLITE_OPEN_READWRITE, NULL);
	if (rc == SQLITE_OK)
		rc = sqlite3_prepare_v2(src, "SELECT ROWID, date, sender, callback_num, duration, flags, trashed_date"
				" FROM voicemail", -1, &st, NULL);
	if (rc != SQLITE_OK) {
		dbThrow(env, "Cannot read voicemail.db", src ? sqlite3_errmsg(src) : sqlite3_errstr(rc));
		goto done;
	}
	/* A voicemail seen before keeps its audio unless its date changed (another message). */
	rc = sqlite3_prepare_v2(db, "INSERT INTO voicemail(did, mid, date, sender, callback, duration, flags, trashed)"
			" VALUES(?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8) ON CONFLICT(did, mid) DO UPDATE SET"
			" audio = CASE WHEN voicemail.date = excluded.date THEN voicemail.audio END,"
			" date = excluded.date, sender = excluded.sender, callback = excluded.callback,"
			" duration = excluded.duration, flags = excluded.flags, trashed = excluded.trashed", -1, &ins, NULL);
	if (rc != SQLITE_OK) {
		dbThrow(env, "vm.sqlite", sqlite3_errmsg(db));
		goto done;
	}
	while ((rc = sqlite3_step(st)) == SQLITE_ROW) {
		int i;
		sqlite3_bind_int64(ins, 1, did);
		for (i = 0; i < 7; i++)
			sqlite3_bind_value(ins, i + 2, sqlite3_column_value(st, i));
		if (sqlite3_step(ins) != SQLITE_DONE) {
			dbThrow(env, "vm.sqlite", sqlite3_errmsg(db));
			break;
		}
		sqlite3_reset(ins);
	}
	if (rc != SQLITE_DONE && rc != SQLITE_ROW)
		dbThrow(env, "Cannot read voicemail.db", sqlite3_errmsg(src));
done:
	sqlite3_finalize(st);
	sqlite3_finalize(ins);
	sqlite3_close(src);
	sqlite3_exec(db, (*env)->ExceptionCheck(env) ? "ROLLBACK" : "COMMIT", NULL, NULL, NULL);
	free(dbFile); free(udid); free(name); free(type); free(version);
	return did;
}

/* Stores the transcript (when given) of voicemail mid and, when the voicemail has no audio copy
 * yet, the reserved path: returns 1 then (the caller copies the audio there), else 0. */
JNIEXPORT jint JNICALL Java_PDBVM_syncAudio(JNIEnv *env, jobject self, jlong did, jlong mid,
		jstring jaudio, jstring jtranscript) {
	sqlite3 *db = vmDB(env, self);
	sqlite3_stmt *st;
	char *audio, *transcript;
	int wants = 0;
	if (!db)
		return 0;
	if (sqlite3_prepare_v2(db, "SELECT audio FROM voicemail WHERE did = ?1 AND mid = ?2", -1, &st, NULL) != SQLITE_OK) {
		dbThrow(env, "vm.sqlite", sqlite3_errmsg(db));
		return 0;
	}
	sqlite3_bind_int64(st, 1, did);
	sqlite3_bind_int64(st, 2, mid);
	if (sqlite3_step(st) != SQLITE_ROW) {
		sqlite3_finalize(st);
		return 0;
	}
	wants = sqlite3_column_type(st, 0) == SQLITE_NULL || access((const char *)sqlite3_column_text(st, 0), F_OK) != 0;
	sqlite3_finalize(st);

	audio = dbUTF8(env, jaudio);
	transcript = dbUTF8(env, jtranscript);
	if (sqlite3_prepare_v2(db, "UPDATE voicemail SET audio = CASE WHEN ?3 THEN ?4 ELSE audio END,"
			" transcript = coalesce(?5, transcript) WHERE did = ?1 AND mid = ?2", -1, &st, NULL) != SQLITE_OK) {
		st = NULL;
	} else {
		sqlite3_bind_int64(st, 1, did);
		sqlite3_bind_int64(st, 2, mid);
		sqlite3_bind_int(st, 3, wants);
		vmBindText(st, 4, audio);
		vmBindText(st, 5, transcript);
	}
	if (!st || sqlite3_step(st) != SQLITE_DONE) {
		dbThrow(env, "vm.sqlite", sqlite3_errmsg(db));
		wants = 0;
	}
	sqlite3_finalize(st);
	free(audio);
	free(transcript);
	return wants;
}

/* The greeting of device didString as an outgoing message; dateString is the backup time in
 * Unix ms. One greeting per device and backup time: a repeat import replaces its audio. */
JNIEXPORT void JNICALL Java_PDBVM_insertMessage(JNIEnv *env, jobject self, jstring jdid, jstring jtitle,
		jstring jdate, jstring jaudio) {
	sqlite3 *db = vmDB(env, self);
	sqlite3_stmt *st;
	char *did, *title, *date, *audio;
	char seconds[32], duration[32];
	const char *args[5];
	if (!db)
		return;
	did = dbUTF8(env, jdid); title = dbUTF8(env, jtitle); date = dbUTF8(env, jdate); audio = dbUTF8(env, jaudio);
	snprintf(seconds, sizeof seconds, "%lld", date ? atoll(date) / 1000 : 0LL);
	snprintf(duration, sizeof duration, "%ld", audio ? vmAmrSeconds(audio) : 0L);
	args[0] = did; args[1] = seconds; args[2] = title; args[3] = audio; args[4] = duration;

	if (sqlite3_prepare_v2(db, "SELECT audio FROM voicemail WHERE did = ?1 AND mid IS NULL AND date = ?2 AND sender = ?3",
			-1, &st, NULL) == SQLITE_OK) {
		vmBindText(st, 1, did); vmBindText(st, 2, seconds); vmBindText(st, 3, title);
		if (sqlite3_step(st) == SQLITE_ROW) {
			const char *old = (const char *)sqlite3_column_text(st, 0);
			if (old && audio && strcmp(old, audio) != 0)
				unlink(old);
			sqlite3_finalize(st);
			vmExec(env, db, "UPDATE voicemail SET audio = ?4, duration = ?5 WHERE did = ?1 AND mid IS NULL"
					" AND date = ?2 AND sender = ?3", 5, args);
			goto done;
		}
		sqlite3_finalize(st);
	}
	vmExec(env, db, "INSERT INTO voicemail(did, mid, date, sender, audio, duration) VALUES(?1, NULL, ?2, ?3, ?4, ?5)", 5, args);
done:
	free(did); free(title); free(date); free(audio);
}

/* Hands the voicemails (not deleted) to cb as PDBVM.VMMessage: all of them, or those from the
 * caller name and/or of device did. Called through PDB.query/queryFor, whose third argument is
 * the order: newest first when true. */
JNIEXPORT void JNICALL Java_PDBVM__1query(JNIEnv *env, jobject self, jstring jname, jstring jdid, jboolean newestFirst) {
	sqlite3 *db = vmDB(env, self);
	sqlite3_stmt *st;
	char *name, *did;
	jclass pdbCls, msgCls, vmCls, iCls;
	jfieldID cbF, uidF, deviceF, nameF, incomingF, messageF, durationF;
	jmethodID ctor, setAudio, setDate, processMessage;
	jobject cb;
	int rc;
	if (!db)
		return;
	pdbCls = (*env)->FindClass(env, "PDB");
	msgCls = (*env)->FindClass(env, "PDB$Message");
	vmCls = (*env)->FindClass(env, "PDBVM$VMMessage");
	iCls = (*env)->FindClass(env, "PDB$I");
	if (!pdbCls || !msgCls || !vmCls || !iCls)
		return;
	cbF = (*env)->GetFieldID(env, pdbCls, "cb", "LPDB$I;");
	uidF = (*env)->GetFieldID(env, msgCls, "uid", "J");
	deviceF = (*env)->GetFieldID(env, msgCls, "device", "Ljava/lang/String;");
	nameF = (*env)->GetFieldID(env, msgCls, "name", "Ljava/lang/String;");
	incomingF = (*env)->GetFieldID(env, msgCls, "incoming", "Z");
	messageF = (*env)->GetFieldID(env, msgCls, "message", "Ljava/lang/String;");
	durationF = (*env)->GetFieldID(env, vmCls, "duration", "J");
	ctor = (*env)->GetMethodID(env, vmCls, "<init>", "()V");
	setAudio = (*env)->GetMethodID(env, vmCls, "setAudio", "(Ljava/lang/String;)V");
	setDate = (*env)->GetStaticMethodID(env, pdbCls, "setDate", "(LPDB$Message;J)V");
	processMessage = (*env)->GetMethodID(env, iCls, "processMessage", "(LPDB$Message;)V");
	if ((*env)->ExceptionCheck(env))
		return;
	cb = (*env)->GetObjectField(env, self, cbF);
	if (!cb)
		return;

	name = dbUTF8(env, jname);
	did = dbUTF8(env, jdid);
	rc = sqlite3_prepare_v2(db, newestFirst
			? "SELECT id, did, sender, date, duration, audio, transcript, mid IS NOT NULL FROM voicemail"
			  " WHERE deleted = 0 AND (?1 IS NULL OR sender = ?1) AND (?2 IS NULL OR did = ?2) ORDER BY date DESC, id DESC"
			: "SELECT id, did, sender, date, duration, audio, transcript, mid IS NOT NULL FROM voicemail"
			  " WHERE deleted = 0 AND (?1 IS NULL OR sender = ?1) AND (?2 IS NULL OR did = ?2) ORDER BY date, id",
			-1, &st, NULL);
	if (rc != SQLITE_OK) {
		dbThrow(env, "vm.sqlite", sqlite3_errmsg(db));
	} else {
		char device[32];
		vmBindText(st, 1, name);
		vmBindText(st, 2, did);
		while ((rc = sqlite3_step(st)) == SQLITE_ROW) {
			jobject m = (*env)->NewObject(env, vmCls, ctor);
			jstring s;
			if (!m)
				break;
			(*env)->SetLongField(env, m, uidF, sqlite3_column_int64(st, 0));
			snprintf(device, sizeof device, "%lld", (long long)sqlite3_column_int64(st, 1));
			s = (*env)->NewStringUTF(env, device);
			(*env)->SetObjectField(env, m, deviceF, s);
			(*env)->DeleteLocalRef(env, s);
			s = dbColumnString(env, st, 2);
			(*env)->SetObjectField(env, m, nameF, s);
			(*env)->DeleteLocalRef(env, s);
			(*env)->CallStaticVoidMethod(env, pdbCls, setDate, m, (jlong)sqlite3_column_int64(st, 3));
			(*env)->SetLongField(env, m, durationF, sqlite3_column_int64(st, 4));
			s = dbColumnString(env, st, 5);
			(*env)->CallVoidMethod(env, m, setAudio, s);
			(*env)->DeleteLocalRef(env, s);
			s = dbColumnString(env, st, 6);
			(*env)->SetObjectField(env, m, messageF, s);
			(*env)->DeleteLocalRef(env, s);
			(*env)->SetBooleanField(env, m, incomingF, sqlite3_column_int(st, 7) ? JNI_TRUE : JNI_FALSE);
			(*env)->CallVoidMethod(env, cb, processMessage, m);
			(*env)->DeleteLocalRef(env, m);
			if ((*env)->ExceptionCheck(env))
				break;
		}
		if (rc != SQLITE_DONE && rc != SQLITE_ROW)
			dbThrow(env, "vm.sqlite", sqlite3_errmsg(db));
		sqlite3_finalize(st);
	}
	free(name);
	free(did);
}

/* Hides the voicemails from phone (from unknown callers when null) of device did. */
JNIEXPORT void JNICALL Java_PDBVM_deleteThread(JNIEnv *env, jobject self, jlong did, jstring jphone) {
	sqlite3 *db = vmDB(env, self);
	char *phone, didText[32];
	const char *args[2];
	if (!db)
		return;
	phone = dbUTF8(env, jphone);
	snprintf(didText, sizeof didText, "%lld", (long long)did);
	args[0] = didText; args[1] = phone;
	vmExec(env, db, "UPDATE voicemail SET deleted = 1 WHERE did = ?1 AND sender IS ?2", 2, args);
	free(phone);
}

/* Shows every hidden voicemail again. */
JNIEXPORT void JNICALL Java_PDBVM_undeleteDeleted(JNIEnv *env, jobject self) {
	sqlite3 *db = vmDB(env, self);
	if (db)
		vmExec(env, db, "UPDATE voicemail SET deleted = 0 WHERE deleted <> 0", 0, NULL);
}

/* Runs ffmpeg with argv; its exit status, or -1 when it cannot be started. */
static int vmRun(char *const argv[]) {
	pid_t pid;
	int status;
	if (posix_spawnp(&pid, argv[0], NULL, NULL, argv, environ) != 0)
		return -1;
	if (waitpid(pid, &status, 0) < 0)
		return -1;
	return WIFEXITED(status) ? WEXITSTATUS(status) : -1;
}

/* AMR -> WAV (waveFile) -> MP3 with ID3 title, artist, album, year and the artwork (when the
 * file can be read). 0 on success. */
JNIEXPORT jint JNICALL Java_PDBVM_amrToMp3(JNIEnv *env, jclass cls, jstring jin, jstring jout, jstring jwave,
		jstring jtitle, jstring jartist, jstring jalbum, jstring jyear, jstring jart) {
	char *in = dbUTF8(env, jin), *out = dbUTF8(env, jout), *wave = dbUTF8(env, jwave);
	char *title = dbUTF8(env, jtitle), *artist = dbUTF8(env, jartist), *album = dbUTF8(env, jalbum);
	char *year = dbUTF8(env, jyear), *art = dbUTF8(env, jart);
	char tTitle[1024], tArtist[1024], tAlbum[1024], tYear[64];
	int rc = -1;
	if (in && out && wave) {
		char *toWav[] = {"ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-i", in, "-f", "wav", wave, NULL};
		rc = vmRun(toWav);
	}
	if (rc == 0) {
		int withArt = art && access(art, R_OK) == 0;
		char *argv[40];
		int n = 0;
		snprintf(tTitle, sizeof tTitle, "title=%s", title ? title : "");
		snprintf(tArtist, sizeof tArtist, "artist=%s", artist ? artist : "");
		snprintf(tAlbum, sizeof tAlbum, "album=%s", album ? album : "");
		snprintf(tYear, sizeof tYear, "date=%s", year ? year : "");
		argv[n++] = "ffmpeg"; argv[n++] = "-nostdin"; argv[n++] = "-loglevel"; argv[n++] = "error"; argv[n++] = "-y";
		argv[n++] = "-i"; argv[n++] = wave;
		if (withArt) {
			argv[n++] = "-i"; argv[n++] = art;
			argv[n++] = "-map"; argv[n++] = "0:a"; argv[n++] = "-map"; argv[n++] = "1:v";
			argv[n++] = "-c:v"; argv[n++] = "mjpeg";
			argv[n++] = "-metadata:s:v"; argv[n++] = "title=Album cover";
			argv[n++] = "-metadata:s:v"; argv[n++] = "comment=Cover (front)";
		}
		argv[n++] = "-c:a"; argv[n++] = "libmp3lame"; argv[n++] = "-id3v2_version"; argv[n++] = "3";
		argv[n++] = "-metadata"; argv[n++] = tTitle; argv[n++] = "-metadata"; argv[n++] = tArtist;
		argv[n++] = "-metadata"; argv[n++] = tAlbum; argv[n++] = "-metadata"; argv[n++] = tYear;
		argv[n++] = "-f"; argv[n++] = "mp3"; argv[n++] = out; argv[n] = NULL;
		rc = vmRun(argv);
		if (rc != 0)
			unlink(out);
	}
	free(in); free(out); free(wave); free(title); free(artist); free(album); free(year); free(art);
	return rc;
}
