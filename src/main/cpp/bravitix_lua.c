/*
 * bravitix_lua: the JNI side of com.bravitix.client.lua54.Lua54Engine on Lua 5.4.
 *
 * A state handle is a pointer to a State: the lua_State and a recursive mutex that every entry
 * point holds, so a timer thread and the owner never run the same state at once (a callback may
 * re-enter on its own thread). Strings cross as UTF-8 bytes. Values: Lua integer <-> Long,
 * float <-> Double, string <-> String, boolean <-> Boolean, nil <-> null (other Lua values -> null,
 * other Java objects -> their toString()). Dotted names ("a.b.c") walk and, when setting, create
 * tables. Everything that may raise a Lua error runs under lua_pcall.
 */
#include <jni.h>
#include <lua.h>
#include <lauxlib.h>
#include <lualib.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_bravitix_client_lua54_Lua54Engine_##name

typedef struct {
    lua_State *L;
    pthread_mutex_t mu;
} State;

static JavaVM *jvm;
static jclass cRegistry, cObject, cString, cLong, cDouble, cFloat, cBoolean, cNumber;
static jmethodID mDispatch, mLongOf, mDoubleOf, mBooleanOf, mLongValue, mDoubleValue,
    mBooleanValue, mStringNew, mGetBytes, mToString;
static jobject utf8;

/* Returns its value after dropping any exception the last JNI call raised. */
static jobject checked(JNIEnv *env, jobject o) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return o;
}

static jclass globalClass(JNIEnv *env, const char *name) {
    jclass local = (*env)->FindClass(env, name);
    jclass global = local ? (*env)->NewGlobalRef(env, local) : NULL;
    if (local) (*env)->DeleteLocalRef(env, local);
    return global;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    (void) reserved;
    jvm = vm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    cRegistry = globalClass(env, "com/bravitix/client/lua54/CallbackRegistry");
    cObject = globalClass(env, "java/lang/Object");
    cString = globalClass(env, "java/lang/String");
    cLong = globalClass(env, "java/lang/Long");
    cDouble = globalClass(env, "java/lang/Double");
    cFloat = globalClass(env, "java/lang/Float");
    cBoolean = globalClass(env, "java/lang/Boolean");
    cNumber = globalClass(env, "java/lang/Number");
    if (!cRegistry || !cObject || !cString || !cLong || !cDouble || !cFloat || !cBoolean || !cNumber)
        return JNI_ERR;
    mDispatch = (*env)->GetStaticMethodID(env, cRegistry, "dispatch", "(J[Ljava/lang/Object;)Ljava/lang/Object;");
    mLongOf = (*env)->GetStaticMethodID(env, cLong, "valueOf", "(J)Ljava/lang/Long;");
    mDoubleOf = (*env)->GetStaticMethodID(env, cDouble, "valueOf", "(D)Ljava/lang/Double;");
    mBooleanOf = (*env)->GetStaticMethodID(env, cBoolean, "valueOf", "(Z)Ljava/lang/Boolean;");
    mLongValue = (*env)->GetMethodID(env, cNumber, "longValue", "()J");
    mDoubleValue = (*env)->GetMethodID(env, cNumber, "doubleValue", "()D");
    mBooleanValue = (*env)->GetMethodID(env, cBoolean, "booleanValue", "()Z");
    mStringNew = (*env)->GetMethodID(env, cString, "<init>", "([BLjava/nio/charset/Charset;)V");
    mGetBytes = (*env)->GetMethodID(env, cString, "getBytes", "(Ljava/nio/charset/Charset;)[B");
    mToString = (*env)->GetMethodID(env, cObject, "toString", "()Ljava/lang/String;");
    jclass cCharsets = (*env)->FindClass(env, "java/nio/charset/StandardCharsets");
    if (!cCharsets || !mDispatch || !mStringNew || !mGetBytes) return JNI_ERR;
    jfieldID fUtf8 = (*env)->GetStaticFieldID(env, cCharsets, "UTF_8", "Ljava/nio/charset/Charset;");
    jobject local = (*env)->GetStaticObjectField(env, cCharsets, fUtf8);
    utf8 = (*env)->NewGlobalRef(env, local);
    (*env)->DeleteLocalRef(env, local);
    (*env)->DeleteLocalRef(env, cCharsets);
    return JNI_VERSION_1_6;
}

/* The env of the calling thread, attaching a thread the JVM does not know yet. */
static JNIEnv *currentEnv(void) {
    JNIEnv *env = NULL;
    if ((*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_6) == JNI_EDETACHED)
        (*jvm)->AttachCurrentThread(jvm, (void *) &env, NULL);
    return env;
}

static State *lockState(jlong ptr) {
    State *s = (State *) (intptr_t) ptr;
    pthread_mutex_lock(&s->mu);
    return s;
}

static void unlockState(State *s) { pthread_mutex_unlock(&s->mu); }

/* ── strings ──────────────────────────────────────────────────────────── */

static jstring newString(JNIEnv *env, const char *bytes, size_t len) {
    jbyteArray arr = (*env)->NewByteArray(env, (jsize) len);
    if (!arr) return NULL;
    (*env)->SetByteArrayRegion(env, arr, 0, (jsize) len, (const jbyte *) bytes);
    jstring s = (jstring) checked(env, (*env)->NewObject(env, cString, mStringNew, arr, utf8));
    (*env)->DeleteLocalRef(env, arr);
    return s;
}

/* Pushes the UTF-8 bytes of a Java string (nil for null). */
static void pushString(JNIEnv *env, lua_State *L, jstring s) {
    if (!s) {
        lua_pushnil(L);
        return;
    }
    jbyteArray arr = (jbyteArray) checked(env, (*env)->CallObjectMethod(env, s, mGetBytes, utf8));
    if (!arr) {
        lua_pushnil(L);
        return;
    }
    jsize len = (*env)->GetArrayLength(env, arr);
    jbyte *bytes = (*env)->GetByteArrayElements(env, arr, NULL);
    lua_pushlstring(L, (const char *) bytes, (size_t) len);
    (*env)->ReleaseByteArrayElements(env, arr, bytes, JNI_ABORT);
    (*env)->DeleteLocalRef(env, arr);
}

/* The text of the value on top of the stack as a Java string (an error object need not be one). */
static jstring topMessage(JNIEnv *env, lua_State *L, const char *prefix) {
    size_t len;
    if (lua_type(L, -1) == LUA_TSTRING || lua_type(L, -1) == LUA_TNUMBER) {
        if (*prefix) lua_pushfstring(L, "%s%s", prefix, lua_tostring(L, -1));
    } else {
        lua_pushfstring(L, "%s(error object is a %s value)", prefix, luaL_typename(L, -1));
    }
    const char *text = lua_tolstring(L, -1, &len);
    return newString(env, text, len);
}

/* ── values ───────────────────────────────────────────────────────────── */

static jobject toJava(JNIEnv *env, lua_State *L, int idx) {
    switch (lua_type(L, idx)) {
        case LUA_TBOOLEAN:
            return checked(env, (*env)->CallStaticObjectMethod(env, cBoolean, mBooleanOf, (jboolean) lua_toboolean(L, idx)));
        case LUA_TNUMBER:
            if (lua_isinteger(L, idx))
                return checked(env, (*env)->CallStaticObjectMethod(env, cLong, mLongOf, (jlong) lua_tointeger(L, idx)));
            return checked(env, (*env)->CallStaticObjectMethod(env, cDouble, mDoubleOf, (jdouble) lua_tonumber(L, idx)));
        case LUA_TSTRING: {
            size_t len;
            const char *s = lua_tolstring(L, idx, &len);
            return newString(env, s, len);
        }
        default:
            return NULL;
    }
}

static void pushJava(JNIEnv *env, lua_State *L, jobject o) {
    if (!o) lua_pushnil(L);
    else if ((*env)->IsInstanceOf(env, o, cString)) pushString(env, L, (jstring) o);
    else if ((*env)->IsInstanceOf(env, o, cBoolean))
        lua_pushboolean(L, (*env)->CallBooleanMethod(env, o, mBooleanValue));
    else if ((*env)->IsInstanceOf(env, o, cDouble) || (*env)->IsInstanceOf(env, o, cFloat))
        lua_pushnumber(L, (lua_Number) (*env)->CallDoubleMethod(env, o, mDoubleValue));
    else if ((*env)->IsInstanceOf(env, o, cNumber))
        lua_pushinteger(L, (lua_Integer) (*env)->CallLongMethod(env, o, mLongValue));
    else {
        jstring s = (jstring) checked(env, (*env)->CallObjectMethod(env, o, mToString));
        pushString(env, L, s);
        if (s) (*env)->DeleteLocalRef(env, s);
    }
    checked(env, NULL);
}

/* ── dotted names (these run under lua_pcall) ─────────────────────────── */

/* Replaces the name at index 1 by the table holding its last segment and pushes that segment. */
static void walk(lua_State *L, int create) {
    size_t len;
    const char *name = luaL_checklstring(L, 1, &len);
    const char *seg = name, *dot;
    lua_pushglobaltable(L);
    while ((dot = memchr(seg, '.', len - (size_t) (seg - name))) != NULL) {
        lua_pushlstring(L, seg, (size_t) (dot - seg));
        lua_pushvalue(L, -1);
        lua_gettable(L, -3);
        if (!lua_istable(L, -1)) {
            lua_pop(L, 1);
            if (create) {
                lua_newtable(L);
                lua_pushvalue(L, -2);
                lua_pushvalue(L, -2);
                lua_settable(L, -5);
            } else {
                lua_pushnil(L);
            }
        }
        lua_remove(L, -2);
        lua_remove(L, -2);
        seg = dot + 1;
        if (lua_isnil(L, -1)) break;
    }
    lua_pushlstring(L, seg, len - (size_t) (seg - name));   /* while the name is still held */
    lua_insert(L, -2);
    lua_replace(L, 1);
}

/* (name, value): sets the value at the dotted name. */
static int setPath(lua_State *L) {
    lua_settop(L, 2);
    walk(L, 1);            /* table, value, key */
    lua_insert(L, 2);      /* table, key, value */
    lua_settable(L, 1);
    return 0;
}

/* Name at index 1: replaces it by the holding table (or nil) and pushes the value (nil if missing). */
static void getPath(lua_State *L) {
    walk(L, 0);
    if (lua_isnil(L, 1)) {
        lua_pushnil(L);
        lua_replace(L, -2);
    } else {
        lua_gettable(L, 1);
    }
}

/* (name): tostring of the value at the dotted name. */
static int getAsString(lua_State *L) {
    lua_settop(L, 1);
    getPath(L);
    luaL_tolstring(L, -1, NULL);
    return 1;
}

/* (name, args...): calls the function at the dotted name, one result. */
static int callPath(lua_State *L) {
    int n = lua_gettop(L);
    lua_pushvalue(L, 1);
    lua_insert(L, 1);      /* name, name, args... */
    getPath(L);            /* table, name, args..., fn */
    if (!lua_isfunction(L, -1))
        return luaL_error(L, "attempt to call '%s' (a %s value)", lua_tostring(L, 2), luaL_typename(L, -1));
    lua_replace(L, 2);     /* table, fn, args... */
    lua_call(L, n - 1, 1);
    return 1;
}

/* ── the trampoline for registered callbacks ──────────────────────────── */

static int trampoline(lua_State *L) {
    JNIEnv *env = currentEnv();
    jlong id = (jlong) lua_tointeger(L, lua_upvalueindex(1));
    int n = lua_gettop(L);
    if (!env || (*env)->PushLocalFrame(env, n + 8) < 0) {
        if (env) (*env)->ExceptionClear(env);
        return luaL_error(L, "[Lua54] callback %d: no JNI frame", (int) id);
    }
    jobjectArray args = (*env)->NewObjectArray(env, n, cObject, NULL);
    for (int i = 0; i < n && args; i++) {
        jobject o = toJava(env, L, i + 1);
        (*env)->SetObjectArrayElement(env, args, i, o);
        if (o) (*env)->DeleteLocalRef(env, o);
    }
    jobject r = args ? (*env)->CallStaticObjectMethod(env, cRegistry, mDispatch, id, args) : NULL;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        (*env)->PopLocalFrame(env, NULL);
        return luaL_error(L, "[Lua54] callback %d threw", (int) id);
    }
    pushJava(env, L, r);
    (*env)->ExceptionClear(env);
    (*env)->PopLocalFrame(env, NULL);
    return 1;
}

/* ── entry points ─────────────────────────────────────────────────────── */

JNIEXPORT jlong JNICALL FN(nativeNewState)(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    State *s = calloc(1, sizeof(State));
    if (!s) return 0;
    s->L = luaL_newstate();
    if (!s->L) {
        free(s);
        return 0;
    }
    luaL_openlibs(s->L);
    pthread_mutexattr_t attr;
    pthread_mutexattr_init(&attr);
    pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&s->mu, &attr);
    pthread_mutexattr_destroy(&attr);
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL FN(nativeCloseState)(JNIEnv *env, jclass cls, jlong ptr) {
    (void) env; (void) cls;
    State *s = lockState(ptr);
    lua_close(s->L);
    unlockState(s);
    pthread_mutex_destroy(&s->mu);
    free(s);
}

JNIEXPORT jstring JNICALL FN(nativeRunString)(JNIEnv *env, jclass cls, jlong ptr, jstring source, jstring chunkName) {
    (void) cls;
    State *s = lockState(ptr);
    lua_State *L = s->L;
    int top = lua_gettop(L);
    jstring err = NULL;
    pushString(env, L, source);
    pushString(env, L, chunkName);
    size_t len;
    const char *src = lua_tolstring(L, top + 1, &len);
    const char *chunk = lua_tostring(L, top + 2);
    if (luaL_loadbufferx(L, src ? src : "", src ? len : 0, chunk ? chunk : "=run", NULL) != LUA_OK
        || lua_pcall(L, 0, 0, 0) != LUA_OK)
        err = topMessage(env, L, "");
    lua_settop(L, top);
    unlockState(s);
    return err;
}

static int evalChunk(lua_State *L) {
    size_t len;
    luaL_checkstring(L, 1);
    lua_pushliteral(L, "return ");
    lua_pushvalue(L, 1);
    lua_concat(L, 2);
    const char *code = lua_tolstring(L, -1, &len);
    if (luaL_loadbufferx(L, code, len, "=eval", "t") != LUA_OK) return lua_error(L);
    lua_call(L, 0, 1);
    luaL_tolstring(L, -1, NULL);
    return 1;
}

JNIEXPORT jstring JNICALL FN(nativeEval)(JNIEnv *env, jclass cls, jlong ptr, jstring expression) {
    (void) cls;
    State *s = lockState(ptr);
    lua_State *L = s->L;
    int top = lua_gettop(L);
    lua_pushcfunction(L, evalChunk);
    pushString(env, L, expression);
    jstring r = lua_pcall(L, 1, 1, 0) == LUA_OK ? topMessage(env, L, "") : topMessage(env, L, "[Lua54] ");
    lua_settop(L, top);
    unlockState(s);
    return r;
}

JNIEXPORT jstring JNICALL FN(nativeLuaVersion)(JNIEnv *env, jclass cls) {
    (void) cls;
    return (*env)->NewStringUTF(env, LUA_RELEASE);
}

/* Sets the value on top of the stack at the dotted name; pops it. */
static void setAt(JNIEnv *env, State *s, jstring name) {
    lua_State *L = s->L;
    int top = lua_gettop(L) - 1;
    lua_pushcfunction(L, setPath);
    pushString(env, L, name);
    lua_pushvalue(L, top + 1);
    if (lua_pcall(L, 2, 0, 0) != LUA_OK) lua_pop(L, 1);
    lua_settop(L, top);
}

JNIEXPORT void JNICALL FN(nativeRegisterCallback)(JNIEnv *env, jclass cls, jlong ptr, jstring name, jlong id) {
    (void) cls;
    State *s = lockState(ptr);
    lua_pushinteger(s->L, (lua_Integer) id);
    lua_pushcclosure(s->L, trampoline, 1);
    setAt(env, s, name);
    unlockState(s);
}

JNIEXPORT void JNICALL FN(nativeSetGlobalString)(JNIEnv *env, jclass cls, jlong ptr, jstring name, jstring value) {
    (void) cls;
    State *s = lockState(ptr);
    pushString(env, s->L, value);
    setAt(env, s, name);
    unlockState(s);
}

JNIEXPORT void JNICALL FN(nativeSetGlobalLong)(JNIEnv *env, jclass cls, jlong ptr, jstring name, jlong value) {
    (void) cls;
    State *s = lockState(ptr);
    lua_pushinteger(s->L, (lua_Integer) value);
    setAt(env, s, name);
    unlockState(s);
}

JNIEXPORT void JNICALL FN(nativeSetGlobalDouble)(JNIEnv *env, jclass cls, jlong ptr, jstring name, jdouble value) {
    (void) cls;
    State *s = lockState(ptr);
    lua_pushnumber(s->L, (lua_Number) value);
    setAt(env, s, name);
    unlockState(s);
}

JNIEXPORT void JNICALL FN(nativeSetGlobalBoolean)(JNIEnv *env, jclass cls, jlong ptr, jstring name, jboolean value) {
    (void) cls;
    State *s = lockState(ptr);
    lua_pushboolean(s->L, value);
    setAt(env, s, name);
    unlockState(s);
}

JNIEXPORT jstring JNICALL FN(nativeGetGlobalAsString)(JNIEnv *env, jclass cls, jlong ptr, jstring name) {
    (void) cls;
    State *s = lockState(ptr);
    lua_State *L = s->L;
    int top = lua_gettop(L);
    lua_pushcfunction(L, getAsString);
    pushString(env, L, name);
    jstring r = topMessage(env, L, lua_pcall(L, 1, 1, 0) == LUA_OK ? "" : "[Lua54] ");
    lua_settop(L, top);
    unlockState(s);
    return r;
}

JNIEXPORT jobject JNICALL FN(nativeCallGlobal)(JNIEnv *env, jclass cls, jlong ptr, jstring name, jobjectArray args) {
    (void) cls;
    State *s = lockState(ptr);
    lua_State *L = s->L;
    int top = lua_gettop(L);
    jsize n = args ? (*env)->GetArrayLength(env, args) : 0;
    jobject r = NULL;
    if (!lua_checkstack(L, n + 4)) {
        unlockState(s);
        return newString(env, "[Lua54] too many arguments", 26);
    }
    lua_pushcfunction(L, callPath);
    pushString(env, L, name);
    for (jsize i = 0; i < n; i++) {
        jobject o = (*env)->GetObjectArrayElement(env, args, i);
        pushJava(env, L, o);
        if (o) (*env)->DeleteLocalRef(env, o);
    }
    if (lua_pcall(L, n + 1, 1, 0) == LUA_OK) r = toJava(env, L, -1);
    else r = topMessage(env, L, "[Lua54] ");
    lua_settop(L, top);
    unlockState(s);
    return r;
}
