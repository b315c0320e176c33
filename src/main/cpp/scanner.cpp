// The app's native Scanner library: document outline detection, perspective crop and quarter
// turns for com.scanlibrary.ScanActivity and com.evlera.cameraview.demo.PicturePreviewActivity,
// with OpenCV. Pixels are reached through the Bitmap's own Java methods, so it needs no NDK.
#include <jni.h>
#include <opencv2/imgproc.hpp>
#include <algorithm>
#include <cmath>
#include <vector>

namespace {

struct JavaError {};

void check(JNIEnv *env) {
    if (env->ExceptionCheck()) throw JavaError();
}

// ARGB ints are BGRA bytes in memory, so the Mat takes them as they are.
cv::Mat toMat(JNIEnv *env, jobject bitmap) {
    jclass cls = env->GetObjectClass(bitmap);
    jint w = env->CallIntMethod(bitmap, env->GetMethodID(cls, "getWidth", "()I"));
    check(env);
    jint h = env->CallIntMethod(bitmap, env->GetMethodID(cls, "getHeight", "()I"));
    check(env);
    jintArray pixels = env->NewIntArray(w * h);
    check(env);
    env->CallVoidMethod(bitmap, env->GetMethodID(cls, "getPixels", "([IIIIIII)V"), pixels, 0, w, 0, 0, w, h);
    check(env);
    cv::Mat mat(h, w, CV_8UC4);
    env->GetIntArrayRegion(pixels, 0, w * h, reinterpret_cast<jint *>(mat.data));
    env->DeleteLocalRef(pixels);
    return mat;
}

jobject toBitmap(JNIEnv *env, const cv::Mat &bgra) {
    cv::Mat mat = bgra.isContinuous() ? bgra : bgra.clone();
    jint n = mat.cols * mat.rows;
    jintArray pixels = env->NewIntArray(n);
    check(env);
    env->SetIntArrayRegion(pixels, 0, n, reinterpret_cast<const jint *>(mat.data));
    jclass configCls = env->FindClass("android/graphics/Bitmap$Config");
    check(env);
    jobject argb = env->GetStaticObjectField(configCls, env->GetStaticFieldID(configCls, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    check(env);
    jclass bitmapCls = env->FindClass("android/graphics/Bitmap");
    check(env);
    jmethodID create = env->GetStaticMethodID(bitmapCls, "createBitmap", "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    check(env);
    jobject out = env->CallStaticObjectMethod(bitmapCls, create, pixels, mat.cols, mat.rows, argb);
    check(env);
    return out;
}

void rethrow(JNIEnv *env, const char *what) {
    if (env->ExceptionCheck()) return;
    env->ThrowNew(env->FindClass("java/lang/RuntimeException"), what);
}

// The largest convex four-cornered contour of a binary picture that covers at least a tenth of it,
// short of the picture's own frame.
bool largestQuad(const cv::Mat &binary, std::vector<cv::Point> &best) {
    std::vector<std::vector<cv::Point>> contours;
    cv::findContours(binary, contours, cv::RETR_LIST, cv::CHAIN_APPROX_SIMPLE);
    double bestArea = binary.rows * binary.cols * 0.1;
    double frameArea = (binary.rows - 1) * (binary.cols - 1) * 0.98;
    bool found = false;
    for (const auto &contour : contours) {
        std::vector<cv::Point> approx;
        cv::approxPolyDP(contour, approx, cv::arcLength(contour, true) * 0.02, true);
        double area = std::fabs(cv::contourArea(approx));
        if (approx.size() == 4 && cv::isContourConvex(approx) && area > bestArea && area < frameArea) {
            bestArea = area;
            best = approx;
            found = true;
        }
    }
    return found;
}

jfloatArray points(JNIEnv *env, jobject bitmap) {
    cv::Mat bgra = toMat(env, bitmap);
    cv::Mat grey, blurred, edges, binary;
    cv::cvtColor(bgra, grey, cv::COLOR_BGRA2GRAY);
    cv::GaussianBlur(grey, blurred, cv::Size(5, 5), 0);
    std::vector<cv::Point> quad;
    cv::Canny(blurred, edges, 50, 150);
    cv::dilate(edges, edges, cv::Mat(), cv::Point(-1, -1), 1);
    bool found = largestQuad(edges, quad);
    if (!found) {
        cv::threshold(blurred, binary, 0, 255, cv::THRESH_BINARY | cv::THRESH_OTSU);
        found = largestQuad(binary, quad);
    }
    float w = static_cast<float>(bgra.cols), h = static_cast<float>(bgra.rows);
    float result[8] = {0, w, 0, w, 0, 0, h, h};
    if (found) {
        for (int i = 0; i < 4; i++) {
            result[i] = static_cast<float>(quad[i].x);
            result[i + 4] = static_cast<float>(quad[i].y);
        }
    }
    jfloatArray out = env->NewFloatArray(8);
    check(env);
    env->SetFloatArrayRegion(out, 0, 8, result);
    return out;
}

// Corners in the order top-left, top-right, bottom-left, bottom-right.
jobject scanned(JNIEnv *env, jobject bitmap, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
    cv::Mat bgra = toMat(env, bitmap);
    cv::Point2f tl(x1, y1), tr(x2, y2), bl(x3, y3), br(x4, y4);
    float width = std::max(cv::norm(tr - tl), cv::norm(br - bl));
    float height = std::max(cv::norm(bl - tl), cv::norm(br - tr));
    int w = std::max(1, static_cast<int>(std::lround(width)));
    int h = std::max(1, static_cast<int>(std::lround(height)));
    cv::Point2f from[4] = {tl, tr, br, bl};
    cv::Point2f to[4] = {{0, 0}, {static_cast<float>(w - 1), 0}, {static_cast<float>(w - 1), static_cast<float>(h - 1)}, {0, static_cast<float>(h - 1)}};
    cv::Mat out;
    cv::warpPerspective(bgra, out, cv::getPerspectiveTransform(from, to), cv::Size(w, h));
    return toBitmap(env, out);
}

jobject turned(JNIEnv *env, jobject bitmap, int rotation) {
    cv::Mat out;
    cv::rotate(toMat(env, bitmap), out, rotation);
    return toBitmap(env, out);
}

template <typename F>
auto guard(JNIEnv *env, F f) -> decltype(f()) {
    try {
        return f();
    } catch (const JavaError &) {
    } catch (const cv::Exception &e) {
        rethrow(env, e.what());
    } catch (const std::exception &e) {
        rethrow(env, e.what());
    }
    return nullptr;
}

}  // namespace

extern "C" {

JNIEXPORT jfloatArray JNICALL Java_com_scanlibrary_ScanActivity_getPoints(JNIEnv *env, jobject, jobject bitmap) {
    return guard(env, [&] { return points(env, bitmap); });
}

JNIEXPORT jobject JNICALL Java_com_scanlibrary_ScanActivity_getScannedBitmap(JNIEnv *env, jobject, jobject bitmap,
        jfloat x1, jfloat y1, jfloat x2, jfloat y2, jfloat x3, jfloat y3, jfloat x4, jfloat y4) {
    return guard(env, [&] { return scanned(env, bitmap, x1, y1, x2, y2, x3, y3, x4, y4); });
}

JNIEXPORT jfloatArray JNICALL Java_com_evlera_cameraview_demo_PicturePreviewActivity_getPoints(JNIEnv *env, jobject, jobject bitmap) {
    return guard(env, [&] { return points(env, bitmap); });
}

JNIEXPORT jobject JNICALL Java_com_evlera_cameraview_demo_PicturePreviewActivity_getScannedBitmap(JNIEnv *env, jobject, jobject bitmap,
        jfloat x1, jfloat y1, jfloat x2, jfloat y2, jfloat x3, jfloat y3, jfloat x4, jfloat y4) {
    return guard(env, [&] { return scanned(env, bitmap, x1, y1, x2, y2, x3, y3, x4, y4); });
}

JNIEXPORT jobject JNICALL Java_com_evlera_cameraview_demo_PicturePreviewActivity_getFlipRightBitmap(JNIEnv *env, jobject, jobject bitmap) {
    return guard(env, [&] { return turned(env, bitmap, cv::ROTATE_90_CLOCKWISE); });
}

JNIEXPORT jobject JNICALL Java_com_evlera_cameraview_demo_PicturePreviewActivity_getFlipLeftBitmap(JNIEnv *env, jobject, jobject bitmap) {
    return guard(env, [&] { return turned(env, bitmap, cv::ROTATE_90_COUNTERCLOCKWISE); });
}

}  // extern "C"
