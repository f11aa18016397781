/*
 * Stand-in for the game engine's native library (libsylarix.so). It logs each call it
 * receives through android.util.Log.d under the tag "SylarixEngine" (the Java method name,
 * then its arguments separated by single spaces), keeps a small achievement table, builds
 * the save object for the Parse wrapper and fills in the wrapper fields the engine owns.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define TAG "SylarixEngine"
#define TEXT 512

static int clear(JNIEnv *env)
{
	if (!(*env)->ExceptionCheck(env))
		return 0;
	(*env)->ExceptionClear(env);
	return 1;
}

static void logf_(JNIEnv *env, const char *fmt, ...)
{
	char buf[2048];
	va_list ap;
	jclass log;
	jmethodID d;
	jstring tag, msg;

	va_start(ap, fmt);
	vsnprintf(buf, sizeof buf, fmt, ap);
	va_end(ap);
	clear(env);
	log = (*env)->FindClass(env, "android/util/Log");
	d = log ? (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I") : NULL;
	if (d) {
		tag = (*env)->NewStringUTF(env, TAG);
		msg = (*env)->NewStringUTF(env, buf);
		if (tag && msg)
			(*env)->CallStaticIntMethod(env, log, d, tag, msg);
	}
	clear(env);
}

/* Copies a Java string into out ("null" for null), cut at a whole character if too long. */
static const char *str(JNIEnv *env, jstring s, char *out, size_t n)
{
	const char *c;
	size_t len;

	snprintf(out, n, "null");
	if (s && (c = (*env)->GetStringUTFChars(env, s, NULL)) != NULL) {
		snprintf(out, n, "%s", c);
		(*env)->ReleaseStringUTFChars(env, s, c);
		if ((len = strlen(out)) == n - 1 && (out[len - 1] & 0x80)) {
			while (len > 0 && (out[len - 1] & 0xC0) == 0x80)
				len--;
			out[len > 0 ? len - 1 : 0] = 0;
		}
	}
	clear(env);
	return out;
}

/* Result of a no-argument String method of o; NULL when o is null or the call fails. */
static jobject call_str(JNIEnv *env, jobject o, const char *name)
{
	jmethodID m;
	jobject r;

	if (!o)
		return NULL;
	m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, "()Ljava/lang/String;");
	r = m ? (*env)->CallObjectMethod(env, o, m) : NULL;
	return clear(env) ? NULL : r;
}

/* Value of a String field of o; NULL when o is null or has no such field. */
static jobject field(JNIEnv *env, jobject o, const char *name)
{
	jfieldID f;
	jobject v;

	if (!o)
		return NULL;
	f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "Ljava/lang/String;");
	v = f ? (*env)->GetObjectField(env, o, f) : NULL;
	return clear(env) ? NULL : v;
}

/* Descriptions of the object arguments. */
static const char *by_name(JNIEnv *env, jobject o, char *out, size_t n)
{
	return str(env, field(env, o, "name"), out, n);
}

static const char *by_count(JNIEnv *env, jobject o, char *out, size_t n)
{
	jmethodID m;
	jint c = 0;

	if (!o)
		return str(env, NULL, out, n);
	m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), "getCount", "()I");
	if (m)
		c = (*env)->CallIntMethod(env, o, m);
	clear(env);
	snprintf(out, n, "%d", (int)c);
	return out;
}

static const char *by_length(JNIEnv *env, jobjectArray a, char *out, size_t n)
{
	if (!a)
		return str(env, NULL, out, n);
	snprintf(out, n, "%d", (int)(*env)->GetArrayLength(env, a));
	return out;
}

/* Sets a private object field of the Parse wrapper. */
static void set_wrapper(JNIEnv *env, jobject wrapper, const char *field, const char *sig, jobject value)
{
	jfieldID f;

	if (!wrapper)
		return;
	f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, wrapper), field, sig);
	if (f)
		(*env)->SetObjectField(env, wrapper, f, value);
	clear(env);
}

static jobject parse_wrapper(JNIEnv *env)
{
	jclass c = (*env)->FindClass(env, "com/sylarix/lib/SylarixParseWrapper");
	jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "getInstance", "()Lcom/sylarix/lib/SylarixParseWrapper;") : NULL;
	jobject w = m ? (*env)->CallStaticObjectMethod(env, c, m) : NULL;

	return clear(env) ? NULL : w;
}

#define J(name) JNIEXPORT void JNICALL Java_com_sylarix_##name
#define NOARGS(sym, name) J(sym)(JNIEnv *env, jobject self) { logf_(env, "%s", name); }
#define ONEARG(sym, name, describe) J(sym)(JNIEnv *env, jobject self, jobject o) \
	{ char a[TEXT]; logf_(env, "%s %s", name, describe(env, o, a, TEXT)); }

/* com.sylarix.lib.Sylarix */
J(lib_Sylarix_nativeInit)(JNIEnv *env, jclass c, jstring data, jstring ext, jstring apk)
{
	char a[TEXT], b[TEXT], s[TEXT];
	logf_(env, "nativeInit %s %s %s", str(env, data, a, TEXT), str(env, ext, b, TEXT), str(env, apk, s, TEXT));
}
NOARGS(lib_Sylarix_nativeOnSurfaceCreated, "nativeOnSurfaceCreated")
NOARGS(lib_Sylarix_nativePause, "nativePause")
NOARGS(lib_Sylarix_nativeResume, "nativeResume")
NOARGS(lib_Sylarix_nativeRender, "nativeRender")
NOARGS(lib_Sylarix_nativeDestroy, "nativeDestroy")
NOARGS(lib_Sylarix_nativeMakeNotifications, "nativeMakeNotifications")
J(lib_Sylarix_nativeResize)(JNIEnv *env, jclass c, jint w, jint h) { logf_(env, "nativeResize %d %d", (int)w, (int)h); }
J(lib_Sylarix_nativeKeyDown)(JNIEnv *env, jclass c, jint key) { logf_(env, "nativeKeyDown %d", (int)key); }
J(lib_Sylarix_nativeTouch)(JNIEnv *env, jclass c, jint id, jint action, jint x, jint y)
{
	logf_(env, "nativeTouch %d %d %d %d", (int)id, (int)action, (int)x, (int)y);
}

/* com.sylarix.lib.SylarixMarketing */
NOARGS(lib_SylarixMarketing_nativeOnPurchaseStarted, "nativeOnPurchaseStarted")
NOARGS(lib_SylarixMarketing_nativeRatingAlertYes, "nativeRatingAlertYes")
NOARGS(lib_SylarixMarketing_nativeRatingAlertNo, "nativeRatingAlertNo")
NOARGS(lib_SylarixMarketing_nativeRatingAlertLater, "nativeRatingAlertLater")
J(lib_SylarixMarketing_nativeOnPurchaseFinished)(JNIEnv *env, jclass c, jboolean ok, jstring id, jstring order, jlong time)
{
	char a[TEXT], b[TEXT];
	logf_(env, "nativeOnPurchaseFinished %s %s %s %lld", ok ? "true" : "false",
	      str(env, id, a, TEXT), str(env, order, b, TEXT), (long long)time);
}
ONEARG(lib_SylarixMarketing_nativeOnMarketingXMLDownloadComplete, "nativeOnMarketingXMLDownloadComplete", str)

/* com.sylarix.lib.SylarixFaceBookClient */
NOARGS(lib_SylarixFaceBookClient__1_1OnLogin, "__OnLogin")
NOARGS(lib_SylarixFaceBookClient__1_1ReturnFBBonus, "__ReturnFBBonus")
NOARGS(lib_SylarixFaceBookClient__1_1OnLogout, "__OnLogout")
NOARGS(lib_SylarixFaceBookClient__1_1OnCancelLogin, "__OnCancelLogin")
NOARGS(lib_SylarixFaceBookClient__1_1OnFBFriendsInfoFail, "__OnFBFriendsInfoFail")
NOARGS(lib_SylarixFaceBookClient__1_1OnFBUserInfoFail, "__OnFBUserInfoFail")
J(lib_SylarixFaceBookClient__1_1OnFBUserInfo)(JNIEnv *env, jobject self, jobject user)
{
	char a[TEXT];
	jobject w;

	logf_(env, "__OnFBUserInfo %s", str(env, call_str(env, user, "getId"), a, TEXT));
	if (user && (w = parse_wrapper(env)) != NULL) {
		set_wrapper(env, w, "__m_facebookId", "Ljava/lang/String;", call_str(env, user, "getId"));
		set_wrapper(env, w, "__m_facebookName", "Ljava/lang/String;", call_str(env, user, "getName"));
	}
}
ONEARG(lib_SylarixFaceBookClient__1_1OnFBFriendsInfo, "__OnFBFriendsInfo", by_length)

/* com.sylarix.gplayservices.GPlusClient */
NOARGS(gplayservices_GPlusClient__1_1OnGPFriendsInfoFail, "__OnGPFriendsInfoFail")
NOARGS(gplayservices_GPlusClient__1_1OnGPUserInfoFail, "__OnGPUserInfoFail")
NOARGS(gplayservices_GPlusClient__1_1OnLoginCancelled, "__OnLoginCancelled")
NOARGS(gplayservices_GPlusClient__1_1OnLogin, "__OnLogin")
NOARGS(gplayservices_GPlusClient__1_1OnLogout, "__OnLogout")
ONEARG(gplayservices_GPlusClient__1_1OnGPFriendsInfo, "__OnGPFriendsInfo", by_count)
J(gplayservices_GPlusClient__1_1OnGPUserInfo)(JNIEnv *env, jobject self, jobject person)
{
	char a[TEXT];
	jobject w;

	logf_(env, "__OnGPUserInfo %s", str(env, call_str(env, person, "getId"), a, TEXT));
	if (person && (w = parse_wrapper(env)) != NULL) {
		set_wrapper(env, w, "__m_googleplayId", "Ljava/lang/String;", call_str(env, person, "getId"));
		set_wrapper(env, w, "__m_googleplayName", "Ljava/lang/String;", call_str(env, person, "getDisplayName"));
	}
}

/* com.sylarix.lib.SylarixParseWrapper */
NOARGS(lib_SylarixParseWrapper__1_1SaveToServerImplSavelater, "__SaveToServerImplSavelater")
NOARGS(lib_SylarixParseWrapper__1_1OnRandomPlayerLoadFail, "__OnRandomPlayerLoadFail")
NOARGS(lib_SylarixParseWrapper__1_1OnFriendsLoaded, "__OnFriendsLoaded")
NOARGS(lib_SylarixParseWrapper__1_1OnGetCurrentPlayerInfoFail, "__OnGetCurrentPlayerInfoFail")
J(lib_SylarixParseWrapper__1_1OnCheckAndSave)(JNIEnv *env, jobject self, jobject player, jobject obj)
{
	char a[TEXT], b[TEXT];
	logf_(env, "__OnCheckAndSave %s %s", by_name(env, player, a, TEXT), str(env, call_str(env, obj, "getObjectId"), b, TEXT));
	set_wrapper(env, self, "__m_conflict_data", "Lcom/parse/ParseObject;", obj);
}
J(lib_SylarixParseWrapper__1_1ResolveConflict)(JNIEnv *env, jobject self, jboolean theirs)
{
	logf_(env, "__ResolveConflict %s", theirs ? "true" : "false");
}
ONEARG(lib_SylarixParseWrapper__1_1OnRandomPlayerLoaded, "__OnRandomPlayerLoaded", by_name)
ONEARG(lib_SylarixParseWrapper__1_1OnGetCurrentPlayerInfo, "__OnGetCurrentPlayerInfo", by_name)
ONEARG(lib_SylarixParseWrapper__1_1OnGetGiftsAsync, "__OnGetGiftsAsync", by_length)
J(lib_SylarixParseWrapper__1_1OnRemoveGiftAsync)(JNIEnv *env, jobject self, jstring id, jboolean ok)
{
	char a[TEXT];
	logf_(env, "__OnRemoveGiftAsync %s %s", str(env, id, a, TEXT), ok ? "true" : "false");
}

/* obj.put(key, value) on the save object; a value that could not be built is left out. */
static void put(JNIEnv *env, jobject obj, jmethodID m, const char *key, jobject value)
{
	jstring k = (*env)->NewStringUTF(env, key);

	if (k && value)
		(*env)->CallVoidMethod(env, obj, m, k, value);
	clear(env);
}

static jobject json(JNIEnv *env, const char *cls, const char *text)
{
	jclass c = (*env)->FindClass(env, cls);
	jmethodID init = c ? (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;)V") : NULL;
	jstring s = init ? (*env)->NewStringUTF(env, text) : NULL;
	jobject r = s ? (*env)->NewObject(env, c, init, s) : NULL;

	return clear(env) ? NULL : r;
}

static jobject boxed(JNIEnv *env, int v)
{
	jclass c = (*env)->FindClass(env, "java/lang/Integer");
	jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "valueOf", "(I)Ljava/lang/Integer;") : NULL;
	jobject r = m ? (*env)->CallStaticObjectMethod(env, c, m, (jint)v) : NULL;

	return clear(env) ? NULL : r;
}

/* Wrapper string field, "" when null. */
static jobject wrapper_str(JNIEnv *env, jobject self, const char *name)
{
	jobject v = field(env, self, name);

	return v ? v : (*env)->NewStringUTF(env, "");
}

JNIEXPORT jobject JNICALL Java_com_sylarix_lib_SylarixParseWrapper__1_1SaveToServerImplSerializePLayerInfo(JNIEnv *env, jobject self)
{
	jclass c;
	jmethodID create, m;
	jobject obj;

	logf_(env, "__SaveToServerImplSerializePLayerInfo");
	(*env)->EnsureLocalCapacity(env, 64);
	c = (*env)->FindClass(env, "com/parse/ParseObject");
	create = c ? (*env)->GetStaticMethodID(env, c, "create", "(Ljava/lang/String;)Lcom/parse/ParseObject;") : NULL;
	m = c ? (*env)->GetMethodID(env, c, "put", "(Ljava/lang/String;Ljava/lang/Object;)V") : NULL;
	obj = (create && m) ? (*env)->CallStaticObjectMethod(env, c, create, (*env)->NewStringUTF(env, "GameData")) : NULL;
	if (clear(env) || !obj)
		return NULL;
	put(env, obj, m, "ver", boxed(env, 2));
	put(env, obj, m, "fbId", wrapper_str(env, self, "__m_facebookId"));
	put(env, obj, m, "gpId", wrapper_str(env, self, "__m_googleplayId"));
	put(env, obj, m, "fbName", wrapper_str(env, self, "__m_facebookName"));
	put(env, obj, m, "gpName", wrapper_str(env, self, "__m_googleplayName"));
	put(env, obj, m, "level", boxed(env, 1));
	put(env, obj, m, "pd", json(env, "org/json/JSONObject",
		"{\"money\":0,\"coins\":0,\"exp\":0,\"kf\":[],\"nst\":[],\"bp\":[],\"bg\":[],\"v\":{}}"));
	put(env, obj, m, "aqs", json(env, "org/json/JSONArray", "[{\"fishes\":[],\"stuffs\":[],\"bg\":1}]"));
	return obj;
}

/* com.sylarix.gplayservices.GPlayGameServicesClient: one table for both Gets and the Set. */
#define SLOTS 64
static struct { char key[128]; int value; } table[SLOTS];
static int used;

static int slot(const char *key, int add)
{
	int i;

	for (i = 0; i < used; i++)
		if (strcmp(table[i].key, key) == 0)
			return i;
	if (!add || used == SLOTS)
		return -1;
	snprintf(table[used].key, sizeof table[used].key, "%s", key);
	table[used].value = 0;
	return used++;
}

/* Reads or writes the table under the client class's monitor (callers run on several threads). */
static int achievement(JNIEnv *env, jobject self, const char *name, jstring key, int write, int value)
{
	char k[128];
	jclass lock = (*env)->GetObjectClass(env, self);
	int i, r = 0;

	str(env, key, k, sizeof k);
	if (write)
		logf_(env, "%s %s %d", name, k, value);
	else
		logf_(env, "%s %s", name, k);
	if (!key)
		return 0;
	(*env)->MonitorEnter(env, lock);
	i = slot(k, write);
	if (i >= 0 && write)
		table[i].value = value;
	else if (i >= 0)
		r = table[i].value;
	(*env)->MonitorExit(env, lock);
	return r;
}

#define GET(name) JNIEXPORT jint JNICALL Java_com_sylarix_gplayservices_GPlayGameServicesClient_##name(JNIEnv *env, \
	jobject self, jstring key) { return achievement(env, self, #name, key, 0, 0); }
GET(GetAchievementProgress)
GET(GetAchievementProgressGameInfo)
J(gplayservices_GPlayGameServicesClient_SetAchievementProgressGameInfo)(JNIEnv *env, jobject self, jstring key, jint value)
{
	achievement(env, self, "SetAchievementProgressGameInfo", key, 1, value);
}
