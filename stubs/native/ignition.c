/*
 * STAND-IN for the app's native library libignition.so, which is not in the tree and can't be had.
 * Written from the Java callers of the natives of net/IgnitionLib, nativeif/NativeInterface and
 * rc/sound/playback/OggVorbisDecoder (natives with no live Java caller are left out).
 *
 * - NativeInterface: the buffer helpers and the DIB to texture conversion do the real work; JPEG
 *   goes to libjpeg; the CA certificates handed over are counted (PEM blocks holding DER).
 * - OggVorbisDecoder: decodes through libvorbisfile, reading through readCallback.
 * - IgnitionLib: stands in for the web service. Its account, profiles and computers come from the
 *   text file named by the Java system property ignition.stub.data (else the environment variable
 *   IGNITION_STUB_DATA); the format is described at the top of account.txt beside this file. The
 *   file is read anew on every call; sign-in state, the current profile, the woken computers and
 *   the passwords and SecurID PINs the user changes are kept for the process.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <stdint.h>
#include <setjmp.h>
#include <time.h>
#include <jpeglib.h>
#include <vorbis/vorbisfile.h>

#define NI(name) Java_com_mivilin_ignition_android_nativeif_NativeInterface_##name
#define IL(name) Java_com_mivilin_ignition_android_net_IgnitionLib_##name
#define OV(name) Java_com_mivilin_ignition_android_rc_sound_playback_OggVorbisDecoder_##name
#define STR "Ljava/lang/String;"

/* Error codes, as the Java callers handle them */
#define E_SESSION 5                  /* not signed in: the app's global "session lost" */
#define E_SERVER 500                 /* no data file: the service can't be reached */
#define E_PASSWORD 50                /* wrong e-mail or password; details "DETAILS:<attempts left>" */
#define E_CODE_WRONG 56              /* wrong extra-security code, asked again */
#define E_CODE_FAILED 57             /* extra-security code refused */
#define E_CANCELLED ((jint)0xC0000003)
#define E_FAILED ((jint)0xC0000005)  /* unknown profile or computer, or computer not online */
#define E_HOST_LOGIN ((jint)0x80000006) /* wrong computer credentials */
#define E_CHANGE_REFUSED ((jint)0x80000011) /* password change refused */

/* What the user changed on a computer: its password, its SecurID PIN */
struct kept { jlong id; char password[64], pin[16]; };

static struct {
	int log;
	jobject cc;                  /* the Java ConnectionController, for callbacks */
	char host[256];              /* web service host given by nativeCreateNewServerConnection */
	int signedIn, failures, sessions, certs;
	jlong profile;
	char details[32];
	jlong woken[64];
	time_t wokenAt[64];
	int nWoken;
	struct kept kept[16];
	int nKept;
} st = { .profile = -1 };

#define LOG(...) do { if (st.log) { fprintf(stderr, "ignition stand-in: " __VA_ARGS__); fputc('\n', stderr); } } while (0)

/* ---------------------------------------------------------------- small JNI helpers */

static jvalue call(JNIEnv *env, jobject o, const char *name, const char *sig, ...)
{
	va_list ap;
	jclass k = (*env)->GetObjectClass(env, o);
	jmethodID m = (*env)->GetMethodID(env, k, name, sig);
	jvalue r = { 0 };
	(*env)->DeleteLocalRef(env, k);
	va_start(ap, sig);
	if (m) {
		switch (strrchr(sig, ')')[1]) {
		case 'Z': r.z = (*env)->CallBooleanMethodV(env, o, m, ap); break;
		case 'J': r.j = (*env)->CallLongMethodV(env, o, m, ap); break;
		case 'V': (*env)->CallVoidMethodV(env, o, m, ap); break;
		default: r.l = (*env)->CallObjectMethodV(env, o, m, ap);
		}
	}
	va_end(ap);
	return r;
}

/* Calls a String getter and copies its result into out ("" for null). */
static char *getstr(JNIEnv *env, jobject o, const char *name, char *out, size_t n)
{
	jstring s = (jstring)call(env, o, name, "()" STR).l;
	const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	snprintf(out, n, "%s", c ? c : "");
	if (c)
		(*env)->ReleaseStringUTFChars(env, s, c);
	return out;
}

static jstring jstr(JNIEnv *env, const char *s)
{
	return s ? (*env)->NewStringUTF(env, s) : NULL;
}

static void cstr(JNIEnv *env, jstring s, char *out, size_t n)
{
	const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	snprintf(out, n, "%s", c ? c : "");
	if (c)
		(*env)->ReleaseStringUTFChars(env, s, c);
}

static void throw(JNIEnv *env, const char *cls, const char *msg)
{
	(*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
}

/* A short token from text (FNV-1a), used for password tickets and stored host credentials */
static void token(char prefix, const char *text, char *out, size_t n)
{
	uint64_t h = 1469598103934665603ULL;
	for (; *text; text++)
		h = (h ^ (unsigned char)*text) * 1099511628211ULL;
	snprintf(out, n, "%c%016llx", prefix, (unsigned long long)h);
}

/* ---------------------------------------------------------------- NativeInterface: buffers */

JNIEXPORT jobject JNICALL NI(malloc)(JNIEnv *env, jclass c, jint size)
{
	void *p = size > 0 ? calloc(1, size) : NULL;
	if (!p) {
		throw(env, "java/lang/OutOfMemoryError", "native malloc");
		return NULL;
	}
	return (*env)->NewDirectByteBuffer(env, p, size);
}

JNIEXPORT void JNICALL NI(free)(JNIEnv *env, jclass c, jobject buf)
{
	free((*env)->GetDirectBufferAddress(env, buf));
}

/* Address of n bytes at off in a direct buffer, or NULL when they don't fit */
static uint8_t *at(JNIEnv *env, jobject buf, jint off, jlong n)
{
	uint8_t *p = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
	return p && off >= 0 && n >= 0 && off + n <= (*env)->GetDirectBufferCapacity(env, buf) ? p + off : NULL;
}

/* Called as (buf, offset, length, value) */
JNIEXPORT jboolean JNICALL NI(fillByteBufferWithByte)(JNIEnv *env, jclass c, jobject buf, jint off, jint len, jint value)
{
	uint8_t *p = at(env, buf, off, len);
	if (p)
		memset(p, value, len);
	return p != NULL;
}

/* Called as (buf, byteOffset, intCount, value); the ints are written in native order */
JNIEXPORT jboolean JNICALL NI(fillByteBufferWithInt)(JNIEnv *env, jclass c, jobject buf, jint off, jint count, jint value)
{
	uint8_t *p = at(env, buf, off, 4LL * count);
	for (jint i = 0; p && i < count; i++)
		memcpy(p + 4 * i, &value, 4);
	return p != NULL;
}

JNIEXPORT jboolean JNICALL NI(copy)(JNIEnv *env, jclass c, jobject src, jint srcOff, jobject dst, jint dstOff, jint n)
{
	uint8_t *s = at(env, src, srcOff, n), *d = at(env, dst, dstOff, n);
	if (s && d)
		memmove(d, s, n);
	return s && d;
}

JNIEXPORT jstring JNICALL NI(getAbi)(JNIEnv *env, jclass c)
{
#if defined(__x86_64__)
	return jstr(env, "x86_64");
#elif defined(__aarch64__)
	return jstr(env, "arm64-v8a");
#elif defined(__i386__)
	return jstr(env, "x86");
#else
	return jstr(env, "armeabi-v7a");
#endif
}

/* ---------------------------------------------------------------- NativeInterface: the DIB */

/* The BITMAPINFOHEADER (+ palette or masks) given by setDibHeader: a bottom-up DIB whose rows of
 * lineWidth bytes are spread over blocks of blockSize bytes (a block holds whole rows). */
static struct {
	int width, height, bpp, lineWidth;
	uint32_t mask[3];
	uint32_t palette[256];       /* 0xRRGGBB */
} dib;

JNIEXPORT void JNICALL NI(setDibHeader)(JNIEnv *env, jclass c, jobject buf)
{
	uint8_t *h = at(env, buf, 0, 40);
	jlong cap = h ? (*env)->GetDirectBufferCapacity(env, buf) : 0;
	uint32_t size, compression, colors;
	if (!h)
		return;
	memcpy(&size, h, 4);
	memcpy(&dib.width, h + 4, 4);
	memcpy(&dib.height, h + 8, 4);
	dib.bpp = h[14] | h[15] << 8;
	memcpy(&compression, h + 16, 4);
	memcpy(&colors, h + 32, 4);
	dib.lineWidth = (dib.bpp * dib.width + 31) / 32 * 4;
	if (compression == 3 && size + 12 <= cap) {              /* BI_BITFIELDS */
		memcpy(dib.mask, h + size, 12);
	} else {
		dib.mask[0] = dib.bpp == 16 ? 0x7C00 : 0xFF0000;
		dib.mask[1] = dib.bpp == 16 ? 0x03E0 : 0xFF00;
		dib.mask[2] = dib.bpp == 16 ? 0x001F : 0xFF;
	}
	if (dib.bpp <= 8) {
		if (colors == 0 || colors > 256)
			colors = 1u << dib.bpp;
		for (uint32_t i = 0; i < colors && size + 4 * i + 4 <= cap; i++)
			dib.palette[i] = h[size + 4 * i] | h[size + 4 * i + 1] << 8 | h[size + 4 * i + 2] << 16;
	}
}

/* One colour component through its mask, scaled to 8 bits */
static unsigned component(uint32_t v, uint32_t mask)
{
	int shift = 0, bits = 0;
	if (!mask)
		return 0;
	while (!(mask & 1u << shift))
		shift++;
	while (shift + bits < 32 && mask & 1u << (shift + bits))
		bits++;
	v = (v & mask) >> shift;
	return bits >= 8 ? v >> (bits - 8) : v * 255 / ((1u << bits) - 1);
}

/* Pixel x of a DIB row as 0xRRGGBB */
static uint32_t pixel(const uint8_t *row, int x)
{
	uint32_t v;
	switch (dib.bpp) {
	case 4: return dib.palette[x & 1 ? row[x / 2] & 15 : row[x / 2] >> 4];
	case 8: return dib.palette[row[x]];
	case 24: return row[3 * x] | row[3 * x + 1] << 8 | row[3 * x + 2] << 16;
	case 15:
	case 16: v = row[2 * x] | row[2 * x + 1] << 8; break;
	default: memcpy(&v, row + 4 * x, 4);
	}
	return component(v, dib.mask[0]) << 16 | component(v, dib.mask[1]) << 8 | component(v, dib.mask[2]);
}

static uint8_t *dibRow(JNIEnv *env, jobjectArray blocks, jint blockSize, int y)
{
	jlong off = (jlong)y * dib.lineWidth;
	jobject b = (*env)->GetObjectArrayElement(env, blocks, (jsize)(off / blockSize));
	uint8_t *p = at(env, b, (jint)(off % blockSize), dib.lineWidth);
	(*env)->DeleteLocalRef(env, b);
	return p;
}

/*
 * Called as (header, DIB blocks, blockSize, imageDataSize, texture, x, y, w, h, gridSize, offset):
 * copies the w x h rectangle whose bottom row is DIB row y (bottom-up) into one gridSize x gridSize
 * texture tile, top row first, starting at pixel offset. The texture's bytes per pixel follow from
 * its capacity: 2 = RGB565 (native-order shorts), 3 = R,G,B bytes, 4 = R,G,B,255 bytes.
 */
JNIEXPORT jboolean JNICALL NI(convertRect)(JNIEnv *env, jclass c, jobject header, jobjectArray blocks, jint blockSize,
		jint imageSize, jobject tex, jint x, jint y, jint w, jint h, jint grid, jint offset)
{
	int bpp = grid > 0 ? (int)((*env)->GetDirectBufferCapacity(env, tex) / ((jlong)grid * grid)) : 0;
	uint8_t *t = (*env)->GetDirectBufferAddress(env, tex);
	if (!t || bpp < 2 || bpp > 4 || x < 0 || y < 0 || w < 0 || x + w > dib.width || y + h > dib.height
			|| ((jlong)(h - 1) * grid + w + offset) * bpp > (*env)->GetDirectBufferCapacity(env, tex))
		return JNI_FALSE;
	for (int k = 0; k < h; k++) {
		const uint8_t *row = dibRow(env, blocks, blockSize, y + h - 1 - k);
		uint8_t *o = t + ((jlong)k * grid + offset) * bpp;
		for (int i = 0; row && i < w; i++, o += bpp) {
			uint32_t p = pixel(row, x + i);
			if (bpp == 2) {
				uint16_t v = (p >> 8 & 0xF800) | (p >> 5 & 0x07E0) | (p >> 3 & 0x1F);
				memcpy(o, &v, 2);
			} else {
				o[0] = p >> 16, o[1] = p >> 8, o[2] = p;
				if (bpp == 4)
					o[3] = 255;
			}
		}
	}
	return JNI_TRUE;
}

struct jpegError {
	struct jpeg_error_mgr mgr;
	jmp_buf jump;
};

static void jpegFail(j_common_ptr ci)
{
	longjmp(((struct jpegError *)ci->err)->jump, 1);
}

/*
 * Called as (header, DIB blocks, blockSize, imageDataSize, upsideDown, packet, squares, bytesAvail)
 * for a 32-bit DIB. The packet starts with its 40-byte header; then come `squares` records of
 * int32 x, int32 y (top-left, screen coordinates), int32 length and that many bytes of JPEG, within
 * the bytesAvail bytes after the header. upsideDown means the JPEG rows run bottom to top. Each
 * decoded square is marked for redrawing. Returns the number of squares decoded.
 */
JNIEXPORT jint JNICALL NI(unJpeg2dib)(JNIEnv *env, jclass c, jobject header, jobjectArray blocks, jint blockSize,
		jint imageSize, jboolean upsideDown, jobject packet, jint squares, jint avail)
{
	uint8_t *p = at(env, packet, 40, avail), *end = p + avail;
	jobject screen = NULL;
	jclass rsc = (*env)->FindClass(env, "com/mivilin/ignition/android/rc/ui/RemoteScreenController");
	jobject ctl = rsc ? (*env)->CallStaticObjectMethod(env, rsc,
			(*env)->GetStaticMethodID(env, rsc, "getInstance", "(J)Lcom/mivilin/ignition/android/rc/ui/RemoteScreenController;"), (jlong)0) : NULL;
	int done = 0;
	if (ctl)
		screen = call(env, ctl, "getRemoteScreen", "()Lcom/mivilin/ignition/android/rc/ui/IRemoteScreen;").l;
	for (; p && dib.bpp == 32 && done < squares && end - p >= 12; done++) {
		struct jpeg_decompress_struct ci;
		struct jpegError err;
		int32_t sq[3];
		memcpy(sq, p, 12);
		p += 12;
		if (sq[2] < 0 || sq[2] > end - p)
			break;
		ci.err = jpeg_std_error(&err.mgr);
		err.mgr.error_exit = jpegFail;
		if (setjmp(err.jump)) {
			jpeg_destroy_decompress(&ci);
			break;
		}
		jpeg_create_decompress(&ci);
		jpeg_mem_src(&ci, p, sq[2]);
		jpeg_read_header(&ci, TRUE);
		ci.out_color_space = JCS_EXT_BGRX;
		jpeg_start_decompress(&ci);
		{
			int w = (int)ci.output_width, h = (int)ci.output_height;
			uint8_t line[w * 4];
			JSAMPROW rows[1] = { line };
			while (ci.output_scanline < ci.output_height) {
				int j = (int)ci.output_scanline, sy;
				jpeg_read_scanlines(&ci, rows, 1);
				sy = sq[1] + (upsideDown ? h - 1 - j : j);
				uint8_t *row = sy >= 0 && sy < dib.height ? dibRow(env, blocks, blockSize, dib.height - 1 - sy) : NULL;
				for (int i = 0; row && i < w; i++)
					if (sq[0] + i >= 0 && sq[0] + i < dib.width)
						memcpy(row + 4 * (sq[0] + i), line + 4 * i, 4);
			}
			jpeg_finish_decompress(&ci);
			jpeg_destroy_decompress(&ci);
			if (screen)
				call(env, screen, "setUpdateRectangles", "(IIII)V", sq[0], dib.height - (sq[1] + h), w, h);
		}
		p += sq[2];
	}
	return done;
}

/* ---------------------------------------------------------------- NativeInterface: certificates */

/* Whether a PEM body (whitespace allowed) is base64 of DER, i.e. starts with a SEQUENCE */
static int isCert(const char *s)
{
	static const char b64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	int n = 0, first = -1;
	for (; *s; s++) {
		if (strchr(" \t\r\n", *s))
			continue;
		if (*s != '=' && !strchr(b64, *s))
			return 0;
		if (n == 0 || n == 1)
			first = (first << 6) | (int)(strchr(b64, *s) - b64);
		n++;
	}
	return n >= 4 && n % 4 == 0 && ((first >> 4) & 0xFF) == 0x30;
}

JNIEXPORT jboolean JNICALL NI(LMIInitWithCertDBPath)(JNIEnv *env, jclass c, jint major, jint minor, jint zero, jint build, jstring path)
{
	char name[1024], *text, *b, *e;
	FILE *f;
	long n;
	cstr(env, path, name, sizeof name);
	if (!(f = fopen(name, "rb")))
		return JNI_FALSE;
	fseek(f, 0, SEEK_END);
	n = ftell(f);
	rewind(f);
	text = calloc(1, n + 1);
	n = (long)fread(text, 1, n, f);
	fclose(f);
	st.certs = 0;
	for (b = text; (b = strstr(b, "-----BEGIN CERTIFICATE-----")) && (e = strstr(b, "-----END CERTIFICATE-----")); b = e + 1) {
		*e = 0;
		st.certs += isCert(b + 27);
	}
	free(text);
	LOG("%d certificates from %s", st.certs, name);
	return st.certs > 0;
}

JNIEXPORT jboolean JNICALL NI(LMIInit)(JNIEnv *env, jclass c, jint major, jint minor, jint zero, jint build, jobject iter)
{
	jstring s;
	char body[16384];
	st.certs = 0;
	while ((s = (jstring)call(env, iter, "next", "()" STR).l)) {
		cstr(env, s, body, sizeof body);
		st.certs += isCert(body);
		(*env)->DeleteLocalRef(env, s);
	}
	return st.certs > 0;
}

JNIEXPORT void JNICALL NI(LMICleanup)(JNIEnv *env, jclass c)
{
	st.certs = 0;
}

/* ---------------------------------------------------------------- OggVorbisDecoder */

/* A decoder's handle is its slot + 1. The "address" handed to readCallback, which Java passes back
 * to memcpy, is handle << 16 plus an offset into that decoder's staging buffer. */
#define STAGE 4096
static struct ogg {
	OggVorbis_File vf;
	int used, open, link, handle;
	JNIEnv *env;
	jobject self;
	uint8_t stage[STAGE];
} *oggs[64];

static size_t oggRead(void *ptr, size_t size, size_t nmemb, void *source)
{
	struct ogg *o = source;
	JNIEnv *env = o->env;
	jclass k = (*env)->GetObjectClass(env, o->self);
	jmethodID m = (*env)->GetMethodID(env, k, "readCallback", "(III)I");
	jint got;
	(*env)->DeleteLocalRef(env, k);
	if (size == 0 || size > STAGE)
		return 0;
	if (nmemb > STAGE / size)
		nmemb = STAGE / size;
	got = (*env)->CallIntMethod(env, o->self, m, o->handle << 16, (jint)size, (jint)nmemb);
	if ((*env)->ExceptionCheck(env) || got <= 0)
		return 0;
	memcpy(ptr, o->stage, got * size);
	return got;
}

static struct ogg *ogg(jint h)
{
	return h > 0 && h <= 64 && oggs[h - 1] && oggs[h - 1]->used ? oggs[h - 1] : NULL;
}

JNIEXPORT jint JNICALL OV(create)(JNIEnv *env, jobject self)
{
	for (int i = 0; i < 64; i++) {
		if (!oggs[i])
			oggs[i] = calloc(1, sizeof **oggs);
		if (!oggs[i]->used) {
			oggs[i]->used = 1;
			oggs[i]->open = 0;
			oggs[i]->handle = i + 1;
			return i + 1;
		}
	}
	return 0;
}

JNIEXPORT void JNICALL OV(memcpy)(JNIEnv *env, jobject self, jint dst, jobject src, jint srcOff, jint size)
{
	struct ogg *o = ogg(dst >> 16);
	uint8_t *s = at(env, src, srcOff, size);
	if (o && s && (dst & 0xFFFF) + size <= STAGE)
		memcpy(o->stage + (dst & 0xFFFF), s, size);
}

/* Decodes 16-bit little-endian PCM into buf; returns the byte count, 0 when nothing came */
JNIEXPORT jint JNICALL OV(streamPCMArray)(JNIEnv *env, jobject self, jint h, jbyteArray buf, jint onlyAvailable)
{
	struct ogg *o = ogg(h);
	char pcm[8192], msg[64];
	int link = 0;
	long n;
	if (!o)
		return 0;
	o->env = env;
	o->self = self;
	if (!o->open) {
		ov_callbacks cb = { oggRead, NULL, NULL, NULL };
		int r = ov_open_callbacks(o, &o->vf, NULL, 0, cb);
		if (r < 0) {
			if (!(*env)->ExceptionCheck(env)) {
				snprintf(msg, sizeof msg, "ov_open_callbacks: %d", r);
				throw(env, "com/mivilin/ignition/android/rc/sound/playback/OggDecodingException", msg);
			}
			return 0;
		}
		o->open = 1;
		o->link = -1;
	}
	n = ov_read(&o->vf, pcm, (int)((*env)->GetArrayLength(env, buf) < (jsize)sizeof pcm ? (*env)->GetArrayLength(env, buf) : (jsize)sizeof pcm), 0, 2, 1, &link);
	if ((*env)->ExceptionCheck(env) || n == OV_HOLE || n == 0)
		return 0;
	if (n < 0) {
		snprintf(msg, sizeof msg, "ov_read: %ld", n);
		throw(env, "com/mivilin/ignition/android/rc/sound/playback/OggDecodingException", msg);
		return 0;
	}
	if (link != o->link) {
		vorbis_info *vi = ov_info(&o->vf, -1);
		o->link = link;
		call(env, self, "setFormatCallback", "(III)V", (jint)vi->rate, 16, vi->channels);
		if ((*env)->ExceptionCheck(env))
			return 0;
	}
	(*env)->SetByteArrayRegion(env, buf, 0, (jsize)n, (jbyte *)pcm);
	return (jint)n;
}

JNIEXPORT void JNICALL OV(close)(JNIEnv *env, jobject self, jint h)
{
	struct ogg *o = ogg(h);
	if (o && o->open) {
		o->env = env;
		o->self = self;
		ov_clear(&o->vf);
	}
	if (o)
		o->used = o->open = 0;
}

/* ---------------------------------------------------------------- the web service's data file */

struct profile { jlong id; int attachment, main; const char *name; };
struct computer {
	jlong id, profile, group, build;
	int state, wol, subscription, product, login, domain0, domains, saveLogin, pwExpired;
	const char *name, *description, *groupName, *os, *ip, *lastOnline, *lastUsed, *expires;
	const char *user, *password, *accessCode, *passcode, *securid;
};
struct data {
	char *text;
	const char *email, *password, *security, *session, *rchost;
	int attempts, nProfiles, nComputers, nDomains;
	struct profile p[32];
	struct computer c[128];
	const char *domain[128][2];
};

static const char *loginTypes[] = { "general", "windows", "code", "passcode" };

/* Splits off the first word of s; returns the rest */
static char *word(char *s)
{
	char *e = s + strcspn(s, " \t");
	if (*e)
		*e++ = 0;
	return e + strspn(e, " \t");
}

static struct data *load(JNIEnv *env)
{
	char name[1024] = "", *line, *next;
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jstring prop = (jstring)(*env)->CallStaticObjectMethod(env, sys,
			(*env)->GetStaticMethodID(env, sys, "getProperty", "(" STR ")" STR), jstr(env, "ignition.stub.data"));
	struct data *d;
	struct computer *c = NULL;
	FILE *f;
	long n;
	cstr(env, prop, name, sizeof name);
	if (!name[0] && getenv("IGNITION_STUB_DATA"))
		snprintf(name, sizeof name, "%s", getenv("IGNITION_STUB_DATA"));
	if (!(f = fopen(name, "rb"))) {
		LOG("no data file '%s'", name);
		return NULL;
	}
	d = calloc(1, sizeof *d);
	fseek(f, 0, SEEK_END);
	n = ftell(f);
	rewind(f);
	d->text = calloc(1, n + 1);
	n = (long)fread(d->text, 1, n, f);
	fclose(f);
	for (line = d->text; line; line = next) {
		char *key, *v;
		if ((next = strchr(line, '\n')))
			*next++ = 0;
		line[strcspn(line, "\r")] = 0;
		key = line + strspn(line, " \t");
		if (!*key || *key == '#')
			continue;
		v = word(key);
		if (!strcmp(key, "computer") && d->nComputers < 128) {
			c = &d->c[d->nComputers++];
			c->id = atoll(v);
			c->state = 1;
			c->saveLogin = 2;
			c->name = c->description = c->groupName = "";
			c->domain0 = d->nDomains;
		} else if (!c) {                                       /* account lines */
			if (!strcmp(key, "email")) d->email = v;
			else if (!strcmp(key, "password")) d->password = v;
			else if (!strcmp(key, "attempts")) d->attempts = atoi(v);
			else if (!strcmp(key, "security")) d->security = v;
			else if (!strcmp(key, "session")) d->session = v;
			else if (!strcmp(key, "rchost")) d->rchost = v;
			else if (!strcmp(key, "profile") && d->nProfiles < 32) {
				struct profile *p = &d->p[d->nProfiles++];
				char *s2 = word(v), *s3 = word(s2), *s4 = word(s3);
				p->id = atoll(v);
				p->attachment = atoi(s2);
				p->main = atoi(s3);
				p->name = s4;
			}
		} else if (!strcmp(key, "name")) c->name = v;
		else if (!strcmp(key, "description")) c->description = v;
		else if (!strcmp(key, "group")) { c->groupName = word(v); c->group = atoll(v); }
		else if (!strcmp(key, "profile")) c->profile = atoll(v);
		else if (!strcmp(key, "state")) c->state = atoi(v);
		else if (!strcmp(key, "build")) c->build = atoll(v);
		else if (!strcmp(key, "os")) c->os = v;
		else if (!strcmp(key, "wol")) c->wol = atoi(v);
		else if (!strcmp(key, "ip")) c->ip = v;
		else if (!strcmp(key, "lastonline")) c->lastOnline = v;
		else if (!strcmp(key, "lastused")) c->lastUsed = v;
		else if (!strcmp(key, "expires")) c->expires = v;
		else if (!strcmp(key, "subscription")) c->subscription = atoi(v);
		else if (!strcmp(key, "product")) c->product = atoi(v);
		else if (!strcmp(key, "user")) c->user = v;
		else if (!strcmp(key, "password")) c->password = v;
		else if (!strcmp(key, "accesscode")) c->accessCode = v;
		else if (!strcmp(key, "passcode")) c->passcode = v;
		else if (!strcmp(key, "savelogin")) c->saveLogin = atoi(v);
		else if (!strcmp(key, "pwexpired")) c->pwExpired = atoi(v);
		else if (!strcmp(key, "securid")) c->securid = v;
		else if (!strcmp(key, "login")) {
			c->login = 9;
			for (int i = 0; i < 4; i++)
				if (!strcmp(v, loginTypes[i]))
					c->login = i;
		} else if (!strcmp(key, "domain") && d->nDomains < 128) {
			d->domain[d->nDomains][1] = word(v);
			d->domain[d->nDomains++][0] = v;
			c->domains++;
		}
	}
	return d;
}

static void unload(struct data *d)
{
	if (d)
		free(d->text);
	free(d);
}

static struct computer *computer(struct data *d, jlong id)
{
	for (int i = 0; d && i < d->nComputers; i++)
		if (d->c[i].id == id)
			return &d->c[i];
	return NULL;
}

static struct profile *profile(struct data *d, jlong id)
{
	for (int i = 0; d && i < d->nProfiles; i++)
		if (d->p[i].id == id)
			return &d->p[i];
	return NULL;
}

/* Seconds since the computer was woken, or -1 */
static jlong wokenFor(jlong id)
{
	for (int i = 0; i < st.nWoken; i++)
		if (st.woken[i] == id)
			return time(NULL) - st.wokenAt[i];
	return -1;
}

static int status(struct computer *c)
{
	return wokenFor(c->id) >= 0 ? 1 : c->state;
}

/* What the user changed on the computer in this process, or NULL; add makes an entry */
static struct kept *kept(jlong id, int add)
{
	for (int i = 0; i < st.nKept; i++)
		if (st.kept[i].id == id)
			return &st.kept[i];
	if (!add || st.nKept == 16)
		return NULL;
	memset(&st.kept[st.nKept], 0, sizeof st.kept[0]);
	st.kept[st.nKept].id = id;
	return &st.kept[st.nKept++];
}

/* The computer's password: the one the user set, else the data's */
static const char *passwordOf(struct computer *c)
{
	struct kept *e = kept(c->id, 0);
	return e && e->password[0] ? e->password : c->password;
}

static void ticketOf(struct data *d, char *out, size_t n)
{
	char text[512];
	snprintf(text, sizeof text, "%s\n%s", d->email ? d->email : "", d->password ? d->password : "");
	token('T', text, out, n);
}

static void cryptedOf(jlong id, const char *user, const char *password, const char *domain, char *out, size_t n)
{
	char text[1024];
	snprintf(text, sizeof text, "%lld\n%s\n%s\n%s", (long long)id, user, password, domain);
	token('C', text, out, n);
}

/* ---------------------------------------------------------------- IgnitionLib: setup */

JNIEXPORT void JNICALL IL(initialize)(JNIEnv *env, jclass c)
{
	st.signedIn = st.nWoken = st.failures = 0;
	st.profile = -1;
}

JNIEXPORT void JNICALL IL(setNativeLogging)(JNIEnv *env, jclass c, jboolean on)
{
	st.log = on;
}

JNIEXPORT jlong JNICALL IL(nCreateNativeConnectionController)(JNIEnv *env, jclass c, jobject cc, jint major, jint minor, jint build, jstring lang)
{
	if (st.cc)
		(*env)->DeleteGlobalRef(env, st.cc);
	st.cc = (*env)->NewGlobalRef(env, cc);
	st.signedIn = 0;
	st.profile = -1;
	return (jlong)(intptr_t)&st;
}

JNIEXPORT jint JNICALL IL(nativeCreateNewServerConnection)(JNIEnv *env, jclass c, jlong ptr, jstring url, jint index)
{
	char host[sizeof st.host];
	cstr(env, url, host, sizeof host);
	if (strcmp(host, st.host))
		st.signedIn = 0;
	strcpy(st.host, host);
	return index < 0 ? 0 : index;
}

JNIEXPORT jboolean JNICALL IL(isServerURLInited)(JNIEnv *env, jclass c, jlong ptr, jint index)
{
	return st.host[0] != 0;
}

JNIEXPORT jstring JNICALL IL(getMainSiteHost)(JNIEnv *env, jclass c, jlong ptr, jint index)
{
	return st.host[0] ? jstr(env, st.host) : NULL;
}

JNIEXPORT void JNICALL IL(setDeviceProperties)(JNIEnv *env, jclass c, jlong ptr, jstring a, jint b, jstring c3, jstring c4,
		jstring c5, jstring c6, jstring c7, jstring c8, jstring c9, jstring c10, jstring c11, jstring c12, jstring c13,
		jstring c14, jstring c15, jstring c16, jstring c17, jbyteArray key)
{
	/* the stand-in service keeps no device data */
}

JNIEXPORT jbyteArray JNICALL IL(createDeviceKeyLocale)(JNIEnv *env, jclass c)
{
	jbyte key[16];
	FILE *f = fopen("/dev/urandom", "rb");
	jbyteArray a;
	if (!f || fread(key, 1, sizeof key, f) != sizeof key) {
		if (f)
			fclose(f);
		return NULL;
	}
	fclose(f);
	a = (*env)->NewByteArray(env, sizeof key);
	(*env)->SetByteArrayRegion(env, a, 0, sizeof key, key);
	return a;
}

/* ---------------------------------------------------------------- IgnitionLib: sign-in */

/* The sign-in page; called as (email, registration, language, autologin type, force captcha) */
JNIEXPORT jstring JNICALL IL(getCLSLoginURL)(JNIEnv *env, jclass c, jlong ptr, jint index, jstring email, jboolean registration,
		jstring lang, jint autologin, jboolean captcha)
{
	char e[256], l[32], url[1024], *o;
	cstr(env, email, e, sizeof e);
	cstr(env, lang, l, sizeof l);
	o = url + snprintf(url, sizeof url, "https://%s/signin?lang=%s&autologin=%d&captcha=%d&email=", st.host, l, autologin, captcha);
	for (char *s = e; *s && o < url + sizeof url - 4; s++)
		o += strchr("@.-_", *s) || (*s >= '0' && *s <= '9') || ((*s | 32) >= 'a' && (*s | 32) <= 'z')
				? sprintf(o, "%c", *s) : sprintf(o, "%%%02X", (unsigned char)*s);
	return jstr(env, url);
}

JNIEXPORT jstring JNICALL IL(getCLSRedirectURL)(JNIEnv *env, jclass c, jlong ptr, jint index)
{
	char url[512];
	snprintf(url, sizeof url, "https://%s/signin/done", st.host);
	return jstr(env, url);
}

/* The query of a redirect URL as a String[] of key, value, key, value, ... (URL-decoded) */
JNIEXPORT jobjectArray JNICALL IL(parseCLSLoginParameters)(JNIEnv *env, jclass c, jlong ptr, jint index, jstring url)
{
	char u[4096], *q, *pair, *save;
	jobjectArray r;
	int n = 0;
	cstr(env, url, u, sizeof u);
	if (!(q = strchr(u, '?')))
		return NULL;
	q[strcspn(q, "#")] = 0;
	for (char *s = q; *s; s++)
		n += *s == '&';
	r = (*env)->NewObjectArray(env, 2 * (n + 1), (*env)->FindClass(env, "java/lang/String"), NULL);
	n = 0;
	for (pair = strtok_r(q + 1, "&", &save); pair; pair = strtok_r(NULL, "&", &save)) {
		char *v = pair + strcspn(pair, "="), *o;
		if (*v)
			*v++ = 0;
		for (char *s = o = v; *s; s++, o++) {
			unsigned x;
			*o = *s == '+' ? ' ' : *s;
			if (*s == '%' && sscanf(s + 1, "%2x", &x) == 1)
				*o = (char)x, s += 2;
		}
		*o = 0;
		(*env)->SetObjectArrayElement(env, r, n++, jstr(env, pair));
		(*env)->SetObjectArrayElement(env, r, n++, jstr(env, v));
	}
	return r;
}

/* Asks the extra-security code through the ConnectionController, up to three times */
static jint securityCode(JNIEnv *env, const char *security)
{
	char type[16], code[64], got[64];
	snprintf(type, sizeof type, "%.*s", (int)strcspn(security, " "), security);
	snprintf(code, sizeof code, "%s", security + strlen(type) + strspn(security + strlen(type), " "));
	for (int i = 0; i < 3; i++) {
		getstr(env, st.cc, !strcmp(type, "printed") ? "getPrintedCode" : "getEmailCode", got, sizeof got);
		if (!got[0])
			return E_CANCELLED;
		if (!strcmp(got, code))
			return 0;
		call(env, st.cc, "onError", "(I" STR ")V", i < 2 ? E_CODE_WRONG : E_CODE_FAILED, jstr(env, "The code is not valid."));
	}
	return E_CODE_FAILED;
}

/* Signs in with the ConnectionController's e-mail and password, password ticket or session id */
JNIEXPORT jint JNICALL IL(doSiteLogin)(JNIEnv *env, jclass c, jlong ptr, jint index)
{
	char user[256], password[256], session[256], ticket[256], valid[32];
	struct data *d = load(env);
	int ok;
	jint r = 0;
	st.details[0] = 0;
	if (!d)
		return E_SERVER;
	getstr(env, st.cc, "getSiteUserName", user, sizeof user);
	getstr(env, st.cc, "getSiteUserPassword", password, sizeof password);
	getstr(env, st.cc, "getSiteSessionId", session, sizeof session);
	getstr(env, st.cc, "getSitePasswordTicket", ticket, sizeof ticket);
	ticketOf(d, valid, sizeof valid);
	ok = d->email && !strcasecmp(user, d->email) && (d->attempts == 0 || st.failures < d->attempts)
			&& ((password[0] && d->password && !strcmp(password, d->password))
			|| (session[0] && d->session && !strcmp(session, d->session)) || (ticket[0] && !strcmp(ticket, valid)));
	if (!ok) {
		st.failures++;
		if (d->attempts)
			snprintf(st.details, sizeof st.details, "DETAILS:%d", st.failures < d->attempts ? d->attempts - st.failures : 0);
		r = E_PASSWORD;
	} else if (d->security) {
		r = securityCode(env, d->security);
	}
	if (r == 0) {
		st.signedIn = 1;
		st.failures = 0;
	}
	LOG("sign-in of %s: %d", user, r);
	unload(d);
	return r;
}

JNIEXPORT jint JNICALL IL(createPasswordTicket)(JNIEnv *env, jclass c, jlong ptr, jint index, jobjectArray out)
{
	char t[32];
	struct data *d = st.signedIn ? load(env) : NULL;
	if (!d)
		return st.signedIn ? E_SERVER : E_SESSION;
	ticketOf(d, t, sizeof t);
	(*env)->SetObjectArrayElement(env, out, 0, jstr(env, t));
	unload(d);
	return 0;
}

JNIEXPORT jstring JNICALL IL(getErrorDetails)(JNIEnv *env, jclass c, jlong ptr, jint index)
{
	return st.details[0] ? jstr(env, st.details) : NULL;
}

JNIEXPORT jstring JNICALL IL(getErrorTicket)(JNIEnv *env, jclass c, jlong ptr, jint index)
{
	return NULL;
}

JNIEXPORT jint JNICALL IL(ping)(JNIEnv *env, jclass c, jlong ptr, jint index)
{
	return st.signedIn ? 0 : E_SESSION;
}

JNIEXPORT jint JNICALL IL(logout)(JNIEnv *env, jclass c, jlong ptr, jint index)
{
	st.signedIn = 0;
	st.profile = -1;
	return 0;
}

JNIEXPORT jint JNICALL IL(forgotPassword)(JNIEnv *env, jclass c, jlong ptr, jint index, jstring email)
{
	char e[256];
	struct data *d = load(env);
	jint r = d ? E_FAILED : E_SERVER;
	cstr(env, email, e, sizeof e);
	if (d && d->email && !strcasecmp(e, d->email))
		r = 0;
	unload(d);
	return r;
}

/* ---------------------------------------------------------------- IgnitionLib: profiles */

JNIEXPORT jint JNICALL IL(getProfileList)(JNIEnv *env, jclass c, jlong ptr, jint index, jobject list)
{
	struct data *d = st.signedIn ? load(env) : NULL;
	if (!d)
		return st.signedIn ? E_SERVER : E_SESSION;
	for (int i = 0; i < d->nProfiles && (*env)->PushLocalFrame(env, 4) == 0; i++) {
		call(env, list, "addProfile", "(J" STR "ZI)V", d->p[i].id, jstr(env, d->p[i].name), (jboolean)d->p[i].main, d->p[i].attachment);
		(*env)->PopLocalFrame(env, NULL);
	}
	unload(d);
	return 0;
}

JNIEXPORT jlong JNICALL IL(getActualProfileID)(JNIEnv *env, jclass c, jlong ptr, jint index)
{
	return st.profile;
}

static jint withProfile(JNIEnv *env, jlong id, int select)
{
	struct data *d = st.signedIn ? load(env) : NULL;
	jint r = !st.signedIn ? E_SESSION : !d ? E_SERVER : profile(d, id) ? 0 : E_FAILED;
	if (r == 0 && select)
		st.profile = id;
	unload(d);
	return r;
}

JNIEXPORT jint JNICALL IL(setActualProfile)(JNIEnv *env, jclass c, jlong ptr, jint index, jlong id)
{
	return withProfile(env, id, 1);
}

JNIEXPORT jint JNICALL IL(requestProfileAccess)(JNIEnv *env, jclass c, jlong ptr, jint index, jlong id)
{
	return withProfile(env, id, 0);
}

JNIEXPORT jint JNICALL IL(updateDeviceData)(JNIEnv *env, jclass c, jlong ptr, jint index)
{
	return st.signedIn ? 0 : E_SESSION;
}

/* ---------------------------------------------------------------- IgnitionLib: computers */

/* "yyyy-MM-dd HH:mm:ss" (UTC) as seconds before now, 0 when not given */
static jlong secondsSince(const char *date)
{
	struct tm t = { 0 };
	if (!date || sscanf(date, "%d-%d-%d %d:%d:%d", &t.tm_year, &t.tm_mon, &t.tm_mday, &t.tm_hour, &t.tm_min, &t.tm_sec) != 6)
		return 0;
	t.tm_year -= 1900;
	t.tm_mon -= 1;
	return time(NULL) - timegm(&t);
}

/* Fills the list with the computers of the current profile */
JNIEXPORT jint JNICALL IL(getComputerList)(JNIEnv *env, jclass c, jlong ptr, jint index, jobject list)
{
	struct data *d = st.signedIn ? load(env) : NULL;
	if (!d)
		return st.signedIn ? E_SERVER : E_SESSION;
	for (int i = 0; i < d->nComputers; i++) {
		struct computer *k = &d->c[i];
		int s = status(k);
		if (k->profile != st.profile || (*env)->PushLocalFrame(env, 8))
			continue;
		call(env, list, "addComputer", "(IJ" STR STR STR STR "JJJZ)V", s, k->id, jstr(env, k->name), jstr(env, k->description),
				jstr(env, d->email), jstr(env, k->groupName), k->group, k->build, s == 1 ? (jlong)0 : secondsSince(k->lastOnline),
				(jboolean)(k->wol > 0));
		(*env)->PopLocalFrame(env, NULL);
	}
	unload(d);
	return 0;
}

JNIEXPORT jint JNICALL IL(updateWoLReadyHosts)(JNIEnv *env, jclass c, jlong ptr, jint index, jlongArray ids, jobject list);

/* The list as the service last reported it, with the wake-on-LAN readiness of its computers */
JNIEXPORT jint JNICALL IL(getCurrentComputerList)(JNIEnv *env, jclass c, jlong ptr, jint index, jobject list)
{
	jint r = IL(getComputerList)(env, c, ptr, index, list);
	return r ? r : IL(updateWoLReadyHosts)(env, c, ptr, index, (jlongArray)call(env, list, "getWOLableHostIDs", "()[J").l, list);
}

JNIEXPORT jint JNICALL IL(getHostDetails)(JNIEnv *env, jclass c, jlong ptr, jint index, jobject host)
{
	struct data *d = st.signedIn ? load(env) : NULL;
	struct computer *k = computer(d, call(env, host, "getHostId", "()J").j);
	jint r = !st.signedIn ? E_SESSION : !d ? E_SERVER : k ? 0 : E_FAILED;
	if (k) {
		call(env, host, "setHostStatus", "(I)V", status(k));
		call(env, host, "setHostName", "(" STR ")V", jstr(env, k->name));
		call(env, host, "setHostDescriptionAndName", "(" STR ")V", jstr(env, k->description));
		call(env, host, "setHostIp", "(" STR ")V", jstr(env, k->ip ? k->ip : ""));
		call(env, host, "setSubscriptionType", "(I)V", k->subscription);
		call(env, host, "setProductType", "(I)V", k->product);
		if (k->lastOnline)
			call(env, host, "setLastOnline", "(" STR ")V", jstr(env, k->lastOnline));
		if (k->lastUsed)
			call(env, host, "setLastUsed", "(" STR ")V", jstr(env, k->lastUsed));
		if (k->expires)
			call(env, host, "setLicenseExpires", "(" STR ")V", jstr(env, k->expires));
	}
	unload(d);
	return r;
}

/* ---------------------------------------------------------------- IgnitionLib: wake-on-LAN */

JNIEXPORT jint JNICALL IL(updateWoLReadyHosts)(JNIEnv *env, jclass c, jlong ptr, jint index, jlongArray ids, jobject list)
{
	struct data *d = st.signedIn ? load(env) : NULL;
	jsize n = ids ? (*env)->GetArrayLength(env, ids) : 0;
	jlong id[n > 0 ? n : 1];
	if (!d)
		return st.signedIn ? E_SERVER : E_SESSION;
	if (n)
		(*env)->GetLongArrayRegion(env, ids, 0, n, id);
	for (jsize i = 0; i < n; i++) {
		struct computer *k = computer(d, id[i]);
		if (k && k->wol == 2)
			call(env, list, "setHostToWOLReady", "(JJ)V", id[i], wokenFor(id[i]));
	}
	unload(d);
	return 0;
}

JNIEXPORT jint JNICALL IL(wolWakeUpHost)(JNIEnv *env, jclass c, jlong ptr, jint index, jlong id)
{
	struct data *d = st.signedIn ? load(env) : NULL;
	struct computer *k = computer(d, id);
	jint r = !st.signedIn ? E_SESSION : !d ? E_SERVER : k && k->wol == 2 ? 0 : E_FAILED;
	if (r == 0 && wokenFor(id) < 0 && st.nWoken < 64) {
		st.woken[st.nWoken] = id;
		st.wokenAt[st.nWoken++] = time(NULL);
	}
	unload(d);
	return r;
}

/* The ids of the given computers that are online */
JNIEXPORT jlongArray JNICALL IL(wolAreHostOnline)(JNIEnv *env, jclass c, jlong ptr, jint index, jlongArray ids)
{
	struct data *d = st.signedIn ? load(env) : NULL;
	jsize n = ids && d ? (*env)->GetArrayLength(env, ids) : 0, m = 0;
	jlong id[n > 0 ? n : 1];
	jlongArray r;
	if (!d)
		return NULL;
	if (n)
		(*env)->GetLongArrayRegion(env, ids, 0, n, id);
	for (jsize i = 0; i < n; i++) {
		struct computer *k = computer(d, id[i]);
		if (k && status(k) == 1)
			id[m++] = id[i];
	}
	r = (*env)->NewLongArray(env, m);
	(*env)->SetLongArrayRegion(env, r, 0, m, id);
	unload(d);
	return r;
}

/* ---------------------------------------------------------------- IgnitionLib: computer login */

/* Whether the login task's credentials fit the computer: its user and password (and, for a Windows
 * login with listed domains, one of them), or its access code, either plain or in stored form */
static int hostCredentialsOk(JNIEnv *env, jobject task, struct data *d, struct computer *k)
{
	char user[256], password[256], domain[256], crypted[256], valid[32];
	const char *secret;
	int domainOk = k->login != 1 || k->domains == 0;
	getstr(env, task, "getHostUserName", user, sizeof user);
	getstr(env, task, "getHostPassword", password, sizeof password);
	getstr(env, task, "getHostDomain", domain, sizeof domain);
	getstr(env, task, "getHostCryptedCredential", crypted, sizeof crypted);
	for (int i = 0; i < k->domains; i++)
		domainOk |= !strcmp(domain, d->domain[k->domain0 + i][0]);
	if (k->login == 2 && k->accessCode && !strcmp(user, "MiviLinRemoteUser"))
		secret = k->accessCode;
	else if (k->user && !strcmp(user, k->user) && domainOk)
		secret = passwordOf(k);
	else
		return 0;
	if (password[0] || !secret)
		return secret && !strcmp(password, secret);
	cryptedOf(k->id, user, secret, domain, valid, sizeof valid);
	return crypted[0] && !strcmp(crypted, valid);
}

/* Asks a new password for a computer whose password has expired (three tries) and keeps it */
static jint newPassword(JNIEnv *env, jobject task, struct computer *k)
{
	char old[64], pw[64], confirm[64];
	for (int i = 0; i < 3; i++) {
		if (!call(env, task, "changePassword", "()Z").z)
			return E_CANCELLED;
		getstr(env, task, "getOldPassword", old, sizeof old);
		getstr(env, task, "getNewPassword", pw, sizeof pw);
		getstr(env, task, "getNewPasswordConfirm", confirm, sizeof confirm);
		if (passwordOf(k) && !strcmp(old, passwordOf(k)) && pw[0] && !strcmp(pw, confirm) && strcmp(pw, old) && kept(k->id, 1)) {
			snprintf(kept(k->id, 0)->password, sizeof st.kept[0].password, "%s", pw);
			return 0;
		}
		call(env, task, "onError", "(I" STR ")V", E_CHANGE_REFUSED, jstr(env, "The password change was refused."));
	}
	return E_CHANGE_REFUSED;
}

/*
 * The SecurID step of a computer with "securid ID PIN TOKENCODE": the user ID and the passcode (the
 * PIN, then the tokencode). With PIN "-" the token is in new-PIN mode: the tokencode alone, then a
 * new PIN of 4 to 8 digits (kept) and the next tokencode. Three tries a screen.
 */
static jint securID(JNIEnv *env, jobject task, struct computer *k)
{
	char id[64] = "", pin[16] = "", code[64] = "", want[96], a[96], b[96];
	jstring title = jstr(env, "SecurID"), denied = jstr(env, "Access denied."), comment = NULL;
	int i;
	sscanf(k->securid, "%63s %15s %63s", id, pin, code);
	if (kept(k->id, 0) && kept(k->id, 0)->pin[0])
		snprintf(pin, sizeof pin, "%s", kept(k->id, 0)->pin);
	snprintf(want, sizeof want, "%s%s", strcmp(pin, "-") ? pin : "", code);
	for (i = 0; i < 3; i++, comment = denied) {
		if (!call(env, task, "start_RSAQ2_screen", "(" STR STR STR STR STR STR ")Z", jstr(env, "User ID"), jstr(env, ""), NULL, title,
				jstr(env, "Enter your SecurID user ID and passcode."), comment).z)
			return E_CANCELLED;
		getstr(env, task, "getRsaID", a, sizeof a);
		getstr(env, task, "getRsaPasscode", b, sizeof b);
		if (!strcmp(a, id) && !strcmp(b, want))
			break;
	}
	if (i == 3)
		return E_HOST_LOGIN;
	if (strcmp(pin, "-"))                                      /* the token has a PIN */
		return 0;
	if (!call(env, task, "start_RSAOkCancel_screen", "(" STR STR STR ")Z", title, jstr(env, "You must set a new PIN. Set it now?"), NULL).z)
		return E_CANCELLED;
	for (i = 0, comment = NULL; i < 3; i++, comment = jstr(env, "The PIN must be 4 to 8 digits, typed twice.")) {
		if (!call(env, task, "start_RSAQ2P_screen", "(" STR STR STR ")Z", title, jstr(env, "Enter a new PIN."), comment).z)
			return E_CANCELLED;
		getstr(env, task, "getRsaPIN", a, sizeof a);
		getstr(env, task, "getRsaPINConfirm", b, sizeof b);
		if (strlen(a) >= 4 && strlen(a) <= 8 && strspn(a, "0123456789") == strlen(a) && !strcmp(a, b) && kept(k->id, 1))
			break;
	}
	if (i == 3)
		return E_HOST_LOGIN;
	snprintf(kept(k->id, 0)->pin, sizeof st.kept[0].pin, "%s", a);
	call(env, task, "start_RSAOk_screen", "(" STR STR STR "I)Z", title,
			jstr(env, "PIN accepted.\\r\\nWait for the tokencode to change, then enter it."), NULL, 10);
	for (i = 0, comment = NULL; i < 3; i++, comment = denied) {
		if (!call(env, task, "start_RSAQ1_screen", "(" STR STR ")Z", jstr(env, "Enter the next tokencode."), comment).z)
			return E_CANCELLED;
		getstr(env, task, "getRsaTokenCode", a, sizeof a);
		if (!strcmp(a, code))
			return 0;
	}
	return E_HOST_LOGIN;
}

/*
 * Logs in to a computer: asks the credentials its login type needs through the HostLoginTask
 * callbacks (three tries), then a new password when it has expired, the SecurID step and the
 * passcode letters where the data asks them, then fills the remote-control parameters.
 */
JNIEXPORT jint JNICALL IL(doHostLogin)(JNIEnv *env, jclass c, jlong ptr, jint index, jobject host, jobject task,
		jint tracking, jboolean autoLogin)
{
	struct data *d = st.signedIn ? load(env) : NULL;
	jlong id = call(env, host, "getHostId", "()J").j;
	struct computer *k = computer(d, id);
	jint r = !st.signedIn ? E_SESSION : !d ? E_SERVER : k && status(k) == 1 ? 0 : E_FAILED;
	char text[256];
	int tries = 0;
	if (r == 0 && k->login != 9) {
		int type = k->login == 3 ? 0 : k->login, dn = k->login == 1 ? k->domains : 0;
		jobjectArray domains = (*env)->NewObjectArray(env, 2 * dn, (*env)->FindClass(env, "java/lang/String"), NULL);
		for (int i = 0; i < 2 * dn; i++)
			(*env)->SetObjectArrayElement(env, domains, i, jstr(env, d->domain[k->domain0 + i / 2][i % 2]));
		for (r = E_HOST_LOGIN; r != 0 && tries < 3; tries++) {
			jboolean got = tries == 0 && autoLogin && k->saveLogin == 2
					&& call(env, task, "loadSavedHostLoginCredentials", "(JI" STR ")Z", id, type, jstr(env, k->name)).z;
			if (!got && !call(env, task, "getHostLoginCredentials", "(JI[" STR "Z)Z", id, type, domains, (jboolean)(k->saveLogin > 0)).z)
				r = E_CANCELLED;
			else if (hostCredentialsOk(env, task, d, k))
				r = 0;
			else
				call(env, task, "onError", "(I" STR ")V", E_HOST_LOGIN, jstr(env, "The user name or password is not valid."));
			if (r == E_CANCELLED || (*env)->ExceptionCheck(env))
				break;
		}
	}
	if (r == 0 && k->pwExpired && !(kept(id, 0) && kept(id, 0)->password[0]))
		r = newPassword(env, task, k);
	if (r == 0 && k->securid)
		r = securID(env, task, k);
	if (r == 0 && k->login == 3 && k->passcode) {              /* the letters at every second place */
		size_t n = strlen(k->passcode);
		char mask[16] = "", want[16] = "", got[16];
		for (size_t i = 0; i < n && i < 15; i++) {
			mask[i] = i % 2 ? '-' : '*';
			if (!(i % 2))
				want[strlen(want)] = k->passcode[i];
		}
		for (r = E_HOST_LOGIN, tries = 0; r != 0 && tries < 3; tries++) {
			jstring s = (jstring)call(env, task, "getHostPersonalPassword", "(" STR ")" STR, jstr(env, mask)).l;
			cstr(env, s, got, sizeof got);
			if (!got[0]) {
				r = E_CANCELLED;
				break;
			}
			r = strcmp(got, want) ? E_HOST_LOGIN : 0;
		}
	}
	if (r == 0) {
		call(env, task, "clearRCParams", "()V");
		call(env, task, "addRCParam", "(" STR STR ")V", jstr(env, "MMHOST"), jstr(env, d->rchost ? d->rchost : "rc.example"));
		call(env, task, "addRCParam", "(" STR STR ")V", jstr(env, "MMPORT"), jstr(env, "443"));
		call(env, task, "addRCParam", "(" STR STR ")V", jstr(env, "RAWSSL"), jstr(env, "1"));
		snprintf(text, sizeof text, "%lld-%d", (long long)id, ++st.sessions);
		call(env, task, "addRCParam", "(" STR STR ")V", jstr(env, "SessionID"), jstr(env, text));
		snprintf(text, sizeof text, "%lld", (long long)k->build);
		call(env, task, "addRCParam", "(" STR STR ")V", jstr(env, "msgVersion"), jstr(env, text));
		if (k->os)
			call(env, task, "addRCParam", "(" STR STR ")V", jstr(env, "HostOS"), jstr(env, k->os));
	}
	LOG("login to computer %lld: %d", (long long)id, r);
	unload(d);
	return r;
}

JNIEXPORT jint JNICALL IL(hostLogout)(JNIEnv *env, jclass c, jlong ptr, jint index, jlong id)
{
	return st.signedIn ? 0 : E_SESSION;
}

/* The stored form of a computer's credentials, as doHostLogin accepts it instead of the password */
JNIEXPORT jint JNICALL IL(generateCryptedHostCredentialsForAutologin)(JNIEnv *env, jclass c, jlong ptr, jint index, jlong id,
		jstring user, jstring password, jstring domain, jstring deviceId, jbyteArray key, jobjectArray out)
{
	char u[256], p[256], dom[256], t[32];
	cstr(env, user, u, sizeof u);
	cstr(env, password, p, sizeof p);
	cstr(env, domain, dom, sizeof dom);
	cryptedOf(id, u, p, dom, t, sizeof t);
	(*env)->SetObjectArrayElement(env, out, 0, jstr(env, t));
	return 0;
}
