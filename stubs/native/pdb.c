/*
 * Stand-in for part of the native library `decipher` (the original is not available):
 * the natives that PDB declares for the TEXTMESSAGE database <appdir>/sms.sqlite, whose
 * handle lives in PDB's field `long db`. They import an iOS sms.db (iOS 6 and later: tables
 * message, handle, chat_message_join, chat_handle_join, attachment, message_attachment_join;
 * iOS 3-5: message with address, flags, group_id and Unix-epoch dates, group_member, and from
 * iOS 5 the madrid_* columns of iMessages; their attachments are not imported)
 * and an AddressBook pair, answer PDB's queries through its Java callbacks, and scan archived
 * sms.db copies for deleted messages.
 *
 * The app database, in its plainest form:
 *   devices(did, udid, name, version, datelong, type, number)  one row per device (UPPER udid);
 *       datelong is the newest backup's date in Unix ms. (PDBVM's vm.sqlite has the same table,
 *       so devices() and countDevices() serve both.)
 *   message(mid, did, orig_mid, guid, name, incoming, date, text, chat_sender, deleted)
 *       name is the conversation: the other side's address (phone number or e-mail as sms.db's
 *       handle.id has it), or for a group chat its members' addresses, sorted and joined with
 *       "|". chat_sender is the sender's address of an incoming group message, else NULL.
 *       orig_mid is the message's ROWID in the sms.db it came from, guid its GUID (a message is
 *       imported once per device; before iOS 6 an iMessage's is its madrid_guid, and an SMS, which
 *       has none, gets "sms-" and its ROWID), date is in Apple-epoch seconds, deleted=1 hides a thread.
 *   attachment(pk, mid, guid, picture, preview, pending)  the app-dir copies of a message's
 *       attachments (or a dtm_*_placeholder.png); pending=1 while a sync waits for its files.
 *   contact(did, number, name, org, x, y, w, h, img)  address-book names per address: each
 *       phone number or e-mail as the address book has it, and again under every address of
 *       that device's messages (or voicemails) that is the same number or e-mail.
 */
#include <jni.h>
#include <sqlite3.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>
#include "jnidb.h"

/* The newest sms.db _ClientVersion (in _SqliteDatabaseProperties) this import knows. */
#define NEWEST_CLIENT_VERSION 26999
#define NEWER_THAN_SUPPORTED (-16000)

#define CONTACT_SCHEMA \
	"CREATE TABLE IF NOT EXISTS contact(did INTEGER NOT NULL, number TEXT NOT NULL, name TEXT," \
	" org TEXT, x INTEGER, y INTEGER, w INTEGER, h INTEGER, img BLOB, PRIMARY KEY(did, number));"

static const char *SMS_SCHEMA =
	"CREATE TABLE IF NOT EXISTS devices(did INTEGER PRIMARY KEY AUTOINCREMENT, udid TEXT UNIQUE,"
	" name TEXT, version TEXT, datelong INTEGER, type TEXT, number TEXT);"
	"CREATE TABLE IF NOT EXISTS message(mid INTEGER PRIMARY KEY AUTOINCREMENT, did INTEGER NOT NULL,"
	" orig_mid INTEGER, guid TEXT, name TEXT, incoming INTEGER, date INTEGER, text TEXT,"
	" chat_sender TEXT, deleted INTEGER NOT NULL DEFAULT 0, UNIQUE(did, guid));"
	"CREATE INDEX IF NOT EXISTS message_thread ON message(did, name, date);"
	"CREATE TABLE IF NOT EXISTS attachment(pk INTEGER PRIMARY KEY AUTOINCREMENT,"
	" mid INTEGER NOT NULL, guid TEXT, picture TEXT, preview TEXT, pending INTEGER NOT NULL DEFAULT 0);"
	"CREATE INDEX IF NOT EXISTS attachment_mid ON attachment(mid);"
	CONTACT_SCHEMA;

/* ------------------------------------------------------------------ JNI helpers */

/* The open app database, or NULL with a PDBException pending. */
static sqlite3 *pdbDB(JNIEnv *env, jobject self) {
	return dbOpened(env, self, "db", "sms.sqlite is not open");
}

static void pdbBindString(JNIEnv *env, sqlite3_stmt *st, int i, jstring s) {
	const jchar *c;
	if (!s) {
		sqlite3_bind_null(st, i);
		return;
	}
	c = (*env)->GetStringChars(env, s, NULL);
	sqlite3_bind_text16(st, i, c, (*env)->GetStringLength(env, s) * 2, SQLITE_TRANSIENT);
	(*env)->ReleaseStringChars(env, s, c);
}

static jmethodID pdbMethod(JNIEnv *env, const char *name, const char *sig) {
	return (*env)->GetMethodID(env, (*env)->FindClass(env, "PDB"), name, sig);
}

static void pdbStatus(JNIEnv *env, jobject self, const char *text) {
	jmethodID m = pdbMethod(env, "updateLoadingStatusLabel", "(Ljava/lang/String;)V");
	jstring s = (*env)->NewStringUTF(env, text);
	(*env)->CallVoidMethod(env, self, m, s);
	(*env)->DeleteLocalRef(env, s);
}

static sqlite3_stmt *pdbPrepare(JNIEnv *env, sqlite3 *db, const char *sql) {
	sqlite3_stmt *st = NULL;
	if (sqlite3_prepare_v2(db, sql, -1, &st, NULL) != SQLITE_OK) {
		dbThrow(env, "sqlite", sqlite3_errmsg(db));
		return NULL;
	}
	return st;
}

/* Runs SQL without results; 0 on success, else a PDBException is pending. */
static int pdbExec(JNIEnv *env, sqlite3 *db, const char *sql) {
	char *err = NULL;
	if (sqlite3_exec(db, sql, NULL, NULL, &err) != SQLITE_OK) {
		dbThrow(env, "sqlite", err);
		sqlite3_free(err);
		return -1;
	}
	return 0;
}

/* Runs one prepared statement to its end and finalizes it; 0 on success. */
static int pdbStepDone(JNIEnv *env, sqlite3 *db, sqlite3_stmt *st) {
	int rc = sqlite3_step(st);
	sqlite3_finalize(st);
	if (rc != SQLITE_DONE && rc != SQLITE_ROW) {
		dbThrow(env, "sqlite", sqlite3_errmsg(db));
		return -1;
	}
	return 0;
}

static int64_t pdbSecondsFromAppleDate(int64_t d) {
	/* newer sms.db keep nanoseconds (anything past 2080 in seconds) */
	return d > 2518568965LL ? d / 1000000000LL : d;
}

/* ------------------------------------------------------------------ open / close */

JNIEXPORT void JNICALL Java_PDB_open(JNIEnv *env, jobject self, jstring jpath) {
	sqlite3 *db = NULL;
	char *path = dbUTF8(env, jpath);
	int rc = sqlite3_open_v2(path ? path : "", &db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE, NULL);
	free(path);
	if (rc != SQLITE_OK) {
		dbThrow(env, "Cannot open sms.sqlite", db ? sqlite3_errmsg(db) : NULL);
		sqlite3_close(db);
		return;
	}
	sqlite3_busy_timeout(db, 10000);
	if (pdbExec(env, db, SMS_SCHEMA) != 0) {
		sqlite3_close(db);
		return;
	}
	dbSetHandle(env, self, "db", db);
}

JNIEXPORT void JNICALL Java_PDB_close(JNIEnv *env, jobject self) {
	dbClose(env, self, "db");
}

/* ------------------------------------------------------------------ import */

/* The device row for udid, updated from a backup at least as new as the stored one. */
static jlong pdbDevice(JNIEnv *env, sqlite3 *db, jstring udid, jstring name, jstring type,
		jstring version, jstring number, jlong datelong) {
	sqlite3_stmt *st;
	jlong did = -1;
	int i;
	const char *sql[] = {
		"UPDATE devices SET name=?2, type=?3, version=?4, number=?5, datelong=?6 WHERE udid=?1 AND datelong<=?6",
		"INSERT OR IGNORE INTO devices(udid, name, type, version, number, datelong) VALUES(?1, ?2, ?3, ?4, ?5, ?6)",
	};
	for (i = 0; i < 2; i++) {
		if (!(st = pdbPrepare(env, db, sql[i])))
			return -1;
		pdbBindString(env, st, 1, udid);
		pdbBindString(env, st, 2, name);
		pdbBindString(env, st, 3, type);
		pdbBindString(env, st, 4, version);
		pdbBindString(env, st, 5, number);
		sqlite3_bind_int64(st, 6, datelong);
		if (pdbStepDone(env, db, st) != 0)
			return -1;
	}
	if (!(st = pdbPrepare(env, db, "SELECT did FROM devices WHERE udid=?")))
		return -1;
	pdbBindString(env, st, 1, udid);
	if (sqlite3_step(st) == SQLITE_ROW)
		did = sqlite3_column_int64(st, 0);
	sqlite3_finalize(st);
	return did;
}

/* _ClientVersion of an sms.db, or 0 when it has none. */
static int64_t pdbClientVersion(sqlite3 *src) {
	sqlite3_stmt *st;
	int64_t v = 0;
	if (sqlite3_prepare_v2(src, "SELECT value FROM _SqliteDatabaseProperties WHERE key='_ClientVersion'",
			-1, &st, NULL) != SQLITE_OK)
		return 0;
	if (sqlite3_step(st) == SQLITE_ROW)
		v = sqlite3_column_int64(st, 0);
	sqlite3_finalize(st);
	return v;
}

/*
 * The attachments of sms.db message origMid. For a message new to the app database each gets a
 * pending row and goes to Java through imageInfo; for one imported before, an attachment still
 * shown as a placeholder goes through replacementImageInfo, in case its file is there now.
 * 0 on success.
 */
static int pdbAttachments(JNIEnv *env, jobject self, sqlite3 *db, sqlite3_stmt *atts,
		sqlite3_stmt *insAtt, sqlite3_stmt *placeholder, jlong did, int64_t origMid, int64_t mid, int isNew) {
	jmethodID imageInfo = pdbMethod(env, "imageInfo", "(JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
	jmethodID replacement = pdbMethod(env, "replacementImageInfo",
			"(Ljava/lang/String;Ljava/lang/String;JLjava/lang/String;Ljava/lang/String;)V");
	int rc;
	sqlite3_reset(atts);
	sqlite3_bind_int64(atts, 1, origMid);
	while ((rc = sqlite3_step(atts)) == SQLITE_ROW) {
		(*env)->PushLocalFrame(env, 8);
		if (isNew) {
			sqlite3_reset(insAtt);
			sqlite3_bind_int64(insAtt, 1, mid);
			sqlite3_bind_value(insAtt, 2, sqlite3_column_value(atts, 0));
			if (sqlite3_step(insAtt) != SQLITE_DONE) {
				(*env)->PopLocalFrame(env, NULL);
				dbThrow(env, "sqlite", sqlite3_errmsg(db));
				return -1;
			}
			(*env)->CallVoidMethod(env, self, imageInfo, (jlong)origMid, dbColumnString(env, atts, 1),
					(jstring)NULL, dbColumnString(env, atts, 0));
		} else if (sqlite3_column_type(atts, 1) != SQLITE_NULL && sqlite3_column_type(atts, 0) != SQLITE_NULL) {
			sqlite3_reset(placeholder);
			sqlite3_bind_int64(placeholder, 1, did);
			sqlite3_bind_value(placeholder, 2, sqlite3_column_value(atts, 0));
			while (sqlite3_step(placeholder) == SQLITE_ROW && !(*env)->ExceptionCheck(env))
				(*env)->CallVoidMethod(env, self, replacement, dbColumnString(env, atts, 1),
						dbColumnString(env, atts, 0), (jlong)sqlite3_column_int64(placeholder, 0),
						dbColumnString(env, placeholder, 1), dbColumnString(env, placeholder, 2));
		}
		(*env)->PopLocalFrame(env, NULL);
		if ((*env)->ExceptionCheck(env))
			return -1;
	}
	if (rc != SQLITE_DONE) {
		dbThrow(env, "sms.db", sqlite3_errmsg(sqlite3_db_handle(atts)));
		return -1;
	}
	return 0;
}

JNIEXPORT jlong JNICALL Java_PDB_syncDB(JNIEnv *env, jobject self, jstring jdbFile, jstring judid,
		jstring jname, jstring jtype, jstring jversion, jstring jnumber, jlong datelong) {
	sqlite3 *db = pdbDB(env, self), *src = NULL;
	sqlite3_stmt *msgs = NULL, *ins = NULL, *atts = NULL, *insAtt = NULL, *placeholder = NULL, *st;
	char *path, status[200], sql[1024];
	jlong did = -1;
	int64_t total = 0, n = 0, added = 0;
	int rc, inTx = 0, old, madrid;

	if (!db)
		return -1;
	path = dbUTF8(env, jdbFile);
	rc = sqlite3_open_v2(path ? path : "", &src, SQLITE_OPEN_READWRITE, NULL);
	free(path);
	if (rc != SQLITE_OK) {
		dbThrow(env, "Cannot open sms.db", src ? sqlite3_errmsg(src) : NULL);
		goto done;
	}
	if (pdbClientVersion(src) > NEWEST_CLIENT_VERSION) {
		did = NEWER_THAN_SUPPORTED;
		goto done;
	}
	/* the layout before iOS 6 has no handle table; iOS 5's adds the iMessage (madrid) columns */
	old = sqlite3_table_column_metadata(src, NULL, "handle", NULL, NULL, NULL, NULL, NULL, NULL) != SQLITE_OK;
	madrid = sqlite3_table_column_metadata(src, NULL, "message", "is_madrid", NULL, NULL, NULL, NULL, NULL) == SQLITE_OK;
	/* also the first read: a damaged file fails here ("database disk image is malformed") */
	if (!(st = pdbPrepare(env, src, "SELECT COUNT(*) FROM message")))
		goto done;
	if (sqlite3_step(st) == SQLITE_ROW)
		total = sqlite3_column_int64(st, 0);
	rc = sqlite3_errcode(src);
	sqlite3_finalize(st);
	if (rc != SQLITE_OK && rc != SQLITE_ROW && rc != SQLITE_DONE) {
		dbThrow(env, "sms.db", sqlite3_errmsg(src));
		goto done;
	}
	snprintf(status, sizeof status, "Reading %lld messages...", (long long)total);
	pdbStatus(env, self, status);
	if ((*env)->ExceptionCheck(env))
		goto done;

	/* group members per chat, sorted, so that one chat gets the same name in every backup */
	if (pdbExec(env, src, old ? "CREATE TEMP TABLE dtm_members AS SELECT group_id AS chat_id, address AS id"
			" FROM group_member WHERE address IS NOT NULL ORDER BY group_id, address"
			: "CREATE TEMP TABLE dtm_members AS SELECT chj.chat_id AS chat_id, h.id AS id"
			" FROM chat_handle_join chj JOIN handle h ON h.ROWID = chj.handle_id"
			" WHERE h.id IS NOT NULL ORDER BY chj.chat_id, h.id") != 0)
		goto done;
	/* iOS 3-5: an SMS is dated in Unix seconds and flags bit 0 is "sent"; an iOS 5 iMessage
	 * (is_madrid) is dated in Apple seconds and madrid_flags 0x8000 is "sent" */
	snprintf(sql, sizeof sql, "SELECT m.ROWID, coalesce(m.madrid_guid, 'sms-' || m.ROWID), m.text,"
			" iif(m.is_madrid = 1, m.date, m.date - 978307200), iif(m.is_madrid = 1, (m.madrid_flags & 0x8000) != 0,"
			" m.flags & 1), coalesce(m.address, m.madrid_handle),"
			" (SELECT group_concat(id, '|') FROM temp.dtm_members mm WHERE mm.chat_id = m.group_id)"
			" FROM %s m ORDER BY m.ROWID", madrid ? "message" : "(SELECT *, 0 AS is_madrid, NULL AS madrid_guid,"
			" NULL AS madrid_handle, 0 AS madrid_flags FROM message)");
	if (!(msgs = pdbPrepare(env, src, old ? sql :
			"SELECT m.ROWID, m.guid, m.text, m.date, m.is_from_me, h.id,"
			" (SELECT group_concat(id, '|') FROM temp.dtm_members mm WHERE mm.chat_id = cmj.chat_id)"
			" FROM message m LEFT JOIN handle h ON h.ROWID = m.handle_id"
			" LEFT JOIN chat_message_join cmj ON cmj.message_id = m.ROWID ORDER BY m.ROWID")))
		goto done;
	if (!old && !(atts = pdbPrepare(env, src, "SELECT a.guid, a.filename FROM message_attachment_join maj"
			" JOIN attachment a ON a.ROWID = maj.attachment_id WHERE maj.message_id = ? ORDER BY a.ROWID")))
		goto done;
	if (!(ins = pdbPrepare(env, db, "INSERT OR IGNORE INTO message(did, orig_mid, guid, name, incoming, date, text,"
			" chat_sender) VALUES(?, ?, ?, ?, ?, ?, ?, ?)")))
		goto done;
	if (!(insAtt = pdbPrepare(env, db, "INSERT INTO attachment(mid, guid, pending) VALUES(?, ?, 1)")))
		goto done;
	if (!(placeholder = pdbPrepare(env, db, "SELECT a.pk, a.picture, a.preview FROM attachment a"
			" JOIN message m ON m.mid = a.mid WHERE m.did = ? AND a.guid = ?"
			" AND a.picture LIKE '%dtm\\_%placeholder.png' ESCAPE '\\'")))
		goto done;

	if ((did = pdbDevice(env, db, judid, jname, jtype, jversion, jnumber, datelong)) < 0)
		goto done;
	if (pdbExec(env, db, "BEGIN") != 0)
		goto done;
	inTx = 1;
	while ((rc = sqlite3_step(msgs)) == SQLITE_ROW) {
		int64_t origMid = sqlite3_column_int64(msgs, 0);
		int incoming = sqlite3_column_int(msgs, 4) == 0;
		const char *handle = (const char *)sqlite3_column_text(msgs, 5);
		const char *members = (const char *)sqlite3_column_text(msgs, 6);
		int group = members && strchr(members, '|');
		const char *name = group ? members : handle ? handle : members ? members : "Unknown";
		int isNew;

		sqlite3_reset(ins);
		sqlite3_bind_int64(ins, 1, did);
		sqlite3_bind_int64(ins, 2, origMid);
		sqlite3_bind_value(ins, 3, sqlite3_column_value(msgs, 1));
		sqlite3_bind_text(ins, 4, name, -1, SQLITE_TRANSIENT);
		sqlite3_bind_int(ins, 5, incoming);
		sqlite3_bind_int64(ins, 6, pdbSecondsFromAppleDate(sqlite3_column_int64(msgs, 3)));
		sqlite3_bind_value(ins, 7, sqlite3_column_value(msgs, 2));
		if (group && incoming && handle)
			sqlite3_bind_text(ins, 8, handle, -1, SQLITE_TRANSIENT);
		else
			sqlite3_bind_null(ins, 8);
		if (sqlite3_step(ins) != SQLITE_DONE) {
			dbThrow(env, "sqlite", sqlite3_errmsg(db));
			goto done;
		}
		isNew = sqlite3_changes(db) > 0;
		added += isNew;
		if (atts && pdbAttachments(env, self, db, atts, insAtt, placeholder, did, origMid,
				isNew ? sqlite3_last_insert_rowid(db) : 0, isNew) != 0)
			goto done;
		if (++n % 1000 == 0) {
			snprintf(status, sizeof status, "Reading messages: %lld of %lld", (long long)n, (long long)total);
			pdbStatus(env, self, status);
			if ((*env)->ExceptionCheck(env))
				goto done;
		}
	}
	if (rc != SQLITE_DONE) {
		dbThrow(env, "sms.db", sqlite3_errmsg(src));
		goto done;
	}
	if (pdbExec(env, db, "COMMIT") != 0)
		goto done;
	inTx = 0;
	snprintf(status, sizeof status, "%lld new messages imported.", (long long)added);
	pdbStatus(env, self, status);

done:
	if (inTx)
		sqlite3_exec(db, "ROLLBACK", NULL, NULL, NULL);
	sqlite3_finalize(msgs);
	sqlite3_finalize(ins);
	sqlite3_finalize(atts);
	sqlite3_finalize(insAtt);
	sqlite3_finalize(placeholder);
	sqlite3_close(src);
	return (*env)->ExceptionCheck(env) ? -1 : did;
}

/* Attachment updates share one transaction per sync, which finishSyncImage commits. */
static int pdbBeginImages(JNIEnv *env, sqlite3 *db) {
	return sqlite3_get_autocommit(db) ? pdbExec(env, db, "BEGIN") : 0;
}

JNIEXPORT jint JNICALL Java_PDB_syncImage(JNIEnv *env, jobject self, jlong did, jlong mid,
		jstring preview, jstring picture, jstring guid) {
	sqlite3 *db = pdbDB(env, self);
	sqlite3_stmt *st;
	if (!db || pdbBeginImages(env, db) != 0)
		return 0;
	if (!(st = pdbPrepare(env, db, "UPDATE attachment SET picture=?1, preview=?2, pending=0 WHERE pk ="
			" (SELECT a.pk FROM attachment a JOIN message m ON m.mid = a.mid WHERE m.did=?3 AND m.orig_mid=?4"
			" AND a.pending=1 AND (?5 IS NULL OR a.guid=?5) ORDER BY a.pk LIMIT 1)")))
		return 0;
	pdbBindString(env, st, 1, picture);
	pdbBindString(env, st, 2, preview);
	sqlite3_bind_int64(st, 3, did);
	sqlite3_bind_int64(st, 4, mid);
	pdbBindString(env, st, 5, guid);
	if (pdbStepDone(env, db, st) != 0)
		return 0;
	return sqlite3_changes(db);
}

JNIEXPORT void JNICALL Java_PDB_syncReplacementImage(JNIEnv *env, jobject self, jlong pk,
		jstring picture, jstring preview) {
	sqlite3 *db = pdbDB(env, self);
	sqlite3_stmt *st;
	if (!db || pdbBeginImages(env, db) != 0)
		return;
	if (!(st = pdbPrepare(env, db, "UPDATE attachment SET picture=?, preview=? WHERE pk=?")))
		return;
	pdbBindString(env, st, 1, picture);
	pdbBindString(env, st, 2, preview);
	sqlite3_bind_int64(st, 3, pk);
	pdbStepDone(env, db, st);
}

JNIEXPORT void JNICALL Java_PDB_finishSyncImage(JNIEnv *env, jobject self, jlong did) {
	sqlite3 *db = pdbDB(env, self);
	sqlite3_stmt *st;
	if (!db)
		return;
	if (!(st = pdbPrepare(env, db, "UPDATE attachment SET pending=0 WHERE pending=1"
			" AND mid IN (SELECT mid FROM message WHERE did=?)")))
		return;
	sqlite3_bind_int64(st, 1, did);
	pdbStepDone(env, db, st);
	if (!sqlite3_get_autocommit(db))
		pdbExec(env, db, "COMMIT");
}

/* ------------------------------------------------------------------ address book */

/*
 * SQL function dtm_addr_key(address): what makes two spellings of one address equal: an e-mail
 * in lower case; a phone number as its digits, the last ten of them (so "+1 (555) 010-0001"
 * and "5550100001" meet).
 */
static void pdbAddrKey(sqlite3_context *ctx, int argc, sqlite3_value **argv) {
	const unsigned char *a = sqlite3_value_text(argv[0]);
	size_t i, n, k = 0;
	char *out;
	if (!a) {
		sqlite3_result_null(ctx);
		return;
	}
	n = strlen((const char *)a);
	out = malloc(n + 1);
	if (strchr((const char *)a, '@')) {
		for (i = 0; i < n; i++)
			if (a[i] != ' ')
				out[k++] = (a[i] >= 'A' && a[i] <= 'Z') ? a[i] + 32 : a[i];
	} else {
		for (i = 0; i < n; i++)
			if (a[i] >= '0' && a[i] <= '9')
				out[k++] = a[i];
		if (k == 0)
			for (i = 0; i < n; i++)
				out[k++] = (a[i] >= 'A' && a[i] <= 'Z') ? a[i] + 32 : a[i];
	}
	out[k] = 0;
	sqlite3_result_text(ctx, k > 10 && !strchr((const char *)a, '@') ? out + k - 10 : out, -1, SQLITE_TRANSIENT);
	free(out);
}

/* Collects into temp.dtm_addr the addresses the device's messages (or voicemails) use. */
static int pdbCollectAddresses(JNIEnv *env, sqlite3 *db, jlong did) {
	const char *sources[] = {
		"SELECT name FROM message WHERE did=?1 UNION SELECT chat_sender FROM message WHERE did=?1",
		"SELECT DISTINCT sender FROM voicemail WHERE did=?1",
	};
	sqlite3_stmt *st, *add;
	int i;
	if (pdbExec(env, db, "CREATE TEMP TABLE IF NOT EXISTS dtm_addr(addr TEXT PRIMARY KEY, key TEXT);"
			"DELETE FROM temp.dtm_addr;") != 0)
		return -1;
	if (!(add = pdbPrepare(env, db, "INSERT OR IGNORE INTO temp.dtm_addr VALUES(?1, dtm_addr_key(?1))")))
		return -1;
	for (i = 0; i < 2; i++) {
		/* the app database at hand has one of these tables */
		if (sqlite3_prepare_v2(db, sources[i], -1, &st, NULL) != SQLITE_OK)
			continue;
		sqlite3_bind_int64(st, 1, did);
		while (sqlite3_step(st) == SQLITE_ROW) {
			const char *v = (const char *)sqlite3_column_text(st, 0);
			/* a group's name holds its members' addresses */
			while (v && *v) {
				const char *bar = strchr(v, '|');
				int len = bar ? (int)(bar - v) : (int)strlen(v);
				sqlite3_reset(add);
				sqlite3_bind_text(add, 1, v, len, SQLITE_TRANSIENT);
				sqlite3_step(add);
				v = bar ? bar + 1 : NULL;
			}
		}
		sqlite3_finalize(st);
	}
	sqlite3_finalize(add);
	return 0;
}

JNIEXPORT void JNICALL Java_PDB_syncAB(JNIEnv *env, jobject self, jlong did, jstring jabFile, jstring jabiFile) {
	sqlite3 *db = pdbDB(env, self), *ab = NULL, *abi = NULL;
	sqlite3_stmt *people = NULL, *ins = NULL, *same = NULL, *full = NULL, *thumb = NULL;
	char *path;
	int rc, inTx = 0;
	int64_t imgFor = -1;
	int x = 0, y = 0, w = 0, h = 0;
	const void *img = NULL;
	int imgLen = 0;

	if (!db)
		return;
	if (sqlite3_create_function(db, "dtm_addr_key", 1, SQLITE_UTF8 | SQLITE_DETERMINISTIC, NULL,
			pdbAddrKey, NULL, NULL) != SQLITE_OK || pdbExec(env, db, CONTACT_SCHEMA) != 0)
		goto done;
	path = dbUTF8(env, jabFile);
	rc = sqlite3_open_v2(path ? path : "", &ab, SQLITE_OPEN_READWRITE, NULL);
	free(path);
	if (rc != SQLITE_OK) {
		dbThrow(env, "Cannot open AddressBook.sqlitedb", ab ? sqlite3_errmsg(ab) : NULL);
		goto done;
	}
	/* the images are optional: without them the contacts come without pictures */
	path = dbUTF8(env, jabiFile);
	if (path && sqlite3_open_v2(path, &abi, SQLITE_OPEN_READWRITE, NULL) == SQLITE_OK) {
		sqlite3_prepare_v2(abi, "SELECT crop_x, crop_y, crop_width, crop_height, data FROM ABFullSizeImage"
				" WHERE record_id=?", -1, &full, NULL);
		sqlite3_prepare_v2(abi, "SELECT 0, 0, 0, 0, data FROM ABThumbnailImage WHERE record_id=?"
				" ORDER BY format LIMIT 1", -1, &thumb, NULL);
	}
	free(path);

	if (!(people = pdbPrepare(env, ab, "SELECT p.ROWID, trim(coalesce(p.First, '') || ' ' || coalesce(p.Last, '')),"
			" p.Organization, v.value FROM ABPerson p JOIN ABMultiValue v ON v.record_id = p.ROWID"
			" WHERE v.property IN (3, 4) AND v.value IS NOT NULL ORDER BY p.ROWID, v.UID")))
		goto done;
	if (!(ins = pdbPrepare(env, db, "INSERT OR REPLACE INTO contact(did, number, name, org, x, y, w, h, img)"
			" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)")))
		goto done;
	if (pdbCollectAddresses(env, db, did) != 0)
		goto done;
	if (!(same = pdbPrepare(env, db, "SELECT addr FROM temp.dtm_addr WHERE key = dtm_addr_key(?1) AND addr <> ?1")))
		goto done;
	if (pdbExec(env, db, "BEGIN") != 0)
		goto done;
	inTx = 1;
	while ((rc = sqlite3_step(people)) == SQLITE_ROW) {
		int64_t person = sqlite3_column_int64(people, 0);
		const char *name = (const char *)sqlite3_column_text(people, 1);
		const char *number = (const char *)sqlite3_column_text(people, 3);
		if (person != imgFor) {
			sqlite3_stmt *q;
			int i;
			imgFor = person;
			img = NULL;
			imgLen = x = y = w = h = 0;
			for (i = 0; i < 2 && !img; i++) {
				q = i == 0 ? full : thumb;
				if (!q)
					continue;
				sqlite3_reset(q);
				sqlite3_bind_int64(q, 1, person);
				if (sqlite3_step(q) == SQLITE_ROW && sqlite3_column_bytes(q, 4) > 0) {
					x = sqlite3_column_int(q, 0);
					y = sqlite3_column_int(q, 1);
					w = sqlite3_column_int(q, 2);
					h = sqlite3_column_int(q, 3);
					img = sqlite3_column_blob(q, 4);
					imgLen = sqlite3_column_bytes(q, 4);
				}
			}
		}
		/* one row under the address book's spelling, one under each spelling the messages use */
		sqlite3_reset(same);
		sqlite3_bind_text(same, 1, number, -1, SQLITE_TRANSIENT);
		rc = SQLITE_ROW;
		while (rc == SQLITE_ROW) {
			sqlite3_reset(ins);
			sqlite3_bind_int64(ins, 1, did);
			sqlite3_bind_text(ins, 2, number, -1, SQLITE_TRANSIENT);
			if (name && *name)
				sqlite3_bind_text(ins, 3, name, -1, SQLITE_TRANSIENT);
			else
				sqlite3_bind_value(ins, 3, sqlite3_column_value(people, 2));
			sqlite3_bind_value(ins, 4, sqlite3_column_value(people, 2));
			sqlite3_bind_int(ins, 5, x);
			sqlite3_bind_int(ins, 6, y);
			sqlite3_bind_int(ins, 7, w);
			sqlite3_bind_int(ins, 8, h);
			if (img)
				sqlite3_bind_blob(ins, 9, img, imgLen, SQLITE_TRANSIENT);
			else
				sqlite3_bind_null(ins, 9);
			if (sqlite3_step(ins) != SQLITE_DONE) {
				dbThrow(env, "sqlite", sqlite3_errmsg(db));
				goto done;
			}
			if ((rc = sqlite3_step(same)) == SQLITE_ROW)
				number = (const char *)sqlite3_column_text(same, 0);
		}
	}
	if (rc != SQLITE_DONE) {
		dbThrow(env, "AddressBook.sqlitedb", sqlite3_errmsg(ab));
		goto done;
	}
	if (pdbExec(env, db, "COMMIT") == 0)
		inTx = 0;

done:
	if (inTx)
		sqlite3_exec(db, "ROLLBACK", NULL, NULL, NULL);
	sqlite3_finalize(people);
	sqlite3_finalize(ins);
	sqlite3_finalize(same);
	sqlite3_finalize(full);
	sqlite3_finalize(thumb);
	sqlite3_close(ab);
	sqlite3_close(abi);
}

/* ------------------------------------------------------------------ queries */

JNIEXPORT void JNICALL Java_PDB_devices(JNIEnv *env, jobject self) {
	sqlite3 *db = pdbDB(env, self);
	sqlite3_stmt *st;
	jmethodID dinfo = pdbMethod(env, "dinfo",
			"(JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;JLjava/lang/String;Ljava/lang/String;)V");
	if (!db || !(st = pdbPrepare(env, db, "SELECT did, udid, name, version, datelong, type, number FROM devices ORDER BY did")))
		return;
	while (!(*env)->ExceptionCheck(env) && sqlite3_step(st) == SQLITE_ROW) {
		(*env)->PushLocalFrame(env, 8);
		(*env)->CallVoidMethod(env, self, dinfo, (jlong)sqlite3_column_int64(st, 0), dbColumnString(env, st, 1),
				dbColumnString(env, st, 2), dbColumnString(env, st, 3), (jlong)sqlite3_column_int64(st, 4),
				dbColumnString(env, st, 5), dbColumnString(env, st, 6));
		(*env)->PopLocalFrame(env, NULL);
	}
	sqlite3_finalize(st);
}

JNIEXPORT jint JNICALL Java_PDB_countDevices(JNIEnv *env, jobject self) {
	sqlite3 *db = pdbDB(env, self);
	sqlite3_stmt *st;
	jint n = 0;
	if (!db || !(st = pdbPrepare(env, db, "SELECT COUNT(*) FROM devices")))
		return 0;
	if (sqlite3_step(st) == SQLITE_ROW)
		n = sqlite3_column_int(st, 0);
	sqlite3_finalize(st);
	return n;
}

JNIEXPORT void JNICALL Java_PDB_phonebook(JNIEnv *env, jobject self) {
	sqlite3 *db = pdbDB(env, self);
	sqlite3_stmt *st;
	jmethodID abinfo = pdbMethod(env, "abinfo",
			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IIII[BI)V");
	if (!db)
		return;
	/* no address book was imported into this database yet: an empty phone book */
	if (sqlite3_prepare_v2(db, "SELECT number, name, org, x, y, w, h, img, did FROM contact ORDER BY did, number",
			-1, &st, NULL) != SQLITE_OK)
		return;
	while (!(*env)->ExceptionCheck(env) && sqlite3_step(st) == SQLITE_ROW) {
		jbyteArray img = NULL;
		(*env)->PushLocalFrame(env, 8);
		if (sqlite3_column_type(st, 7) == SQLITE_BLOB) {
			int n = sqlite3_column_bytes(st, 7);
			img = (*env)->NewByteArray(env, n);
			(*env)->SetByteArrayRegion(env, img, 0, n, (const jbyte *)sqlite3_column_blob(st, 7));
		}
		(*env)->CallVoidMethod(env, self, abinfo, dbColumnString(env, st, 0), dbColumnString(env, st, 1),
				dbColumnString(env, st, 2), sqlite3_column_int(st, 3), sqlite3_column_int(st, 4),
				sqlite3_column_int(st, 5), sqlite3_column_int(st, 6), img, sqlite3_column_int(st, 8));
		(*env)->PopLocalFrame(env, NULL);
	}
	sqlite3_finalize(st);
}

/* Messages (all, or one conversation of one device) through process(..), one call per attachment. */
JNIEXPORT void JNICALL Java_PDB__1query(JNIEnv *env, jobject self, jstring jname, jstring jdid, jboolean dateDesc) {
	sqlite3 *db = pdbDB(env, self);
	sqlite3_stmt *st;
	int rc;
	jmethodID process = pdbMethod(env, "process",
			"(JJLjava/lang/String;ZJLjava/lang/String;Ljava/lang/String;Ljava/lang/String;JLjava/lang/String;)V");
	if (!db)
		return;
	if (!(st = pdbPrepare(env, db, dateDesc
			? "SELECT m.mid, m.did, m.name, m.incoming, m.date, m.text, a.preview, a.picture, m.orig_mid, m.chat_sender"
			  " FROM message m LEFT JOIN attachment a ON a.mid = m.mid WHERE m.deleted = 0"
			  " AND (?1 IS NULL OR m.name = ?1) AND (?2 IS NULL OR m.did = ?2) ORDER BY m.date DESC, m.mid DESC, a.pk"
			: "SELECT m.mid, m.did, m.name, m.incoming, m.date, m.text, a.preview, a.picture, m.orig_mid, m.chat_sender"
			  " FROM message m LEFT JOIN attachment a ON a.mid = m.mid WHERE m.deleted = 0"
			  " AND (?1 IS NULL OR m.name = ?1) AND (?2 IS NULL OR m.did = ?2) ORDER BY m.date, m.mid, a.pk")))
		return;
	pdbBindString(env, st, 1, jname);
	pdbBindString(env, st, 2, jdid);
	while (!(*env)->ExceptionCheck(env) && (rc = sqlite3_step(st)) == SQLITE_ROW) {
		(*env)->PushLocalFrame(env, 8);
		(*env)->CallVoidMethod(env, self, process, (jlong)sqlite3_column_int64(st, 0),
				(jlong)sqlite3_column_int64(st, 1), dbColumnString(env, st, 2),
				(jboolean)(sqlite3_column_int(st, 3) != 0), (jlong)sqlite3_column_int64(st, 4),
				dbColumnString(env, st, 5), dbColumnString(env, st, 6), dbColumnString(env, st, 7),
				(jlong)sqlite3_column_int64(st, 8), dbColumnString(env, st, 9));
		(*env)->PopLocalFrame(env, NULL);
	}
	if (!(*env)->ExceptionCheck(env) && rc != SQLITE_DONE)
		dbThrow(env, "sms.sqlite", sqlite3_errmsg(db));
	sqlite3_finalize(st);
}

JNIEXPORT void JNICALL Java_PDB_deleteThread(JNIEnv *env, jobject self, jlong did, jstring name) {
	sqlite3 *db = pdbDB(env, self);
	sqlite3_stmt *st;
	if (!db || !(st = pdbPrepare(env, db, "UPDATE message SET deleted=1 WHERE did=? AND name=?")))
		return;
	sqlite3_bind_int64(st, 1, did);
	pdbBindString(env, st, 2, name);
	pdbStepDone(env, db, st);
}

JNIEXPORT void JNICALL Java_PDB_undeleteDeleted(JNIEnv *env, jobject self) {
	sqlite3 *db = pdbDB(env, self);
	if (db)
		pdbExec(env, db, "UPDATE message SET deleted=0 WHERE deleted<>0");
}

JNIEXPORT void JNICALL Java_PDB_cleanup(JNIEnv *env, jobject self) {
	sqlite3 *db = pdbDB(env, self);
	if (db)
		pdbExec(env, db, "DELETE FROM attachment WHERE mid NOT IN (SELECT mid FROM message); VACUUM;");
}

/* A recovered message written back; dateString is Apple-epoch seconds. Kept once. */
JNIEXPORT void JNICALL Java_PDB_insertMessage(JNIEnv *env, jobject self, jstring device, jstring name,
		jstring message, jstring dateString, jint incoming) {
	sqlite3 *db = pdbDB(env, self);
	sqlite3_stmt *st;
	char *did, *date;
	if (!db || !(st = pdbPrepare(env, db, "INSERT INTO message(did, orig_mid, name, incoming, date, text)"
			" SELECT ?1, -1, ?2, ?3, ?4, ?5 WHERE NOT EXISTS (SELECT 1 FROM message"
			" WHERE did=?1 AND name=?2 AND incoming=?3 AND date=?4 AND text=?5)")))
		return;
	did = dbUTF8(env, device);
	date = dbUTF8(env, dateString);
	sqlite3_bind_int64(st, 1, did ? strtoll(did, NULL, 10) : 0);
	pdbBindString(env, st, 2, name);
	sqlite3_bind_int(st, 3, incoming != 0);
	sqlite3_bind_int64(st, 4, date ? strtoll(date, NULL, 10) : 0);
	pdbBindString(env, st, 5, message);
	free(did);
	free(date);
	pdbStepDone(env, db, st);
}

/*
 * How many messages of the device have this text, date (Apple-epoch seconds) and direction
 * (incoming < 0: either). The name is not compared: a recovered row is named from another
 * source (its handle, or Mail Recents) than the conversation the import filed it under.
 */
JNIEXPORT jint JNICALL Java_PDB_count(JNIEnv *env, jobject self, jstring jdid, jstring name,
		jstring message, jlong date, jint incoming) {
	sqlite3 *db = pdbDB(env, self);
	sqlite3_stmt *st;
	char *did;
	jint n = 0;
	if (!db || !(st = pdbPrepare(env, db, "SELECT COUNT(*) FROM message WHERE did=?1 AND text=?2 AND date=?3"
			" AND (?4 < 0 OR incoming=?4)")))
		return 0;
	did = dbUTF8(env, jdid);
	sqlite3_bind_int64(st, 1, did ? strtoll(did, NULL, 10) : 0);
	free(did);
	pdbBindString(env, st, 2, message);
	sqlite3_bind_int64(st, 3, date);
	sqlite3_bind_int(st, 4, incoming < 0 ? -1 : incoming != 0);
	if (sqlite3_step(st) == SQLITE_ROW)
		n = sqlite3_column_int(st, 0);
	else
		dbThrow(env, "sms.sqlite", sqlite3_errmsg(db));
	sqlite3_finalize(st);
	return n;
}

/* ------------------------------------------------------------------ deleted-message recovery */

static sqlite3 *pdbRecoverDB(JNIEnv *env, jobject self) {
	return dbOpened(env, self, "recoverDBTemp", "No sms.db copy open for recovery");
}

JNIEXPORT void JNICALL Java_PDB_recoverOpen(JNIEnv *env, jobject self, jstring jpath) {
	sqlite3 *db = NULL;
	char *path = dbUTF8(env, jpath);
	int rc = sqlite3_open_v2(path ? path : "", &db, SQLITE_OPEN_READWRITE, NULL);
	free(path);
	if (rc != SQLITE_OK) {
		dbThrow(env, "Cannot open sms.db copy", db ? sqlite3_errmsg(db) : NULL);
		sqlite3_close(db);
		return;
	}
	dbSetHandle(env, self, "recoverDBTemp", db);
}

JNIEXPORT void JNICALL Java_PDB_recoverClose(JNIEnv *env, jobject self) {
	dbClose(env, self, "recoverDBTemp");
}

JNIEXPORT jstring JNICALL Java_PDB_lookupHandle(JNIEnv *env, jobject self, jlong handle) {
	sqlite3 *db = pdbRecoverDB(env, self);
	sqlite3_stmt *st;
	jstring s = NULL;
	if (!db || !(st = pdbPrepare(env, db, "SELECT id FROM handle WHERE ROWID=?")))
		return NULL;
	sqlite3_bind_int64(st, 1, handle);
	if (sqlite3_step(st) == SQLITE_ROW)
		s = dbColumnString(env, st, 0);
	sqlite3_finalize(st);
	return s;
}

JNIEXPORT jlong JNICALL Java_PDB_lookupMaxHandle(JNIEnv *env, jobject self) {
	sqlite3 *db = dbHandle(env, self, "recoverDBTemp");
	sqlite3_stmt *st;
	jlong n = -1;
	if (!db || sqlite3_prepare_v2(db, "SELECT coalesce(MAX(ROWID), 0) FROM handle", -1, &st, NULL) != SQLITE_OK)
		return -1;
	if (sqlite3_step(st) == SQLITE_ROW)
		n = sqlite3_column_int64(st, 0);
	sqlite3_finalize(st);
	return n;
}

/* Where the message table keeps what a recovered message needs (record column numbers). */
typedef struct {
	int ncols, first, guid, text, handle, date, fromMe;
} pdbLayout;

static int pdbMessageLayout(sqlite3 *db, pdbLayout *l) {
	sqlite3_stmt *st;
	memset(l, 0, sizeof *l);
	l->guid = l->text = l->handle = l->date = l->fromMe = -1;
	if (sqlite3_prepare_v2(db, "PRAGMA table_info(message)", -1, &st, NULL) != SQLITE_OK)
		return -1;
	while (sqlite3_step(st) == SQLITE_ROW) {
		const char *name = (const char *)sqlite3_column_text(st, 1);
		const char *type = (const char *)sqlite3_column_text(st, 2);
		int i = l->ncols++;
		/* an INTEGER PRIMARY KEY (ROWID) is kept in the record as NULL: one header byte */
		if (i == 0 && sqlite3_column_int(st, 5) == 1 && type && !strcasecmp(type, "INTEGER"))
			l->first = 1;
		if (!name)
			continue;
		if (!strcasecmp(name, "guid")) l->guid = i;
		else if (!strcasecmp(name, "text")) l->text = i;
		else if (!strcasecmp(name, "handle_id")) l->handle = i;
		else if (!strcasecmp(name, "date")) l->date = i;
		else if (!strcasecmp(name, "is_from_me")) l->fromMe = i;
	}
	sqlite3_finalize(st);
	return (l->text < 0 || l->date < 0 || l->fromMe < 0) ? -1 : 0;
}

static int pdbVarint(const unsigned char *p, const unsigned char *end, uint64_t *v) {
	int i;
	*v = 0;
	for (i = 0; i < 9 && p + i < end; i++) {
		if (i == 8) {
			*v = (*v << 8) | p[i];
			return 9;
		}
		*v = (*v << 7) | (p[i] & 0x7f);
		if (!(p[i] & 0x80))
			return i + 1;
	}
	return 0;
}

static int64_t pdbSerialSize(uint64_t t) {
	static const int sizes[] = {0, 1, 2, 3, 4, 6, 8, 8, 0, 0, -1, -1};
	if (t < 12)
		return sizes[t];
	return (int64_t)(t - 12 - (t & 1)) / 2;
}

static int64_t pdbSerialInt(uint64_t t, const unsigned char *p) {
	int64_t v;
	int i, n;
	if (t == 8 || t == 0)
		return 0;
	if (t == 9)
		return 1;
	if (t == 7) {
		double d;
		uint64_t u = 0;
		for (i = 0; i < 8; i++)
			u = (u << 8) | p[i];
		memcpy(&d, &u, 8);
		return (int64_t)d;
	}
	n = (int)pdbSerialSize(t);
	v = (p[0] & 0x80) ? -1 : 0;
	for (i = 0; i < n; i++)
		v = (v << 8) | p[i];
	return v;
}

static int pdbIsIntType(uint64_t t) {
	return t <= 9 && t != 7;
}

/*
 * A deleted message record whose serial types (from column `first` on) start at p, with nothing
 * past end. Freeing a cell overwrites its first four bytes (length, rowid, header size, ...),
 * so the header's start is not read; the GUID, a short printable text, tells a true record
 * from chance bytes. Returns the record's end, or NULL.
 */
static const unsigned char *pdbCarve(const pdbLayout *l, const unsigned char *p, const unsigned char *end,
		int64_t *handle, const unsigned char **text, int64_t *textLen, int64_t *date, int *incoming) {
	uint64_t types[256];
	int64_t offs[256], hdrLen[256], size;
	const unsigned char *h = p, *body;
	int i, n, k, maxk = 0, cols = l->ncols - l->first;
	if (cols <= 0 || cols > 256)
		return NULL;
	for (i = 0; i < cols; i++) {
		n = pdbVarint(h, end, &types[i]);
		if (n == 0 || types[i] == 10 || types[i] == 11 || types[i] > 2000000)
			break;
		h += n;
		hdrLen[i] = h - p;
		maxk = i + 1;
	}
#define COL(c) ((c) - l->first)
	/* older rows may have fewer columns (added later by ALTER TABLE): try the longest first */
	for (k = maxk; k > 0; k--) {
		int bad = 0;
		if (COL(l->text) >= k || COL(l->date) >= k || COL(l->fromMe) >= k)
			break;
		body = p + hdrLen[k - 1];
		size = 0;
		for (i = 0; i < k; i++) {
			offs[i] = size;
			size += pdbSerialSize(types[i]);
		}
		if (body + size > end)
			continue;
		if (!(types[COL(l->text)] == 0 || (types[COL(l->text)] >= 13 && (types[COL(l->text)] & 1))))
			bad = 1;
		if (!(pdbIsIntType(types[COL(l->date)]) || types[COL(l->date)] == 7) || !pdbIsIntType(types[COL(l->fromMe)]))
			bad = 1;
		if (l->handle >= 0 && COL(l->handle) < k && !pdbIsIntType(types[COL(l->handle)]))
			bad = 1;
		if (!bad && l->guid >= 0 && COL(l->guid) < k) {
			uint64_t t = types[COL(l->guid)];
			int64_t len = pdbSerialSize(t);
			if (t < 13 || !(t & 1) || len < 8 || len > 100)
				bad = 1;
			for (i = 0; !bad && i < len; i++)
				if (body[offs[COL(l->guid)] + i] < 0x20 || body[offs[COL(l->guid)] + i] > 0x7e)
					bad = 1;
		}
		if (bad)
			continue;
		*text = body + offs[COL(l->text)];
		*textLen = pdbSerialSize(types[COL(l->text)]);
		*date = pdbSecondsFromAppleDate(pdbSerialInt(types[COL(l->date)], body + offs[COL(l->date)]));
		*incoming = pdbSerialInt(types[COL(l->fromMe)], body + offs[COL(l->fromMe)]) == 0;
		*handle = (l->handle >= 0 && COL(l->handle) < k)
				? pdbSerialInt(types[COL(l->handle)], body + offs[COL(l->handle)]) : 0;
		if (*handle <= 0)
			*handle = -1;
		return body + size;
	}
#undef COL
	return NULL;
}

/* Length of well-formed UTF-8 text (no control characters) at p, at most up to end. */
static int pdbTextRun(const unsigned char *p, const unsigned char *end, int *spaces) {
	const unsigned char *q = p;
	*spaces = 0;
	while (q < end) {
		int n = *q < 0x80 ? 1 : (*q & 0xe0) == 0xc0 ? 2 : (*q & 0xf0) == 0xe0 ? 3 : (*q & 0xf8) == 0xf0 ? 4 : 0;
		int i;
		if (n == 0 || q + n > end || (n == 1 && (*q < 0x20 || *q == 0x7f)))
			break;
		for (i = 1; i < n; i++)
			if ((q[i] & 0xc0) != 0x80)
				break;
		if (i < n)
			break;
		*spaces += *q == ' ';
		q += n;
	}
	return (int)(q - p);
}

static int pdbReport(JNIEnv *env, jobject self, jmethodID cb, int64_t handle, const unsigned char *text,
		int64_t len, int64_t date, int incoming) {
	jbyteArray bytes = (*env)->NewByteArray(env, (jsize)len);
	(*env)->SetByteArrayRegion(env, bytes, 0, (jsize)len, (const jbyte *)text);
	(*env)->CallVoidMethod(env, self, cb, (jlong)handle, bytes, (jlong)date, (jint)incoming);
	(*env)->DeleteLocalRef(env, bytes);
	return (*env)->ExceptionCheck(env) ? -1 : 0;
}

/* Carves the messages (and, deep, the text fragments) out of one unused area [p, end). */
static int pdbScanArea(JNIEnv *env, jobject self, jmethodID cb, const pdbLayout *l,
		const unsigned char *p, const unsigned char *end, jboolean deep) {
	const unsigned char *loose = p;
	while (p < end) {
		const unsigned char *text, *next;
		int64_t handle, len, date;
		int incoming;
		next = pdbCarve(l, p, end, &handle, &text, &len, &date, &incoming);
		if (!next) {
			p++;
			continue;
		}
		if (len > 0 && pdbReport(env, self, cb, handle, text, len, date, incoming) != 0)
			return -1;
		/* what lies before the record is loose text, if any */
		while (deep && loose < p) {
			int spaces, n = pdbTextRun(loose, p, &spaces);
			if (n >= 6 && spaces > 0 && pdbReport(env, self, cb, -1, loose, n, 0, -1) != 0)
				return -1;
			loose += n > 0 ? n : 1;
		}
		p = loose = next;
	}
	while (deep && loose < end) {
		int spaces, n = pdbTextRun(loose, end, &spaces);
		if (n >= 6 && spaces > 0 && pdbReport(env, self, cb, -1, loose, n, 0, -1) != 0)
			return -1;
		loose += n > 0 ? n : 1;
	}
	return 0;
}

static uint32_t pdbU32(const unsigned char *p) {
	return ((uint32_t)p[0] << 24) | ((uint32_t)p[1] << 16) | ((uint32_t)p[2] << 8) | p[3];
}

/*
 * Scans an archived sms.db for deleted messages: the free space inside table pages (freeblocks
 * and the gap before the cell area) and the freelist pages. Each message goes to
 * lostMessageCB(long, byte[], long, int); with deepScan, text found there outside any message
 * record goes too, as a fragment (handle -1, direction unknown). The copy opened by recoverOpen
 * gives the message table's layout.
 */
JNIEXPORT void JNICALL Java_PDB_recoverFromFile(JNIEnv *env, jobject self, jstring jpath, jlong maxHandle,
		jboolean deepScan) {
	sqlite3 *copy = pdbRecoverDB(env, self);
	jmethodID cb = pdbMethod(env, "lostMessageCB", "(J[BJI)V");
	pdbLayout layout;
	unsigned char *file = NULL, *kind = NULL;
	long size;
	uint32_t pageSize, usable, pages, trunk, guard;
	char *path;
	FILE *f;

	if (!copy)
		return;
	if (pdbMessageLayout(copy, &layout) != 0) {
		dbThrow(env, "No message table in", "sms.db copy");
		return;
	}
	path = dbUTF8(env, jpath);
	f = path ? fopen(path, "rb") : NULL;
	free(path);
	if (!f) {
		dbThrow(env, "Cannot read archived sms.db", NULL);
		return;
	}
	fseek(f, 0, SEEK_END);
	size = ftell(f);
	fseek(f, 0, SEEK_SET);
	file = size > 100 ? malloc(size) : NULL;
	if (!file || fread(file, 1, size, f) != (size_t)size || memcmp(file, "SQLite format 3", 16) != 0) {
		fclose(f);
		free(file);
		dbThrow(env, "Not an SQLite database", NULL);
		return;
	}
	fclose(f);
	pageSize = (file[16] << 8) | file[17];
	if (pageSize == 1)
		pageSize = 65536;
	usable = pageSize - file[20];
	pages = (uint32_t)(size / pageSize);
	kind = calloc(pages + 1, 1);

	/* the freelist: trunk pages (kind 2) list leaf pages (kind 1) */
	for (trunk = pdbU32(file + 32), guard = 0; trunk >= 1 && trunk <= pages && guard < pages; guard++) {
		const unsigned char *t = file + (size_t)(trunk - 1) * pageSize;
		uint32_t i, leaves = pdbU32(t + 4);
		kind[trunk] = 2;
		for (i = 0; i < leaves && 8 + 4 * i + 4 <= usable; i++) {
			uint32_t leaf = pdbU32(t + 8 + 4 * i);
			if (leaf >= 1 && leaf <= pages)
				kind[leaf] = 1;
		}
		trunk = pdbU32(t);
	}
	for (uint32_t pg = 1; pg <= pages; pg++) {
		const unsigned char *page = file + (size_t)(pg - 1) * pageSize;
		const unsigned char *hdr = page + (pg == 1 ? 100 : 0);
		if (kind[pg] == 1) {
			if (pdbScanArea(env, self, cb, &layout, page, page + usable, deepScan) != 0)
				break;
		} else if (kind[pg] == 2) {
			uint32_t used = 8 + 4 * pdbU32(page + 4);
			if (used < usable && pdbScanArea(env, self, cb, &layout, page + used, page + usable, deepScan) != 0)
				break;
		} else if (hdr[0] == 0x0d) {
			/* a table leaf: the gap after the cell pointers, then each freeblock */
			uint32_t cells = (hdr[3] << 8) | hdr[4], content = (hdr[5] << 8) | hdr[6];
			uint32_t gap = (uint32_t)(hdr - page) + 8 + 2 * cells, fb = (hdr[1] << 8) | hdr[2];
			if (content == 0)
				content = 65536;
			if (content > usable)
				content = usable;
			if (gap < content && pdbScanArea(env, self, cb, &layout, page + gap, page + content, deepScan) != 0)
				break;
			for (guard = 0; fb >= 4 && fb + 4 <= usable && guard < pageSize / 4; guard++) {
				uint32_t len = (page[fb + 2] << 8) | page[fb + 3];
				if (len < 4 || fb + len > usable)
					break;
				if (pdbScanArea(env, self, cb, &layout, page + fb + 4, page + fb + len, deepScan) != 0)
					goto out;
				fb = (page[fb] << 8) | page[fb + 1];
			}
		}
	}
out:
	free(kind);
	free(file);
}

/* ------------------------------------------------------------------ files */

JNIEXPORT jboolean JNICALL Java_PDB_hardLinkFileC(JNIEnv *env, jclass cls, jstring jfrom, jstring jto) {
	char *from = dbUTF8(env, jfrom), *to = dbUTF8(env, jto);
	jboolean ok = from && to && link(from, to) == 0;
	free(from);
	free(to);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_PDB_verifyReadEntireFile(JNIEnv *env, jclass cls, jstring jpath) {
	char *path = dbUTF8(env, jpath), buf[65536];
	FILE *f = path ? fopen(path, "rb") : NULL;
	jboolean ok;
	free(path);
	if (!f)
		return JNI_FALSE;
	while (fread(buf, 1, sizeof buf, f) == sizeof buf)
		;
	ok = !ferror(f);
	fclose(f);
	return ok;
}
