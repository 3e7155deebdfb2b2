/*
 * Stand-in for the native half of the Mono for Android runtime (the managed host, not part of this
 * code). mono.android.Runtime.bind registers one of the functions below, chosen by the shape of
 * the signature, as a peer's n_ method; each boxes its arguments and hands them to
 * mono.android.Runtime.invoke, which answers for the managed type.
 */
#include <jni.h>
#include <stdarg.h>
#include <string.h>

static jclass runtime, object, integer, longc, booleanc;
static jmethodID invoke, unbox, intOf, longOf, boolOf;

static jobject go(JNIEnv *e, jobject self, const char *kinds, ...)
{
	va_list ap;
	jsize i, n = (jsize) strlen(kinds);
	jobjectArray args = (*e)->NewObjectArray(e, n, object, NULL);
	if (args == NULL)
		return NULL;
	va_start(ap, kinds);
	for (i = 0; i < n; i++) {
		jobject v;
		switch (kinds[i]) {
		case 'I': v = (*e)->CallStaticObjectMethod(e, integer, intOf, va_arg(ap, jint)); break;
		case 'J': v = (*e)->CallStaticObjectMethod(e, longc, longOf, va_arg(ap, jlong)); break;
		case 'Z': v = (*e)->CallStaticObjectMethod(e, booleanc, boolOf, (jboolean) va_arg(ap, int)); break;
		default: v = va_arg(ap, jobject);
		}
		(*e)->SetObjectArrayElement(e, args, i, v);
	}
	va_end(ap);
	return (*e)->CallStaticObjectMethod(e, runtime, invoke, self, args);
}

static jlong prim(JNIEnv *e, jobject r)
{
	return (*e)->ExceptionCheck(e) ? 0 : (*e)->CallStaticLongMethod(e, runtime, unbox, r);
}

static void V(JNIEnv *e, jobject s) { go(e, s, ""); }
static jboolean Z(JNIEnv *e, jobject s) { return (jboolean) prim(e, go(e, s, "")); }
static jint I(JNIEnv *e, jobject s) { return (jint) prim(e, go(e, s, "")); }
static void L_V(JNIEnv *e, jobject s, jobject a) { go(e, s, "L", a); }
static jobject L_L(JNIEnv *e, jobject s, jobject a) { return go(e, s, "L", a); }
static jobject I_L(JNIEnv *e, jobject s, jint a) { return go(e, s, "I", a); }
static jint I_I(JNIEnv *e, jobject s, jint a) { return (jint) prim(e, go(e, s, "I", a)); }
static jlong I_J(JNIEnv *e, jobject s, jint a) { return prim(e, go(e, s, "I", a)); }
static jboolean I_Z(JNIEnv *e, jobject s, jint a) { return (jboolean) prim(e, go(e, s, "I", a)); }
static jobject LLL_L(JNIEnv *e, jobject s, jobject a, jobject b, jobject c) { return go(e, s, "LLL", a, b, c); }
static jobject ILL_L(JNIEnv *e, jobject s, jint a, jobject b, jobject c) { return go(e, s, "ILL", a, b, c); }

static const struct { const char *shape; void *fn; } shapes[] = {
	{ "()V", V }, { "()Z", Z }, { "()I", I }, { "(L)V", L_V }, { "(L)L", L_L }, { "(I)L", I_L },
	{ "(I)I", I_I }, { "(I)J", I_J }, { "(I)Z", I_Z }, { "(LLL)L", LLL_L }, { "(ILL)L", ILL_L },
};

static jclass global(JNIEnv *e, const char *name)
{
	return (jclass) (*e)->NewGlobalRef(e, (*e)->FindClass(e, name));
}

JNIEXPORT void JNICALL Java_mono_android_Runtime_bind(JNIEnv *e, jclass rt, jclass type, jstring name,
		jstring signature, jstring shape)
{
	const char *n, *g, *k;
	void *fn = NULL;
	size_t i;
	if (runtime == NULL) {
		runtime = (jclass) (*e)->NewGlobalRef(e, rt);
		object = global(e, "java/lang/Object");
		integer = global(e, "java/lang/Integer");
		longc = global(e, "java/lang/Long");
		booleanc = global(e, "java/lang/Boolean");
		invoke = (*e)->GetStaticMethodID(e, rt, "invoke", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
		unbox = (*e)->GetStaticMethodID(e, rt, "unbox", "(Ljava/lang/Object;)J");
		intOf = (*e)->GetStaticMethodID(e, integer, "valueOf", "(I)Ljava/lang/Integer;");
		longOf = (*e)->GetStaticMethodID(e, longc, "valueOf", "(J)Ljava/lang/Long;");
		boolOf = (*e)->GetStaticMethodID(e, booleanc, "valueOf", "(Z)Ljava/lang/Boolean;");
	}
	k = (*e)->GetStringUTFChars(e, shape, NULL);
	for (i = 0; i < sizeof shapes / sizeof shapes[0]; i++)
		if (strcmp(shapes[i].shape, k) == 0)
			fn = shapes[i].fn;
	(*e)->ReleaseStringUTFChars(e, shape, k);
	n = (*e)->GetStringUTFChars(e, name, NULL);
	g = (*e)->GetStringUTFChars(e, signature, NULL);
	if (fn == NULL) {
		(*e)->ThrowNew(e, (*e)->FindClass(e, "java/lang/UnsatisfiedLinkError"), g);
	} else {
		JNINativeMethod m = { (char *) n, (char *) g, fn };
		(*e)->RegisterNatives(e, type, &m, 1);
	}
	(*e)->ReleaseStringUTFChars(e, name, n);
	(*e)->ReleaseStringUTFChars(e, signature, g);
}
