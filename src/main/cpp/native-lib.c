/*
 * native-lib: the JNI side of MP3ToPCMUtil, ParsePAUFile and PAUFileCreateO.
 *
 * .pau layout, as ParsePAUFile.startParse reads it (offsets in bytes):
 *   0   8  identification "zzcf1229" (FileBreakPointHeader)
 *   8   4  version, big-endian            12  4  secret key size, big-endian
 *   16  4  signature size, big-endian     20  4  recommended count, LITTLE-endian
 *   24  4  total count, LITTLE-endian     28  8  update time (ms), big-endian
 *   36  220 reserved                      256 90 story name (zeros)
 *   346 4 x 6 node id, story id, source file size, audio length (ms), sample rate,
 *       channel count, all big-endian
 *   370 74 reserved
 *   444 4 x 4 threshold, voiced-segment count, sentence length (ms), average volume, big-endian
 *   460 52 reserved
 *   512 recommended records, then total records: 16 bytes each, four LITTLE-endian ints
 *       (order, time ms, pause time ms, is artificial); the reader divides both times by 10
 *   then the end mark 5527 as a big-endian int (FileBreakPointGenerator.writeEnd)
 * Key and signature are empty (sizes 0), as FileBreakPointHeader leaves them.
 */
#include <jni.h>
#include <mpg123.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>

#define PAU_HEAD_SIZE 512
#define PAU_POINT_SIZE 16
#define PAU_END_MARK 5527
#define BREAK_POINT_CLASS "com/fenromex/story/mobile/android/entity/BreakPoint"

typedef struct {
    int order;
    int time;
    int pause_time;
    int is_artificial;
} pau_point;

typedef struct {
    pau_point *p;
    int n;
    int cap;
} point_list;

typedef struct {
    int file_size;
    int audio_ms;
    int sample_rate;
    int channels;
    int threshold;
    int voiced_count;
    int sentence_ms;
    int average_volume;
} pau_info;

static int list_add(point_list *l, int order, int time, int pause_time, int is_artificial) {
    if (l->n == l->cap) {
        int cap = l->cap ? l->cap * 2 : 64;
        pau_point *p = realloc(l->p, sizeof(pau_point) * cap);
        if (p == NULL) {
            return -1;
        }
        l->p = p;
        l->cap = cap;
    }
    l->p[l->n].order = order;
    l->p[l->n].time = time;
    l->p[l->n].pause_time = pause_time;
    l->p[l->n].is_artificial = is_artificial;
    l->n++;
    return 0;
}

/* ------------------------------------------------------------------ PAU file */

static void put_be32(unsigned char *b, unsigned int v) {
    b[0] = v >> 24;
    b[1] = v >> 16;
    b[2] = v >> 8;
    b[3] = v;
}

static void put_le32(unsigned char *b, unsigned int v) {
    b[0] = v;
    b[1] = v >> 8;
    b[2] = v >> 16;
    b[3] = v >> 24;
}

static int get_le32(const unsigned char *b) {
    return (int) ((unsigned int) b[0] | (unsigned int) b[1] << 8 | (unsigned int) b[2] << 16 | (unsigned int) b[3] << 24);
}

static int write_pau(const char *path, const pau_point *recom, int recom_count,
                     const pau_point *total, int total_count, const pau_info *info) {
    static const unsigned char ident[8] = {122, 122, 99, 102, 49, 50, 50, 57};
    unsigned char head[PAU_HEAD_SIZE];
    unsigned char rec[PAU_POINT_SIZE];
    struct timeval tv;
    unsigned long long now;
    int i;
    int ok;
    FILE *f;

    memset(head, 0, sizeof(head));
    memcpy(head, ident, sizeof(ident));
    put_le32(head + 20, recom_count);
    put_le32(head + 24, total_count);
    gettimeofday(&tv, NULL);
    now = (unsigned long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
    put_be32(head + 28, (unsigned int) (now >> 32));
    put_be32(head + 32, (unsigned int) now);
    put_be32(head + 354, info->file_size);
    put_be32(head + 358, info->audio_ms);
    put_be32(head + 362, info->sample_rate);
    put_be32(head + 366, info->channels);
    put_be32(head + 444, info->threshold);
    put_be32(head + 448, info->voiced_count);
    put_be32(head + 452, info->sentence_ms);
    put_be32(head + 456, info->average_volume);

    f = fopen(path, "wb");
    if (f == NULL) {
        return -1;
    }
    ok = fwrite(head, 1, sizeof(head), f) == sizeof(head);
    for (i = 0; ok && i < recom_count + total_count; i++) {
        const pau_point *p = i < recom_count ? &recom[i] : &total[i - recom_count];
        put_le32(rec, p->order);
        put_le32(rec + 4, p->time);
        put_le32(rec + 8, p->pause_time);
        put_le32(rec + 12, p->is_artificial);
        ok = fwrite(rec, 1, sizeof(rec), f) == sizeof(rec);
    }
    if (ok) {
        put_be32(rec, PAU_END_MARK);
        ok = fwrite(rec, 1, 4, f) == 4;
    }
    if (fclose(f) != 0) {
        ok = 0;
    }
    return ok ? 0 : -1;
}

/* Reads one list of the file: which 0 = recommended, 1 = total. Same checks as startParse. */
static int read_pau(const char *path, int which, point_list *out) {
    unsigned char head[PAU_HEAD_SIZE];
    unsigned char rec[PAU_POINT_SIZE];
    struct stat st;
    int recom_count;
    int total_count;
    int i;
    FILE *f;

    if (stat(path, &st) != 0 || (f = fopen(path, "rb")) == NULL) {
        return -1;
    }
    memset(head, 0, sizeof(head));
    if (fread(head, 1, sizeof(head), f) == 0) {
        fclose(f);
        return -1;
    }
    recom_count = get_le32(head + 20);
    total_count = get_le32(head + 24);
    if (recom_count < 0 || total_count < 0
            || ((long long) recom_count + total_count) * PAU_POINT_SIZE > (long long) st.st_size - PAU_HEAD_SIZE
            || (which == 1 && fseek(f, (long) recom_count * PAU_POINT_SIZE, SEEK_CUR) != 0)) {
        fclose(f);
        return -1;
    }
    for (i = 0; i < (which == 0 ? recom_count : total_count); i++) {
        if (fread(rec, 1, sizeof(rec), f) != sizeof(rec)
                || list_add(out, get_le32(rec), get_le32(rec + 4), get_le32(rec + 8), get_le32(rec + 12)) != 0) {
            fclose(f);
            return -1;
        }
    }
    fclose(f);
    return 0;
}

/* ------------------------------------------------------------ pause finding */

/*
 * The MP3 is cut into blocks of block_size frames. A block is quiet when the mean absolute
 * amplitude of its samples is below yuzhi. A pause starts at a quiet block and ends where a run
 * of sum_block loud blocks begins (shorter loud runs stay inside the pause). A pause between two
 * stretches of sound that lasts at least cha x 10 ms becomes a break point at its middle. Of
 * these, the recommended points are spaced at least jiange x 100 ms apart.
 */
typedef struct {
    int rate;
    int channels;
    int block_frames;
    int yuzhi;
    int sum_block;
    int min_pause_10ms;
    long long min_pause_frames;
    long long frames;
    long long block_start;
    long long block_sum;
    int block_len;
    int had_sound;
    int in_pause;
    long long pause_start;
    int loud_run;
    long long loud_start;
    long long abs_total;
    long long sample_total;
    int failed;
    point_list total;
} analyser;

static int frames_to_ms(const analyser *a, long long frames) {
    return (int) (frames * 1000 / a->rate);
}

static void end_block(analyser *a) {
    long long samples = (long long) a->block_len * a->channels;
    int quiet = a->block_sum < (long long) a->yuzhi * samples;

    if (quiet) {
        if (!a->in_pause) {
            a->in_pause = 1;
            a->pause_start = a->block_start;
        }
        a->loud_run = 0;
    } else if (a->in_pause) {
        if (a->loud_run == 0) {
            a->loud_start = a->block_start;
        }
        if (++a->loud_run >= a->sum_block) {
            long long len = a->loud_start - a->pause_start;
            if (a->had_sound && len >= a->min_pause_frames
                    && list_add(&a->total, a->total.n, frames_to_ms(a, a->pause_start + len / 2),
                                frames_to_ms(a, len), 0) != 0) {
                a->failed = 1;
            }
            a->in_pause = 0;
            a->loud_run = 0;
            a->had_sound = 1;
        }
    } else {
        a->had_sound = 1;
    }
    a->block_start += a->block_len;
    a->block_sum = 0;
    a->block_len = 0;
}

static void feed(analyser *a, const short *pcm, size_t frames) {
    size_t i;
    int c;

    for (i = 0; i < frames; i++) {
        for (c = 0; c < a->channels; c++) {
            int s = pcm[i * a->channels + c];
            a->block_sum += s < 0 ? -s : s;
            a->abs_total += s < 0 ? -s : s;
        }
        a->sample_total += a->channels;
        a->frames++;
        if (++a->block_len == a->block_frames) {
            end_block(a);
        }
    }
}

/* Picks the longest pause among the points from last + gap up to last + 3 x gap. */
static int recommend(const point_list *total, int gap_ms, point_list *out) {
    int last_time = 0;
    int k = 0;

    for (;;) {
        int best;
        int end;
        while (k < total->n && total->p[k].time < last_time + gap_ms) {
            k++;
        }
        if (k == total->n) {
            return 0;
        }
        best = k;
        end = last_time + 3 * gap_ms;
        for (k++; k < total->n && total->p[k].time <= end; k++) {
            if (total->p[k].pause_time > total->p[best].pause_time) {
                best = k;
            }
        }
        if (list_add(out, out->n, total->p[best].time, total->p[best].pause_time, 0) != 0) {
            return -1;
        }
        last_time = total->p[best].time;
        k = best + 1;
    }
}

/*
 * Decodes path to 16-bit PCM. With an analyser, the PCM is analysed; with pcm_out, it is written
 * there. Returns NULL or an error text.
 */
static const char *decode(const char *path, analyser *a, FILE *pcm_out) {
    short buf[8192];
    mpg123_handle *mh;
    const long *rates;
    size_t rate_count;
    size_t i;
    size_t done;
    long rate;
    int channels;
    int encoding;
    int err;
    const char *result = NULL;

    mpg123_init();
    mh = mpg123_new(NULL, &err);
    if (mh == NULL) {
        return "decoder error";
    }
    mpg123_param(mh, MPG123_ADD_FLAGS, MPG123_QUIET, 0);
    mpg123_rates(&rates, &rate_count);
    mpg123_format_none(mh);
    for (i = 0; i < rate_count; i++) {
        mpg123_format(mh, rates[i], MPG123_MONO | MPG123_STEREO, MPG123_ENC_SIGNED_16);
    }
    if (mpg123_open(mh, path) != MPG123_OK || mpg123_getformat(mh, &rate, &channels, &encoding) != MPG123_OK) {
        mpg123_delete(mh);
        return "open mp3 error";
    }
    if (a != NULL) {
        a->rate = (int) rate;
        a->channels = channels;
        a->min_pause_frames = (long long) a->min_pause_10ms * rate / 100;
    }
    for (;;) {
        err = mpg123_read(mh, (unsigned char *) buf, sizeof(buf), &done);
        if (err == MPG123_NEW_FORMAT) {
            mpg123_getformat(mh, &rate, &channels, &encoding);
            if (a != NULL) {
                a->channels = channels;
            }
            continue;
        }
        if (done > 0) {
            if (a != NULL) {
                feed(a, buf, done / sizeof(short) / a->channels);
            }
            if (pcm_out != NULL && fwrite(buf, 1, done, pcm_out) != done) {
                result = "write pcm error";
                break;
            }
        }
        if (err == MPG123_DONE) {
            break;
        }
        if (err != MPG123_OK) {
            result = "decode error";
            break;
        }
    }
    mpg123_close(mh);
    mpg123_delete(mh);
    return result;
}

/* ----------------------------------------------------------------- JNI glue */

/* The path as java.io.File names it: String.getBytes(sun.jnu.encoding). */
static char *file_path(JNIEnv *env, jstring s) {
    jclass system_class;
    jclass string_class;
    jmethodID get_property;
    jmethodID get_bytes;
    jstring encoding;
    jbyteArray bytes;
    jsize len;
    char *path;

    if (s == NULL) {
        return NULL;
    }
    system_class = (*env)->FindClass(env, "java/lang/System");
    string_class = (*env)->FindClass(env, "java/lang/String");
    get_property = (*env)->GetStaticMethodID(env, system_class, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    get_bytes = (*env)->GetMethodID(env, string_class, "getBytes", "(Ljava/lang/String;)[B");
    encoding = (*env)->CallStaticObjectMethod(env, system_class, get_property, (*env)->NewStringUTF(env, "sun.jnu.encoding"));
    if (encoding == NULL) {
        encoding = (*env)->NewStringUTF(env, "UTF-8");
    }
    bytes = (*env)->CallObjectMethod(env, s, get_bytes, encoding);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    len = (*env)->GetArrayLength(env, bytes);
    path = malloc(len + 1);
    if (path == NULL) {
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *) path);
    path[len] = 0;
    return path;
}

JNIEXPORT jstring JNICALL
Java_com_fenromex_story_mobile_android_util_MP3ToPCMUtil_mp3Test(JNIEnv *env, jobject thiz,
                                                               jstring input, jstring output) {
    char *in = file_path(env, input);
    char *out = file_path(env, output);
    const char *result = "path error";
    FILE *f;

    if (in != NULL && out != NULL) {
        f = fopen(out, "wb");
        if (f == NULL) {
            result = "open pcm error";
        } else {
            result = decode(in, NULL, f);
            if (fclose(f) != 0 && result == NULL) {
                result = "write pcm error";
            }
        }
    }
    free(in);
    free(out);
    return (*env)->NewStringUTF(env, result == NULL ? "ok" : result);
}

JNIEXPORT jstring JNICALL
Java_com_fenromex_story_mobile_android_util_MP3ToPCMUtil_mp3Test2(JNIEnv *env, jobject thiz,
                                                                jstring input, jstring output,
                                                                jint block_size, jint yuzhi,
                                                                jint sum_block, jint cha, jint jiange,
                                                                jstring pubkey, jstring prikey) {
    char *in = file_path(env, input);
    char *out = file_path(env, output);
    const char *result = "path error";
    point_list recom = {NULL, 0, 0};
    analyser a;
    pau_info info;
    struct stat st;

    memset(&a, 0, sizeof(a));
    memset(&info, 0, sizeof(info));
    a.block_frames = block_size > 0 ? block_size : 1;
    a.yuzhi = yuzhi;
    a.sum_block = sum_block > 0 ? sum_block : 1;
    a.min_pause_10ms = cha;
    if (in != NULL && out != NULL) {
        result = decode(in, &a, NULL);
    }
    if (result == NULL) {
        if (a.block_len > 0) {
            end_block(&a);
        }
        if (a.failed || recommend(&a.total, jiange * 100, &recom) != 0) {
            result = "memory error";
        }
    }
    if (result == NULL) {
        info.file_size = stat(in, &st) == 0 ? (int) st.st_size : 0;
        info.audio_ms = frames_to_ms(&a, a.frames);
        info.sample_rate = a.rate;
        info.channels = a.channels;
        info.threshold = yuzhi;
        info.voiced_count = a.total.n + (a.had_sound ? 1 : 0);
        info.sentence_ms = jiange * 100;
        info.average_volume = a.sample_total > 0 ? (int) (a.abs_total / a.sample_total) : 0;
        if (write_pau(out, recom.p, recom.n, a.total.p, a.total.n, &info) != 0) {
            result = "write pau error";
        }
    }
    free(recom.p);
    free(a.total.p);
    free(in);
    free(out);
    return (*env)->NewStringUTF(env, result == NULL ? "ok" : result);
}

static jobjectArray parse_pau(JNIEnv *env, jstring path_string, int which) {
    char *path = file_path(env, path_string);
    point_list list = {NULL, 0, 0};
    jobjectArray result = NULL;
    jclass bp_class;
    jmethodID init;
    int i;

    if (path != NULL && read_pau(path, which, &list) == 0) {
        bp_class = (*env)->FindClass(env, BREAK_POINT_CLASS);
        init = bp_class == NULL ? NULL : (*env)->GetMethodID(env, bp_class, "<init>", "(IIII)V");
        result = init == NULL ? NULL : (*env)->NewObjectArray(env, list.n, bp_class, NULL);
        for (i = 0; result != NULL && i < list.n; i++) {
            /* Same units as startParse: the file holds ms, the points hold 10 ms. */
            jobject bp = (*env)->NewObject(env, bp_class, init, list.p[i].order, list.p[i].time / 10,
                                           list.p[i].pause_time / 10, list.p[i].is_artificial);
            if (bp == NULL) {
                result = NULL;
                break;
            }
            (*env)->SetObjectArrayElement(env, result, i, bp);
            (*env)->DeleteLocalRef(env, bp);
        }
    }
    free(list.p);
    free(path);
    return result;
}

JNIEXPORT jobjectArray JNICALL
Java_com_fenromex_story_mobile_android_util_ParsePAUFile_parsePAUForRecommendC(JNIEnv *env, jobject thiz,
                                                                             jstring log_dir) {
    return parse_pau(env, log_dir, 0);
}

JNIEXPORT jobjectArray JNICALL
Java_com_fenromex_story_mobile_android_util_ParsePAUFile_parsePAUForTotalC(JNIEnv *env, jobject thiz,
                                                                         jstring log_dir) {
    return parse_pau(env, log_dir, 1);
}

/* Copies up to size BreakPoints (time and pause time in ms) from a Java array. */
static int points_from_java(JNIEnv *env, jobjectArray array, int size, point_list *out) {
    jclass bp_class;
    jmethodID get_order;
    jmethodID get_time;
    jmethodID get_pause;
    jmethodID get_artificial;
    int n;
    int i;

    if (array == NULL || size <= 0) {
        return 0;
    }
    n = (*env)->GetArrayLength(env, array);
    if (size < n) {
        n = size;
    }
    bp_class = (*env)->FindClass(env, BREAK_POINT_CLASS);
    if (bp_class == NULL) {
        return -1;
    }
    get_order = (*env)->GetMethodID(env, bp_class, "getOrder", "()I");
    get_time = (*env)->GetMethodID(env, bp_class, "getTime", "()I");
    get_pause = (*env)->GetMethodID(env, bp_class, "getPauseTime", "()I");
    get_artificial = (*env)->GetMethodID(env, bp_class, "getIsArtificial", "()I");
    for (i = 0; i < n; i++) {
        jobject bp = (*env)->GetObjectArrayElement(env, array, i);
        if (bp == NULL) {
            continue;
        }
        if (list_add(out, (*env)->CallIntMethod(env, bp, get_order), (*env)->CallIntMethod(env, bp, get_time),
                     (*env)->CallIntMethod(env, bp, get_pause), (*env)->CallIntMethod(env, bp, get_artificial)) != 0) {
            return -1;
        }
        (*env)->DeleteLocalRef(env, bp);
    }
    return 0;
}

JNIEXPORT void JNICALL
Java_com_fenromex_story_mobile_android_util_PAUFileCreateO_createPauByC(JNIEnv *env, jobject thiz, jstring path_string,
                                                                       jint size_total, jobjectArray total_array,
                                                                       jint size_recommend, jobjectArray recommend_array) {
    char *path = file_path(env, path_string);
    point_list total = {NULL, 0, 0};
    point_list recom = {NULL, 0, 0};
    pau_info info;

    memset(&info, 0, sizeof(info));
    if (path == NULL || points_from_java(env, total_array, size_total, &total) != 0
            || points_from_java(env, recommend_array, size_recommend, &recom) != 0
            || write_pau(path, recom.p, recom.n, total.p, total.n, &info) != 0) {
        if (!(*env)->ExceptionCheck(env)) {
            jclass io = (*env)->FindClass(env, "java/io/IOException");
            if (io != NULL) {
                (*env)->ThrowNew(env, io, "createPauByC: cannot write .pau");
            }
        }
    }
    free(total.p);
    free(recom.p);
    free(path);
}
