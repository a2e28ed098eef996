/*
 * Native methods of javax.rcm.CpuManager and javax.rcm.LinuxNativeOperations, through JVMTI.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <jvmti.h>
#include <sys/syscall.h>
#include <unistd.h>

/* Result codes of CpuManager.NATIVE_RESULT_CODE */
#define RESULT_OK 0
#define RESULT_THREAD_NOT_ALIVE 1
#define RESULT_THREAD_SUSPENDED 2

static jvmtiEnv *jvmti;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvmtiCapabilities capabilities = {0};
    if ((*vm)->GetEnv(vm, (void **) &jvmti, JVMTI_VERSION_1_2) != JNI_OK) {
        return JNI_ERR;
    }
    capabilities.can_suspend = 1;
    capabilities.can_signal_thread = 1;
    capabilities.can_get_thread_cpu_time = 1;
    if ((*jvmti)->AddCapabilities(jvmti, &capabilities) != JVMTI_ERROR_NONE) {
        return JNI_ERR;
    }
    return JNI_VERSION_1_8;
}

JNIEXPORT jint JNICALL Java_javax_rcm_CpuManager__1suspendThread(JNIEnv *env, jclass cls, jobject thread) {
    switch ((*jvmti)->SuspendThread(jvmti, thread)) {
    case JVMTI_ERROR_THREAD_NOT_ALIVE:
        return RESULT_THREAD_NOT_ALIVE;
    case JVMTI_ERROR_THREAD_SUSPENDED:
        return RESULT_THREAD_SUSPENDED;
    default:
        return RESULT_OK;
    }
}

JNIEXPORT void JNICALL Java_javax_rcm_CpuManager__1resumeThread(JNIEnv *env, jclass cls, jobject thread) {
    (*jvmti)->ResumeThread(jvmti, thread);
}

JNIEXPORT void JNICALL Java_javax_rcm_CpuManager__1stopThread(JNIEnv *env, jclass cls, jobject thread,
        jobject exception) {
    (*jvmti)->StopThread(jvmti, thread, exception);
}

JNIEXPORT jlong JNICALL Java_javax_rcm_CpuManager__1getThreadCpuTime(JNIEnv *env, jclass cls, jobject thread) {
    jlong nanos = 0;
    (*jvmti)->GetThreadCpuTime(jvmti, thread, &nanos);
    return nanos;
}

JNIEXPORT jint JNICALL Java_javax_rcm_LinuxNativeOperations_getProcessId(JNIEnv *env, jclass cls) {
    return getpid();
}

JNIEXPORT jint JNICALL Java_javax_rcm_LinuxNativeOperations_getThreadId(JNIEnv *env, jclass cls) {
    return (jint) syscall(SYS_gettid);
}
