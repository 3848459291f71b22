// jnibitmap: PaintActivity's flood fill, over the pixels of the Bitmap's getPixels/setPixels.
#include <jni.h>
#include <stdlib.h>
#include <string.h>

// the work buffers of the picture, kept from fill to fill until constructor() resets them
static int *queue, size;
static unsigned char *visited;

static int isBorder(jint color, jint border, int tolerance) {
    for (int shift = 0; shift < 24; shift += 8) {
        if (abs(((color >> shift) & 0xFF) - ((border >> shift) & 0xFF)) > tolerance) {
            return 0;
        }
    }
    return 1;
}

static void reset(void) {
    free(queue);
    free(visited);
    queue = NULL;
    visited = NULL;
    size = 0;
}

JNIEXPORT void JNICALL Java_io_dordavan_com_coloringbook_activities_PaintActivity_constructor(JNIEnv *env, jobject thiz) {
    reset();
}

static void pixels(JNIEnv *env, jobject bitmap, const char *name, jintArray array, int width, int height) {
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), name, "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, method, array, 0, width, 0, 0, width, height);
}

JNIEXPORT void JNICALL Java_io_dordavan_com_coloringbook_activities_PaintActivity_floodFill(JNIEnv *env,
        jobject thiz, jobject bitmap, jint x, jint y, jint fillColor, jint borderColor, jint tolerance) {
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    int width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    int height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    if (size != width * height) {
        reset();
        size = width * height;
        queue = malloc(size * sizeof(int));
        visited = malloc(size);
    }
    jintArray array = (*env)->NewIntArray(env, size);
    pixels(env, bitmap, "getPixels", array, width, height);
    jint *pixel = (*env)->GetIntArrayElements(env, array, NULL);

    // breadth first over the 4-connected pixels that are not border
    int head = 0, tail = 0;
    memset(visited, 0, size);
    if (x >= 0 && y >= 0 && x < width && y < height && !isBorder(pixel[y * width + x], borderColor, tolerance)) {
        queue[tail++] = y * width + x;
        visited[y * width + x] = 1;
    }
    while (head < tail) {
        int p = queue[head++];
        int neighbours[4] = {p % width ? p - 1 : -1, (p + 1) % width ? p + 1 : -1, p - width, p + width};
        pixel[p] = fillColor;
        for (int i = 0; i < 4; i++) {
            int n = neighbours[i];
            if (n >= 0 && n < size && !visited[n] && !isBorder(pixel[n], borderColor, tolerance)) {
                visited[n] = 1;
                queue[tail++] = n;
            }
        }
    }

    (*env)->ReleaseIntArrayElements(env, array, pixel, 0);
    pixels(env, bitmap, "setPixels", array, width, height);
    (*env)->DeleteLocalRef(env, array);
}
