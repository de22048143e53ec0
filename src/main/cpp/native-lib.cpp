// native-lib: PDF optimization for OriginalPDFViewActivity, built on qpdf.
// Page images are handed to the activity (processImageData) for scaling and
// re-encoding; the results are written back when they are smaller.
#include <jni.h>

#include <qpdf/Buffer.hh>
#include <qpdf/Pl_Buffer.hh>
#include <qpdf/Pl_Flate.hh>
#include <qpdf/QPDF.hh>
#include <qpdf/QPDFPageDocumentHelper.hh>
#include <qpdf/QPDFPageObjectHelper.hh>
#include <qpdf/QPDFWriter.hh>

#include <algorithm>
#include <atomic>
#include <cmath>
#include <cstdint>
#include <cstdio>
#include <exception>
#include <set>
#include <stdexcept>
#include <string>
#include <vector>

namespace {

std::atomic<bool> g_cancel{false};
struct Cancelled {};

struct Ctx {
    JNIEnv* env;
    jobject obj;
    jmethodID progress, process;
    jfieldID field;
    std::string cm;
    int quality, res;
};

// Java string -> standard UTF-8 (JNI's own UTF form differs for non-BMP characters).
std::string jstr(JNIEnv* env, jstring s) {
    std::string r;
    if (!s) return r;
    jsize n = env->GetStringLength(s);
    std::vector<jchar> u(n);
    env->GetStringRegion(s, 0, n, u.data());
    for (jsize i = 0; i < n; ++i) {
        uint32_t c = u[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000)
            c = 0x10000 + ((c - 0xD800) << 10) + (u[++i] - 0xDC00);
        if (c < 0x80) {
            r += char(c);
        } else if (c < 0x800) {
            r += char(0xC0 | c >> 6);
            r += char(0x80 | (c & 63));
        } else if (c < 0x10000) {
            r += char(0xE0 | c >> 12);
            r += char(0x80 | (c >> 6 & 63));
            r += char(0x80 | (c & 63));
        } else {
            r += char(0xF0 | c >> 18);
            r += char(0x80 | (c >> 12 & 63));
            r += char(0x80 | (c >> 6 & 63));
            r += char(0x80 | (c & 63));
        }
    }
    return r;
}

// True (and cleared) if the last JNI call left a Java exception pending.
bool failed(JNIEnv* env) {
    if (!env->ExceptionCheck()) return false;
    env->ExceptionClear();
    return true;
}

std::string deflate(std::string const& in) {
    Pl_Buffer buf("image");
    Pl_Flate fl("image flate", &buf, Pl_Flate::a_deflate);
    fl.write(reinterpret_cast<unsigned char const*>(in.data()), in.size());
    fl.finish();
    auto b = buf.getBufferSharedPointer();
    return std::string(reinterpret_cast<char const*>(b->getBuffer()), b->getSize());
}

// Components of an image colour space Android can take: gray 1, RGB 3, else 0.
int components(QPDFObjectHandle cs) {
    if (cs.isNameAndEquals("/DeviceGray")) return 1;
    if (cs.isNameAndEquals("/DeviceRGB")) return 3;
    if (cs.isArray() && cs.getArrayNItems() == 2 && cs.getArrayItem(0).isNameAndEquals("/ICCBased") &&
        cs.getArrayItem(1).isStream()) {
        auto n = cs.getArrayItem(1).getDict().getKey("/N");
        int k = n.isInteger() ? n.getIntValueAsInt() : 0;
        return (k == 1 || k == 3) ? k : 0;
    }
    return 0;
}

// A missing /Decode or the default [0 1 ...] one.
bool defaultDecode(QPDFObjectHandle d, int n) {
    if (d.isNull()) return true;
    if (!d.isArray() || d.getArrayNItems() != 2 * n) return false;
    for (int i = 0; i < 2 * n; ++i) {
        double v;
        if (!d.getArrayItem(i).getValueAsNumber(v) || v != (i & 1)) return false;
    }
    return true;
}

// 24-bit BMP (bottom-up, BGR, rows padded to 4 bytes) from 8-bit gray or RGB samples.
std::string bmp(unsigned char const* p, int w, int h, int nc) {
    size_t row = (size_t(w) * 3 + 3) & ~size_t(3), size = 54 + row * h;
    std::string b(size, '\0');
    auto put = [&b](size_t o, uint32_t v, int n) {
        for (int i = 0; i < n; ++i) b[o + i] = char(v >> (8 * i));
    };
    b[0] = 'B';
    b[1] = 'M';
    put(2, uint32_t(size), 4);
    put(10, 54, 4);
    put(14, 40, 4);
    put(18, w, 4);
    put(22, h, 4);
    put(26, 1, 2);
    put(28, 24, 2);
    put(34, uint32_t(row * h), 4);
    for (int y = 0; y < h; ++y) {
        unsigned char const* s = p + size_t(y) * w * nc;
        char* d = &b[54 + row * (h - 1 - y)];
        for (int x = 0; x < w; ++x, s += nc, d += 3) {
            d[0] = char(s[nc == 3 ? 2 : 0]);
            d[1] = char(s[nc == 3 ? 1 : 0]);
            d[2] = char(s[0]);
        }
    }
    return b;
}

// Hands one image to the activity and writes back the result when it is smaller.
void processImage(Ctx& c, QPDFObjectHandle img, int page, double pw, double ph) {
    if (!img.isStream() || !img.isImage()) return;  // also skips image masks
    auto d = img.getDict();
    auto W = d.getKey("/Width"), H = d.getKey("/Height"), bpc = d.getKey("/BitsPerComponent");
    if (!W.isInteger() || !H.isInteger() || !bpc.isInteger() || bpc.getIntValue() != 8) return;
    long long iw = W.getIntValue(), ih = H.getIntValue();
    if (iw <= 0 || ih <= 0 || iw > 0xFFFF || ih > 0xFFFF || iw * ih * 3 > 0x7FFF0000LL) return;
    int nc = components(d.getKey("/ColorSpace"));
    if (!nc || !defaultDecode(d.getKey("/Decode"), nc)) return;

    auto filter = d.getKey("/Filter");
    if (filter.isArray() && filter.getArrayNItems() == 1) filter = filter.getArrayItem(0);
    auto raw = img.getRawStreamData();
    std::string buf2;
    if (filter.isNameAndEquals("/DCTDecode")) {
        buf2.assign(reinterpret_cast<char const*>(raw->getBuffer()), raw->getSize());
    } else {
        std::shared_ptr<Buffer> s;
        try {
            s = img.getStreamData(qpdf_dl_generalized);  // throws for JPX, JBIG2, CCITT...
        } catch (std::exception&) {
            return;
        }
        if (s->getSize() < size_t(iw * ih * nc)) return;
        buf2 = bmp(s->getBuffer(), int(iw), int(ih), nc);
    }
    if (buf2.empty()) return;

    // Largest size with at most `res` ppi when drawn over the whole page.
    double scale = 1;
    if (c.res > 0 && pw > 0 && ph > 0)
        scale = std::min({1.0, pw / 72 * c.res / iw, ph / 72 * c.res / ih});
    int nw = std::max(1, int(std::floor(iw * scale + 1e-6)));
    int nh = std::max(1, int(std::floor(ih * scale + 1e-6)));

    JNIEnv* env = c.env;
    jbyteArray jb = env->NewByteArray(jsize(buf2.size()));
    if (!jb) {
        failed(env);
        return;
    }
    env->SetByteArrayRegion(jb, 0, jsize(buf2.size()), reinterpret_cast<jbyte const*>(buf2.data()));
    env->SetObjectField(c.obj, c.field, nullptr);  // no stale result if the callback fails early
    env->CallVoidMethod(c.obj, c.process, jint(page), jint(c.quality), jint(nc), jint(iw), jint(ih),
                        jint(nw), jint(nh), jb);
    env->DeleteLocalRef(jb);
    if (failed(env)) return;
    auto out = static_cast<jbyteArray>(env->GetObjectField(c.obj, c.field));
    if (!out) return;
    std::string r(size_t(env->GetArrayLength(out)), '\0');
    if (!r.empty()) env->GetByteArrayRegion(out, 0, jsize(r.size()), reinterpret_cast<jbyte*>(&r[0]));
    env->DeleteLocalRef(out);

    // processImageData gives raw 1-byte gray samples for one-component output, else JPEG.
    size_t px = size_t(nw) * nh;
    bool jpeg = r.size() > 3 && uint8_t(r[0]) == 0xFF && uint8_t(r[1]) == 0xD8 && uint8_t(r[2]) == 0xFF;
    bool mono = c.cm == "Mono";
    bool expectRaw = nc == 1 || mono || c.cm == "Gray";
    std::string data, f = "/FlateDecode", cs = "/DeviceGray";
    int bits = 8;
    if (r.size() == px && (expectRaw || !jpeg)) {
        if (mono) {
            size_t row = (size_t(nw) + 7) / 8;
            std::string packed(row * nh, '\0');
            for (int y = 0; y < nh; ++y)
                for (int x = 0; x < nw; ++x)
                    if (uint8_t(r[size_t(y) * nw + x]) >= 128) packed[y * row + x / 8] |= char(0x80 >> (x % 8));
            r.swap(packed);
            bits = 1;
        }
        data = deflate(r);
    } else if (jpeg) {
        data.swap(r);
        f = "/DCTDecode";
        cs = "/DeviceRGB";
    } else {
        return;
    }
    if (data.size() >= raw->getSize()) return;

    img.replaceStreamData(data, QPDFObjectHandle::newName(f), QPDFObjectHandle::newNull());
    d.replaceKey("/Width", QPDFObjectHandle::newInteger(nw));
    d.replaceKey("/Height", QPDFObjectHandle::newInteger(nh));
    d.replaceKey("/ColorSpace", QPDFObjectHandle::newName(cs));
    d.replaceKey("/BitsPerComponent", QPDFObjectHandle::newInteger(bits));
    d.removeKey("/Decode");
    if (d.getKey("/Mask").isArray()) d.removeKey("/Mask");  // colour-key values no longer apply
}

}  // namespace

extern "C" JNIEXPORT void JNICALL
Java_com_DalneNor_PDFOptim_ui_pdf_OriginalPDFViewActivity_callOptimFromJNI(
    JNIEnv* env, jobject obj, jstring jsrc, jstring jdest, jstring jpw, jstring jcm, jint quality,
    jint resolution, jstring jlevel) {
    g_cancel = false;
    int status = 2;
    jclass cls = env->GetObjectClass(obj);
    std::string dest = jstr(env, jdest);
    try {
        std::string src = jstr(env, jsrc), pw = jstr(env, jpw), level = jstr(env, jlevel);
        Ctx c{env, obj, nullptr, nullptr, nullptr, jstr(env, jcm), int(quality), int(resolution)};
        c.progress = env->GetMethodID(cls, "setProgressValue", "(I)V");
        c.process = env->GetMethodID(cls, "processImageData", "(IIIIIII[B)V");
        c.field = env->GetFieldID(cls, "imageByteArray", "[B");
        if (failed(env) || !c.progress || !c.process || !c.field) throw std::runtime_error("JNI lookup");

        Pl_Flate::setCompressionLevel(9);
        QPDF pdf;
        pdf.setSuppressWarnings(true);
        pdf.processFile(src.c_str(), pw.c_str());
        auto pages = QPDFPageDocumentHelper(pdf).getAllPages();
        std::set<QPDFObjGen> seen;
        int n = 0;
        for (auto& page : pages) {
            if (g_cancel) throw Cancelled();
            env->CallVoidMethod(obj, c.progress, jint(++n));
            failed(env);
            auto box = page.getMediaBox().getArrayAsRectangle();
            double pageW = std::fabs(box.urx - box.llx), pageH = std::fabs(box.ury - box.lly);
            page.forEachImage(true, [&](QPDFObjectHandle& img, QPDFObjectHandle&, std::string const&) {
                if (!seen.insert(img.getObjGen()).second) return;
                try {
                    processImage(c, img, n, pageW, pageH);
                } catch (std::exception&) {
                    failed(env);  // this image stays as it is
                }
            });
        }
        if (g_cancel) throw Cancelled();

        {
            QPDFWriter w(pdf, dest.c_str());  // keeps the source's encryption by default
            // An explicit decode level other than none would make QPDFWriter drop the
            // encryption; Medium/High rely on its default (generalized) instead.
            if (level == "Low") {
                w.setCompressStreams(true);
                w.setDecodeLevel(qpdf_dl_none);
            } else if (level == "Medium" || level == "High") {
                w.setCompressStreams(true);
                w.setRecompressFlate(true);
            } else {
                w.setStreamDataMode(qpdf_s_preserve);
            }
            if (level == "High") w.setObjectStreamMode(qpdf_o_generate);
            w.write();
        }
        env->CallVoidMethod(obj, c.progress, jint(pages.size() + 1));
        failed(env);
        status = 0;
    } catch (Cancelled&) {
        status = 1;
    } catch (...) {
        status = 2;
    }
    failed(env);
    if (status != 0) std::remove(dest.c_str());
    jmethodID done = env->GetMethodID(cls, "PDFOptimOperationCompleteNotification",
                                      "(Ljava/lang/String;Ljava/lang/String;III)V");
    if (!done) return;  // NoSuchMethodError stays pending for the caller
    env->CallVoidMethod(obj, done, jdest, jpw, jint(status), quality, resolution);
    failed(env);
}

extern "C" JNIEXPORT void JNICALL
Java_com_DalneNor_PDFOptim_ui_pdf_OriginalPDFViewActivity_cancelProgressFromJNI(JNIEnv*, jobject) {
    g_cancel = true;
}
