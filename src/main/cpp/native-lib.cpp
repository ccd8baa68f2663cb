// JNI side of MainActivity.startNodeWithArguments: starts the Node engine (libnode) with the given
// arguments and returns its exit code when the Node program ends.
#include <jni.h>
#include <node.h>

#include <cstdlib>
#include <cstring>

extern "C" JNIEXPORT jint JNICALL
Java_com_zenrilio_mobile_1worker_MainActivity_startNodeWithArguments(JNIEnv *env, jclass, jobjectArray arguments) {
  jsize argc = env->GetArrayLength(arguments);

  // Node expects its arguments to lie next to each other in memory, as the C runtime gives them.
  size_t size = 0;
  for (jsize i = 0; i < argc; i++) {
    jstring argument = (jstring) env->GetObjectArrayElement(arguments, i);
    size += env->GetStringUTFLength(argument) + 1;
    env->DeleteLocalRef(argument);
  }
  char *buffer = (char *) calloc(size, sizeof(char));
  char **argv = (char **) calloc(argc, sizeof(char *));
  char *current = buffer;
  for (jsize i = 0; i < argc; i++) {
    jstring argument = (jstring) env->GetObjectArrayElement(arguments, i);
    const char *text = env->GetStringUTFChars(argument, nullptr);
    strcpy(current, text);
    argv[i] = current;
    current += strlen(text) + 1;
    env->ReleaseStringUTFChars(argument, text);
    env->DeleteLocalRef(argument);
  }

  jint exitCode = node::Start(argc, argv);
  free(argv);
  free(buffer);
  return exitCode;
}
