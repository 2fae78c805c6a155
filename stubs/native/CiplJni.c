/*
 * Stand-in for the USB tuner's vendor JNI library libCiplJni.so (not the vendor's code): each
 * native method of com.soldalio.cipl.Cipl forwards to the static Java method of the same name and
 * parameters on tunerstandin.Middleware, which keeps the state and answers. Nothing else is here.
 * FindClass called from a native method uses the class loader of Cipl, so this also works when a
 * test runner loads the app's classes in its own class loader.
 */
#include <jni.h>

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_soldalio_cipl_Cipl_##name
#define STANDIN(name, sig) \
	jclass c = (*env)->FindClass(env, "tunerstandin/Middleware"); \
	jmethodID m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL; \
	if (m == NULL) \
		return 0;

NATIVE(jint, NSetEventCallback)(JNIEnv *env, jobject self, jlong handle, jobject callback) {
	STANDIN("NSetEventCallback", "(JLcom/soldalio/cipl/CiplEventCallback;)I")
	return (*env)->CallStaticIntMethod(env, c, m, handle, callback);
}

NATIVE(jlong, NLoadLibrary)(JNIEnv *env, jobject self, jstring libraryPathName) {
	STANDIN("NLoadLibrary", "(Ljava/lang/String;)J")
	return (*env)->CallStaticLongMethod(env, c, m, libraryPathName);
}

NATIVE(jint, NFreeLibrary)(JNIEnv *env, jobject self, jlong handle) {
	STANDIN("NFreeLibrary", "(J)I")
	return (*env)->CallStaticIntMethod(env, c, m, handle);
}

NATIVE(jlong, NCreateManager)(JNIEnv *env, jobject self, jlong libraryHandle) {
	STANDIN("NCreateManager", "(J)J")
	return (*env)->CallStaticLongMethod(env, c, m, libraryHandle);
}

NATIVE(jint, NOpenManager)(JNIEnv *env, jobject self, jlong handle, jint mgrId, jint chipId) {
	STANDIN("NOpenManager", "(JII)I")
	return (*env)->CallStaticIntMethod(env, c, m, handle, mgrId, chipId);
}

NATIVE(jint, NDestroyManager)(JNIEnv *env, jobject self, jlong handle) {
	STANDIN("NDestroyManager", "(J)I")
	return (*env)->CallStaticIntMethod(env, c, m, handle);
}

NATIVE(jint, NCreateSession)(JNIEnv *env, jobject self, jlong handle, jstring name, jint flags) {
	STANDIN("NCreateSession", "(JLjava/lang/String;I)I")
	return (*env)->CallStaticIntMethod(env, c, m, handle, name, flags);
}

NATIVE(jint, NDestroySession)(JNIEnv *env, jobject self, jlong handle, jstring name) {
	STANDIN("NDestroySession", "(JLjava/lang/String;)I")
	return (*env)->CallStaticIntMethod(env, c, m, handle, name);
}

NATIVE(jobjectArray, NExecute)(JNIEnv *env, jobject self, jlong handle, jstring sessionName, jstring commandString) {
	STANDIN("NExecute", "(JLjava/lang/String;Ljava/lang/String;)[Ljava/lang/String;")
	return (jobjectArray) (*env)->CallStaticObjectMethod(env, c, m, handle, sessionName, commandString);
}

NATIVE(jint, NSetMgrEnv)(JNIEnv *env, jobject self, jlong handle, jstring name, jstring value) {
	STANDIN("NSetMgrEnv", "(JLjava/lang/String;Ljava/lang/String;)I")
	return (*env)->CallStaticIntMethod(env, c, m, handle, name, value);
}

NATIVE(jstring, NGetMgrEnv)(JNIEnv *env, jobject self, jlong handle, jstring name) {
	STANDIN("NGetMgrEnv", "(JLjava/lang/String;)Ljava/lang/String;")
	return (jstring) (*env)->CallStaticObjectMethod(env, c, m, handle, name);
}

NATIVE(jint, NSetWindow)(JNIEnv *env, jobject self, jlong handle, jstring sessionName, jobject window) {
	STANDIN("NSetWindow", "(JLjava/lang/String;Ljava/lang/Object;)I")
	return (*env)->CallStaticIntMethod(env, c, m, handle, sessionName, window);
}
