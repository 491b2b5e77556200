/*
 * Stand-in for the game's native engine (not part of this project): implements every native
 * method of com.evrevel.igljava, logs each call with its arguments through android.util.Log
 * under the tag "engine", and draws frames while resumed.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

#define JFN(ret, cls, name) JNIEXPORT ret JNICALL Java_com_evrevel_igljava_##cls##_##name

/* ---- Classes and method ids, resolved on a Java thread (right class loader) ---- */

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_ready;
static jclass g_log, g_view;
static jmethodID g_log_i, g_draw;

static int resolve(JNIEnv *env)
{
	pthread_mutex_lock(&g_lock);
	int ready = g_ready;
	pthread_mutex_unlock(&g_lock);
	if (ready)
		return 1;
	if (!g_vm)
		(*env)->GetJavaVM(env, &g_vm);
	/* Looked up outside the lock: FindClass may run static initializers. */
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jclass view = log ? (*env)->FindClass(env, "com/evrevel/igljava/NativeGlSurfaceView") : NULL;
	jmethodID log_i = log ? (*env)->GetStaticMethodID(env, log, "i",
			"(Ljava/lang/String;Ljava/lang/String;)I") : NULL;
	jmethodID draw = view ? (*env)->GetStaticMethodID(env, view, "drawFrame", "()Z") : NULL;
	if (!log_i || !draw) {
		(*env)->ExceptionClear(env);
		if (log) (*env)->DeleteLocalRef(env, log);
		if (view) (*env)->DeleteLocalRef(env, view);
		return 0;
	}
	pthread_mutex_lock(&g_lock);
	if (!g_ready) {
		g_log = (*env)->NewGlobalRef(env, log);
		g_view = (*env)->NewGlobalRef(env, view);
		g_log_i = log_i;
		g_draw = draw;
		g_ready = 1;
	}
	pthread_mutex_unlock(&g_lock);
	(*env)->DeleteLocalRef(env, log);
	(*env)->DeleteLocalRef(env, view);
	return 1;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	g_vm = vm;
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) == JNI_OK)
		resolve(env);
	return JNI_VERSION_1_6;
}

/* ---- Log message: "name(arg, arg, ...)", truncated to a fixed size ---- */

#define MSG_SIZE 16384
#define MSG_CAP (MSG_SIZE - 8) /* room left for "...)" */

typedef struct {
	char s[MSG_SIZE];
	size_t n;
	int args;
	int ready; /* classes resolved: Log.i can be called */
	JNIEnv *env;
} Msg;

static void put(Msg *m, const char *fmt, ...)
{
	if (m->n >= MSG_CAP)
		return;
	va_list ap;
	va_start(ap, fmt);
	int r = vsnprintf(m->s + m->n, MSG_CAP + 1 - m->n, fmt, ap);
	va_end(ap);
	if (r > 0)
		m->n = (m->n + (size_t)r > MSG_CAP) ? MSG_CAP : m->n + (size_t)r;
}

static void begin(JNIEnv *env, Msg *m, const char *name)
{
	m->ready = resolve(env);
	m->n = 0;
	m->args = 0;
	m->env = env;
	put(m, "%s(", name);
}

static void sep(Msg *m)
{
	if (m->args++)
		put(m, ", ");
}

/* Appends a Java string (modified UTF-8) or "null". */
static void put_jstr(Msg *m, jstring str)
{
	JNIEnv *env = m->env;
	const char *c = str ? (*env)->GetStringUTFChars(env, str, NULL) : NULL;
	put(m, "%s", c ? c : "null");
	if (c)
		(*env)->ReleaseStringUTFChars(env, str, c);
}

/* Drops a multi-byte sequence cut off at the end of a truncated message. */
static void trim_utf8(Msg *m)
{
	size_t i = m->n;
	while (i > 0 && ((unsigned char)m->s[i - 1] & 0xC0) == 0x80)
		i--;
	if (i == 0)
		return;
	unsigned char lead = (unsigned char)m->s[i - 1];
	size_t len = lead < 0x80 ? 1 : lead < 0xE0 ? 2 : 3;
	if (m->n - (i - 1) < len)
		m->n = i - 1;
}

static void emit(Msg *m)
{
	JNIEnv *env = m->env;
	if (m->n >= MSG_CAP) {
		trim_utf8(m);
		memcpy(m->s + m->n, "...", 3);
		m->n += 3;
	}
	memcpy(m->s + m->n, ")", 2);
	(*env)->ExceptionClear(env);
	if (!m->ready)
		return;
	jstring tag = (*env)->NewStringUTF(env, "engine");
	jstring msg = tag ? (*env)->NewStringUTF(env, m->s) : NULL;
	if (msg)
		(*env)->CallStaticIntMethod(env, g_log, g_log_i, tag, msg);
	(*env)->ExceptionClear(env);
	if (tag) (*env)->DeleteLocalRef(env, tag);
	if (msg) (*env)->DeleteLocalRef(env, msg);
}

static void log0(JNIEnv *env, const char *name)
{
	Msg m;
	begin(env, &m, name);
	emit(&m);
}

static void arg_int(Msg *m, jint v) { sep(m); put(m, "%d", (int)v); }
static void arg_float(Msg *m, jfloat v) { sep(m); put(m, "%.1f", (double)v); }
static void arg_bool(Msg *m, jboolean v) { sep(m); put(m, "%s", v ? "true" : "false"); }
static void arg_str(Msg *m, jstring s) { sep(m); put_jstr(m, s); }

/* Appends an int[] (floats == 0) or float[] (floats != 0) as "[a, b]", or "null". */
static void arg_nums(Msg *m, jarray a, int floats)
{
	JNIEnv *env = m->env;
	sep(m);
	if (!a) { put(m, "null"); return; }
	jsize len = (*env)->GetArrayLength(env, a);
	put(m, "[");
	for (jsize i = 0; i < len && m->n < MSG_CAP; i++) {
		if (i)
			put(m, ", ");
		if (floats) {
			jfloat f;
			(*env)->GetFloatArrayRegion(env, (jfloatArray)a, i, 1, &f);
			put(m, "%.1f", (double)f);
		} else {
			jint v;
			(*env)->GetIntArrayRegion(env, (jintArray)a, i, 1, &v);
			put(m, "%d", (int)v);
		}
	}
	put(m, "]");
}

static void arg_strs(Msg *m, jobjectArray a)
{
	JNIEnv *env = m->env;
	sep(m);
	if (!a) { put(m, "null"); return; }
	jsize len = (*env)->GetArrayLength(env, a);
	put(m, "[");
	for (jsize i = 0; i < len && m->n < MSG_CAP; i++) {
		jstring s = (jstring)(*env)->GetObjectArrayElement(env, a, i);
		if (i)
			put(m, ", ");
		put_jstr(m, s);
		if (s)
			(*env)->DeleteLocalRef(env, s);
	}
	put(m, "]");
}

/* Appends UTF-8 bytes as text, decoded by Java: new String(bytes, "UTF-8"). */
static void arg_utf8(Msg *m, jbyteArray a)
{
	JNIEnv *env = m->env;
	jstring text = NULL;
	if (a) {
		jclass str = (*env)->FindClass(env, "java/lang/String");
		jmethodID init = (*env)->GetMethodID(env, str, "<init>", "([BLjava/lang/String;)V");
		jstring cs = (*env)->NewStringUTF(env, "UTF-8");
		text = (jstring)(*env)->NewObject(env, str, init, a, cs);
		(*env)->DeleteLocalRef(env, cs);
		(*env)->DeleteLocalRef(env, str);
	}
	arg_str(m, text);
	if (text)
		(*env)->DeleteLocalRef(env, text);
}

/* ---- Frame drawing: one thread calls drawFrame() while resumed and a surface is set ---- */

static int g_resumed, g_surface, g_running;

static void *draw_loop(void *unused)
{
	JNIEnv *env;
	JavaVMAttachArgs args = { JNI_VERSION_1_6, "engine-draw", NULL };
	int attached = (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, &args) == JNI_OK;
	int go = attached;
	for (;;) {
		pthread_mutex_lock(&g_lock);
		go = go && g_resumed && g_surface;
		if (!go)
			g_running = 0;
		pthread_mutex_unlock(&g_lock);
		if (!go)
			break;
		(*env)->CallStaticBooleanMethod(env, g_view, g_draw);
		if ((*env)->ExceptionCheck(env)) { /* stop drawing; a later resume starts again */
			(*env)->ExceptionClear(env);
			go = 0;
			continue;
		}
		usleep(16000);
	}
	if (attached)
		(*g_vm)->DetachCurrentThread(g_vm);
	return NULL;
}

/* Sets the flags (-1 leaves one unchanged) and starts the drawing thread if both hold. */
static void set_state(int resumed, int surface)
{
	pthread_mutex_lock(&g_lock);
	if (resumed >= 0) g_resumed = resumed;
	if (surface >= 0) g_surface = surface;
	if (g_resumed && g_surface && !g_running && g_ready && g_vm) {
		pthread_t t;
		pthread_attr_t attr;
		pthread_attr_init(&attr);
		pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
		g_running = pthread_create(&t, &attr, draw_loop, NULL) == 0;
		pthread_attr_destroy(&attr);
	}
	pthread_mutex_unlock(&g_lock);
}

/* ---- The native methods. LOG logs "name(args)", the args appended by arg_* calls on m. ---- */

#define LOG(name, ...) do { Msg m; begin(env, &m, name); __VA_ARGS__; emit(&m); } while (0)

/* NativeGlSurfaceView */
JFN(void, NativeGlSurfaceView, nativeOnStart)(JNIEnv *env, jclass c) { log0(env, "nativeOnStart"); }
JFN(void, NativeGlSurfaceView, nativeOnResume)(JNIEnv *env, jclass c) { log0(env, "nativeOnResume"); set_state(1, -1); }
JFN(void, NativeGlSurfaceView, nativeOnPause)(JNIEnv *env, jclass c) { log0(env, "nativeOnPause"); set_state(0, -1); }
JFN(void, NativeGlSurfaceView, nativeOnSurfaceDestroy)(JNIEnv *env, jclass c) { log0(env, "nativeOnSurfaceDestroy"); set_state(-1, 0); }
JFN(void, NativeGlSurfaceView, nativeOnStop)(JNIEnv *env, jclass c) { log0(env, "nativeOnStop"); }
JFN(void, NativeGlSurfaceView, nativeOnDestroy)(JNIEnv *env, jclass c) { log0(env, "nativeOnDestroy"); set_state(0, 0); }
JFN(void, NativeGlSurfaceView, nativeHandleBack)(JNIEnv *env, jclass c) { log0(env, "nativeHandleBack"); }
JFN(jboolean, NativeGlSurfaceView, nativeIsLagging)(JNIEnv *env, jclass c) { log0(env, "nativeIsLagging"); return JNI_FALSE; }
JFN(void, NativeGlSurfaceView, nativeTouchesBegin)(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y)
{ LOG("nativeTouchesBegin", arg_int(&m, id); arg_float(&m, x); arg_float(&m, y)); }
JFN(void, NativeGlSurfaceView, nativeTouchesEnd)(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y)
{ LOG("nativeTouchesEnd", arg_int(&m, id); arg_float(&m, x); arg_float(&m, y)); }
JFN(void, NativeGlSurfaceView, nativeTouchesCancel)(JNIEnv *env, jclass c, jintArray ids, jfloatArray xs, jfloatArray ys)
{ LOG("nativeTouchesCancel", arg_nums(&m, ids, 0); arg_nums(&m, xs, 1); arg_nums(&m, ys, 1)); }
JFN(void, NativeGlSurfaceView, nativeTouchesMove)(JNIEnv *env, jclass c, jintArray ids, jfloatArray xs, jfloatArray ys)
{ LOG("nativeTouchesMove", arg_nums(&m, ids, 0); arg_nums(&m, xs, 1); arg_nums(&m, ys, 1)); }
JFN(void, NativeGlSurfaceView, nativeSetSurface)(JNIEnv *env, jclass c, jobject surface, jint w, jint h, jfloat ppi)
{ LOG("nativeSetSurface", arg_int(&m, w); arg_int(&m, h); arg_float(&m, ppi)); set_state(-1, 1); }

/* iglActivity (instance methods) */
JFN(void, iglActivity, nativeOnWindowFocusChanged)(JNIEnv *env, jobject self, jboolean focus)
{ LOG("nativeOnWindowFocusChanged", arg_bool(&m, focus)); }
JFN(jboolean, iglActivity, nativeSetupHockeyApp)(JNIEnv *env, jobject self) { log0(env, "nativeSetupHockeyApp"); return JNI_TRUE; }
JFN(jstring, iglActivity, nativeGetHockeyAppID)(JNIEnv *env, jobject self)
{ log0(env, "nativeGetHockeyAppID"); return (*env)->NewStringUTF(env, "0123456789abcdef0123456789abcdef"); }
JFN(void, iglActivity, nativeSetUpBreakpad)(JNIEnv *env, jobject self, jstring path) { LOG("nativeSetUpBreakpad", arg_str(&m, path)); }
JFN(void, iglActivity, nativeSetDidCrash)(JNIEnv *env, jobject self) { log0(env, "nativeSetDidCrash"); }

/* iglAudioHelper, iglNotificationService */
JFN(void, iglAudioHelper, suspendMusicPlayback)(JNIEnv *env, jclass c) { log0(env, "suspendMusicPlayback"); }
JFN(void, iglAudioHelper, resumeMusicPlayback)(JNIEnv *env, jclass c) { log0(env, "resumeMusicPlayback"); }
JFN(void, iglNotificationService, registerPushToken)(JNIEnv *env, jclass c, jstring token) { LOG("registerPushToken", arg_str(&m, token)); }
JFN(void, iglNotificationService, unRegisterPushToken)(JNIEnv *env, jclass c) { log0(env, "unRegisterPushToken"); }

/* iglIAPManager */
JFN(void, iglIAPManager, purchaseProductSucceeded)(JNIEnv *env, jclass c, jstring sku, jstring orderId,
		jstring token, jstring data, jstring signature)
{
	LOG("purchaseProductSucceeded", arg_str(&m, sku); arg_str(&m, orderId); arg_str(&m, token);
			arg_str(&m, data); arg_str(&m, signature));
}
JFN(void, iglIAPManager, purchaseProductFailed)(JNIEnv *env, jclass c, jint code) { LOG("purchaseProductFailed", arg_int(&m, code)); }
JFN(void, iglIAPManager, consumeProductSucceeded)(JNIEnv *env, jclass c, jstring orderId) { LOG("consumeProductSucceeded", arg_str(&m, orderId)); }
JFN(void, iglIAPManager, consumeProductFailed)(JNIEnv *env, jclass c, jstring orderId, jint code)
{ LOG("consumeProductFailed", arg_str(&m, orderId); arg_int(&m, code)); }
JFN(void, iglIAPManager, requestProductsRecived)(JNIEnv *env, jclass c, jobjectArray ids, jobjectArray prices)
{ LOG("requestProductsRecived", arg_strs(&m, ids); arg_strs(&m, prices)); }
JFN(void, iglIAPManager, requestProductsFailed)(JNIEnv *env, jclass c, jint code) { LOG("requestProductsFailed", arg_int(&m, code)); }

/* iglBrowser, iglTextView */
JFN(jboolean, iglBrowser, handleRequest)(JNIEnv *env, jclass c, jstring url) { LOG("handleRequest", arg_str(&m, url)); return JNI_FALSE; }
JFN(void, iglBrowser, browserClosed)(JNIEnv *env, jclass c) { log0(env, "browserClosed"); }
JFN(void, iglTextView, nativeKeyboardClosed)(JNIEnv *env, jclass c) { log0(env, "nativeKeyboardClosed"); }
JFN(void, iglTextView, nativeUpdateText)(JNIEnv *env, jclass c, jstring text) { LOG("nativeUpdateText", arg_str(&m, text)); }

/* iglHelper */
JFN(void, iglHelper, nativeSetEditTextDialogResult)(JNIEnv *env, jclass c, jbyteArray utf8)
{ LOG("nativeSetEditTextDialogResult", arg_utf8(&m, utf8)); }
JFN(void, iglHelper, nativeSetApkPath)(JNIEnv *env, jclass c, jstring p) { LOG("nativeSetApkPath", arg_str(&m, p)); }
JFN(void, iglHelper, nativeSetInternalAssetPath)(JNIEnv *env, jclass c, jstring p) { LOG("nativeSetInternalAssetPath", arg_str(&m, p)); }
JFN(void, iglHelper, nativeSetInternalLibPath)(JNIEnv *env, jclass c, jstring p) { LOG("nativeSetInternalLibPath", arg_str(&m, p)); }
JFN(void, iglHelper, nativeSetInternalDocPath)(JNIEnv *env, jclass c, jstring p) { LOG("nativeSetInternalDocPath", arg_str(&m, p)); }
JFN(void, iglHelper, nativeSetInternalCachePath)(JNIEnv *env, jclass c, jstring p) { LOG("nativeSetInternalCachePath", arg_str(&m, p)); }
JFN(void, iglHelper, emailContactListRecived)(JNIEnv *env, jclass c, jobjectArray names, jobjectArray emails)
{ LOG("emailContactListRecived", arg_strs(&m, names); arg_strs(&m, emails)); }
JFN(void, iglHelper, phoneContactListRecived)(JNIEnv *env, jclass c, jobjectArray names, jobjectArray phones)
{ LOG("phoneContactListRecived", arg_strs(&m, names); arg_strs(&m, phones)); }
JFN(void, iglHelper, nativeExtractFromApkPath)(JNIEnv *env, jclass c) { log0(env, "nativeExtractFromApkPath"); }
JFN(void, iglHelper, nativeDialogCallback)(JNIEnv *env, jclass c, jint button) { LOG("nativeDialogCallback", arg_int(&m, button)); }
