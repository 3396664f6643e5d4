// Stand-in for the Windows native library OSDSyMNative on this machine: a share is a local folder,
// drive and disk lists name local mounts, no domain answers, and Windows-only work reports failure.
/*
 * JNI methods of com.me.osd.winaccess.DriverRepositoryHandler and OSDWinAccessProvider that the
 * project calls. Arguments are read by the position the Java callers pass them in (several
 * differ from the parameter names in the Java declarations). Credentials, domains and host names
 * are ignored: every host is this machine.
 *
 * Share path to local path:
 *   The share path is the repository path the callers pass (e.g. \\host\share\folder). Every
 *   backslash becomes a slash, then
 *     //host/share/folder  ->  <share root>/share/folder     (the host is dropped)
 *     /abs/path            ->  /abs/path                      (an absolute local path is kept)
 *     X:/rest              ->  /rest                          (a drive letter is the OS drive "/")
 *     other/relative       ->  <share root>/other/relative
 *   A folder argument (CreateFolderOnShare, CheckWriteAccessOnShareFolder) is appended to that
 *   path with "/", or used as is when it is an absolute local path.
 *   <share root> is the Java system property "osd.share.root", default "/"; so by default
 *   \\anyhost\tmp\repo is the local folder /tmp/repo.
 *
 * Failures of share operations throw
 * com.me.devicemanagement.framework.server.exception.SyMException(code, message) with a Windows
 * error code: 2 file not found (or a folder where a file is wanted), 3 path not found, 5 access
 * denied, 19 read-only, 112 disk full, 145 folder not empty, 183 already exists, 206 name too long,
 * 267 not a folder, 2118 share name taken, 31 any other error. Windows-only work fails with 50
 * (not supported) or, for PE media, 108 (the media tools' "library not found" code); calls whose
 * callers read a returned code or flag return it instead of throwing.
 *
 * Build: gcc -shared -fPIC -O2 -Wall -I"$JH/include" -I"$JH/include/linux" \
 *          stubs/native/OSDSyMNative.c -o <dir>/libOSDSyMNative.so
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <mntent.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <unistd.h>

#define DRH(name) Java_com_me_osd_winaccess_DriverRepositoryHandler_##name
#define OWA(name) Java_com_me_osd_winaccess_OSDWinAccessProvider_##name

#define ERR_NOT_SUPPORTED 50
#define ERR_PE_TOOLS 108
#define ERR_DUPLICATE_SHARE 2118

/* ---------- strings, exceptions, collections ---------- */

static char *jstr(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) return NULL;
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

static void throw_sym(JNIEnv *env, int code, const char *fmt, ...) {
    char msg[1024];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    jclass cls = (*env)->FindClass(env, "com/me/devicemanagement/framework/server/exception/SyMException");
    if (cls != NULL) {
        jstring jmsg = (*env)->NewStringUTF(env, msg);
        jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;)V");
        jobject ex = NULL;
        if (ctor != NULL) {
            ex = (*env)->NewObject(env, cls, ctor, (jint) code, jmsg);
        } else {
            (*env)->ExceptionClear(env);
            ctor = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;Ljava/lang/Throwable;)V");
            if (ctor != NULL) ex = (*env)->NewObject(env, cls, ctor, (jint) code, jmsg, NULL);
        }
        if (ex != NULL) {
            (*env)->Throw(env, (jthrowable) ex);
            return;
        }
    }
    (*env)->ExceptionClear(env);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), msg);
}

/* Windows error code for an errno value. */
static int win_code(int err, int isFile) {
    switch (err) {
        case 0: return 0;
        case ENOENT: return isFile ? 2 : 3;
        case EISDIR: return 2;
        case EACCES: case EPERM: return 5;
        case EROFS: return 19;
        case ENOSPC: return 112;
        case ENOTEMPTY: return 145;
        case EEXIST: return 183;
        case ENAMETOOLONG: return 206;
        case ENOTDIR: return 267;
        default: return 31;
    }
}

static void throw_errno(JNIEnv *env, int err, int isFile, const char *path) {
    char buf[256];
    const char *text = strerror_r(err, buf, sizeof buf);
    throw_sym(env, win_code(err, isFile), "%s: %s (error %d)", path ? path : "(null)", text, win_code(err, isFile));
}

static jobject new_object(JNIEnv *env, const char *className) {
    jclass cls = (*env)->FindClass(env, className);
    if (cls == NULL) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    return ctor ? (*env)->NewObject(env, cls, ctor) : NULL;
}

static void list_add(JNIEnv *env, jobject list, const char *value) {
    jclass cls = (*env)->GetObjectClass(env, list);
    jmethodID add = (*env)->GetMethodID(env, cls, "add", "(Ljava/lang/Object;)Z");
    jstring s = (*env)->NewStringUTF(env, value);
    if (add != NULL && s != NULL) (*env)->CallBooleanMethod(env, list, add, s);
    (*env)->DeleteLocalRef(env, s);
}

/* ---------- path mapping ---------- */

static char *share_root(JNIEnv *env) {
    char *root = NULL;
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = sys ? (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
    if (get != NULL) {
        jstring key = (*env)->NewStringUTF(env, "osd.share.root");
        jstring val = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, key);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        else root = jstr(env, val);
    }
    if (root == NULL || root[0] == '\0') {
        free(root);
        root = strdup("/");
    }
    size_t n = strlen(root); /* drop trailing slashes: "/" becomes "" and "/data/" "/data" */
    while (n > 0 && root[n - 1] == '/') root[--n] = '\0';
    return root;
}

static void to_slashes(char *s) {
    for (; *s; s++) if (*s == '\\') *s = '/';
}

static int is_drive(const char *s) {
    return ((s[0] >= 'A' && s[0] <= 'Z') || (s[0] >= 'a' && s[0] <= 'z')) && s[1] == ':';
}

/* Local path of a share path plus an optional folder below it (see the rule at the top). */
static char *map_path(JNIEnv *env, const char *share, const char *folder) {
    char *s = strdup(share ? share : "");
    char *base = NULL;
    to_slashes(s);
    if (s[0] == '/' && s[1] == '/') {
        const char *rest = strchr(s + 2, '/');
        char *root = share_root(env);
        if (asprintf(&base, "%s%s", root, rest ? rest : "") < 0) base = NULL;
        free(root);
    } else if (s[0] == '/') {
        base = strdup(s);
    } else if (is_drive(s)) {
        if (asprintf(&base, "/%s", s[2] == '/' ? s + 3 : s + 2) < 0) base = NULL;
    } else {
        char *root = share_root(env);
        if (asprintf(&base, "%s/%s", root, s) < 0) base = NULL;
        free(root);
    }
    free(s);
    if (base == NULL) return NULL;
    if (folder != NULL && folder[0] != '\0') {
        char *f = strdup(folder), *joined = NULL;
        to_slashes(f);
        if (f[0] == '/') joined = strdup(f);
        else if (asprintf(&joined, "%s/%s", base, f) < 0) joined = NULL;
        free(f);
        free(base);
        base = joined;
        if (base == NULL) return NULL;
    }
    size_t n = strlen(base);
    while (n > 1 && base[n - 1] == '/') base[--n] = '\0';
    if (n == 0) strcpy(base, "/");
    return base;
}

static char *map_jpath(JNIEnv *env, jstring share, jstring folder) {
    char *s = jstr(env, share), *f = jstr(env, folder);
    char *p = map_path(env, s, f);
    free(s);
    free(f);
    return p;
}

static char *join(const char *dir, const char *name) {
    char *p = NULL;
    if (asprintf(&p, "%s/%s", dir, name) < 0) return NULL;
    return p;
}

/* ---------- local file work; each returns 0 or an errno value ---------- */

static int tree_size(const char *path, long long *sum) {
    struct stat st;
    if (lstat(path, &st) != 0) return errno;
    if (!S_ISDIR(st.st_mode)) {
        if (S_ISREG(st.st_mode)) *sum += st.st_size;
        return 0;
    }
    DIR *d = opendir(path);
    if (d == NULL) return errno;
    struct dirent *e;
    int rc = 0;
    while (rc == 0 && (e = readdir(d)) != NULL) {
        if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
        char *child = join(path, e->d_name);
        rc = child ? tree_size(child, sum) : ENOMEM;
        free(child);
    }
    closedir(d);
    return rc;
}

static int mkdir_p(const char *path) {
    char *p = strdup(path);
    for (char *c = p + 1; *c; c++) {
        if (*c != '/') continue;
        *c = '\0';
        if (mkdir(p, 0777) != 0 && errno != EEXIST) { int err = errno; free(p); return err; }
        *c = '/';
    }
    int err = (mkdir(p, 0777) != 0 && errno != EEXIST) ? errno : 0;
    free(p);
    if (err == 0) {
        struct stat st;
        if (stat(path, &st) != 0) return errno;
        if (!S_ISDIR(st.st_mode)) return ENOTDIR;
    }
    return err;
}

static int remove_tree(const char *path) {
    struct stat st;
    if (lstat(path, &st) != 0) return errno;
    if (!S_ISDIR(st.st_mode)) return unlink(path) == 0 ? 0 : errno;
    DIR *d = opendir(path);
    if (d == NULL) return errno;
    struct dirent *e;
    int rc = 0;
    while (rc == 0 && (e = readdir(d)) != NULL) {
        if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
        char *child = join(path, e->d_name);
        rc = child ? remove_tree(child) : ENOMEM;
        free(child);
    }
    closedir(d);
    return rc ? rc : (rmdir(path) == 0 ? 0 : errno);
}

static int copy_file(const char *src, const char *dst, mode_t mode) {
    int in = open(src, O_RDONLY);
    if (in < 0) return errno;
    int out = open(dst, O_WRONLY | O_CREAT | O_TRUNC, mode & 0777);
    if (out < 0) { int err = errno; close(in); return err; }
    char buf[65536];
    ssize_t n;
    int rc = 0;
    while ((n = read(in, buf, sizeof buf)) > 0) {
        for (ssize_t off = 0; off < n;) {
            ssize_t w = write(out, buf + off, n - off);
            if (w < 0) { rc = errno; break; }
            off += w;
        }
        if (rc) break;
    }
    if (n < 0 && rc == 0) rc = errno;
    close(in);
    if (close(out) != 0 && rc == 0) rc = errno;
    return rc;
}

/* Moves src to dst: a rename, or a merge into an existing folder, or a copy across file systems. */
static int move_tree(const char *src, const char *dst) {
    if (rename(src, dst) == 0) return 0;
    int err = errno;
    struct stat st;
    if (lstat(src, &st) != 0) return errno;
    if (err != EXDEV && err != EEXIST && err != ENOTEMPTY && err != EISDIR && err != ENOTDIR) return err;
    if (!S_ISDIR(st.st_mode)) {
        int rc = S_ISREG(st.st_mode) ? copy_file(src, dst, st.st_mode) : err;
        return rc ? rc : (unlink(src) == 0 ? 0 : errno);
    }
    int rc = mkdir_p(dst);
    if (rc) return rc;
    DIR *d = opendir(src);
    if (d == NULL) return errno;
    struct dirent *e;
    while (rc == 0 && (e = readdir(d)) != NULL) {
        if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
        char *from = join(src, e->d_name), *to = join(dst, e->d_name);
        rc = (from && to) ? move_tree(from, to) : ENOMEM;
        free(from);
        free(to);
    }
    closedir(d);
    return rc ? rc : (rmdir(src) == 0 ? 0 : errno);
}

/* 0 when path is a folder (or a regular file when wantFile) this process can read. */
static int check_access(const char *path, int wantFile) {
    struct stat st;
    if (stat(path, &st) != 0) return errno;
    if (wantFile ? !S_ISREG(st.st_mode) : !S_ISDIR(st.st_mode)) return wantFile ? EISDIR : ENOTDIR;
    return access(path, wantFile ? R_OK : (R_OK | X_OK)) == 0 ? 0 : errno;
}

/* ---------- mounts ---------- */

struct mounts { char seen[64][256]; int n; };

/* Adds "<dir>/" (with ",<free bytes>" when withFree) once per folder. */
static void add_mount(JNIEnv *env, jobject list, struct mounts *m, const char *dir, int withFree) {
    struct stat st;
    struct statvfs vfs;
    if (stat(dir, &st) != 0 || !S_ISDIR(st.st_mode) || statvfs(dir, &vfs) != 0) return;
    for (int i = 0; i < m->n; i++) if (!strcmp(m->seen[i], dir)) return;
    if (strlen(dir) >= sizeof m->seen[0] || m->n == 64) return;
    strcpy(m->seen[m->n++], dir);
    char entry[512];
    const char *sep = strcmp(dir, "/") ? "/" : "";
    if (withFree)
        snprintf(entry, sizeof entry, "%s%s,%llu", dir, sep, (unsigned long long) vfs.f_bavail * vfs.f_frsize);
    else
        snprintf(entry, sizeof entry, "%s%s", dir, sep);
    list_add(env, list, entry);
}

/* "/" (unless skipRoot) and every other folder mounted from a block device (/proc/mounts). */
static jobject mount_list(JNIEnv *env, int withFree, int skipRoot) {
    jobject list = new_object(env, "java/util/ArrayList");
    if (list == NULL) return NULL;
    struct mounts m = { .n = 0 };
    if (skipRoot) strcpy(m.seen[m.n++], "/");
    else add_mount(env, list, &m, "/", withFree);
    FILE *f = setmntent("/proc/mounts", "r");
    struct mntent ent;
    char buf[4096];
    while (f != NULL && getmntent_r(f, &ent, buf, sizeof buf) != NULL) {
        const char *dir = ent.mnt_dir;
        if (strncmp(ent.mnt_fsname, "/dev/", 5) != 0) continue;
        if (!strncmp(dir, "/proc", 5) || !strncmp(dir, "/sys", 4) || !strncmp(dir, "/dev", 4)) continue;
        add_mount(env, list, &m, dir, withFree);
    }
    if (f != NULL) endmntent(f);
    return list;
}

/* ================= DriverRepositoryHandler ================= */

/* Total bytes of the regular files below the folder. */
JNIEXPORT jlong JNICALL DRH(GetShareFolderSize)(JNIEnv *env, jobject self, jstring sharePath, jstring computer,
        jstring domain, jstring user, jstring password, jboolean isAD) {
    char *path = map_jpath(env, sharePath, NULL);
    long long sum = 0;
    int rc = check_access(path, 0);
    if (rc == 0) rc = tree_size(path, &sum);
    if (rc) throw_errno(env, rc, 0, path);
    free(path);
    return (jlong) sum;
}

JNIEXPORT jlong JNICALL DRH(getShareFileSize)(JNIEnv *env, jobject self, jstring filePath, jstring computer,
        jstring domain, jstring user, jstring password, jboolean isAD) {
    char *path = map_jpath(env, filePath, NULL);
    struct stat st;
    int rc = check_access(path, 1);
    if (rc == 0 && stat(path, &st) != 0) rc = errno;
    if (rc) throw_errno(env, rc, 1, path);
    free(path);
    return rc ? -1 : (jlong) st.st_size;
}

/* Free bytes for this process on the folder's file system (statvfs). */
JNIEXPORT jlong JNICALL DRH(GetShareFolderFreeSpace)(JNIEnv *env, jobject self, jstring sharePath, jstring computer,
        jstring domain, jstring user, jstring password, jboolean isAD) {
    char *path = map_jpath(env, sharePath, NULL);
    struct statvfs vfs;
    int rc = check_access(path, 0);
    if (rc == 0 && statvfs(path, &vfs) != 0) rc = errno;
    if (rc) throw_errno(env, rc, 0, path);
    free(path);
    return rc ? -1 : (jlong) ((unsigned long long) vfs.f_bavail * vfs.f_frsize);
}

/* Callers pass the source share path with its credentials (args 1-6), then the destination share
 * path with its credentials (args 7-12). Every entry of the source folder is moved into the
 * destination folder (created if missing); when the last flag is true the emptied source folder is
 * removed too. Returns 0. */
JNIEXPORT jint JNICALL DRH(MoveDirectory)(JNIEnv *env, jobject self, jstring srcPath, jstring srcComputer,
        jstring srcDomain, jstring srcUser, jstring srcPassword, jboolean srcIsAD, jstring dstPath,
        jstring dstComputer, jstring dstDomain, jstring dstUser, jstring dstPassword, jboolean clearSource) {
    char *src = map_jpath(env, srcPath, NULL), *dst = map_jpath(env, dstPath, NULL);
    const char *failed = src;
    int rc = check_access(src, 0);
    if (rc == 0) { rc = mkdir_p(dst); failed = dst; }
    if (rc == 0) {
        failed = src;
        DIR *d = opendir(src);
        if (d == NULL) rc = errno;
        struct dirent *e;
        while (d != NULL && rc == 0 && (e = readdir(d)) != NULL) {
            if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
            char *from = join(src, e->d_name), *to = join(dst, e->d_name);
            rc = (from && to) ? move_tree(from, to) : ENOMEM;
            free(from);
            free(to);
        }
        if (d != NULL) closedir(d);
        if (rc == 0 && clearSource && rmdir(src) != 0) rc = errno;
    }
    if (rc) throw_errno(env, rc, 0, failed);
    free(src);
    free(dst);
    return rc ? win_code(rc, 0) : 0;
}

/* Creates <share>/<folder> (and folders between); an existing folder is fine. Returns 0. */
JNIEXPORT jint JNICALL DRH(CreateFolderOnShare)(JNIEnv *env, jobject self, jstring sharePath, jstring computer,
        jstring domain, jstring user, jstring password, jboolean isAD, jstring folder) {
    char *base = map_jpath(env, sharePath, NULL), *path = map_jpath(env, sharePath, folder);
    const char *failed = base;
    int rc = check_access(base, 0);
    if (rc == 0) { rc = mkdir_p(path); failed = path; }
    if (rc) throw_errno(env, rc, 0, failed);
    free(base);
    free(path);
    return rc ? win_code(rc, 0) : 0;
}

/* With create: makes the probe folder <share>/<folder> and removes it again; without: checks
 * write access on the share folder. Returns 0. */
JNIEXPORT jint JNICALL DRH(CheckWriteAccessOnShareFolder)(JNIEnv *env, jobject self, jstring sharePath, jstring computer,
        jstring domain, jstring user, jstring password, jboolean isAD, jstring folder, jboolean create) {
    char *base = map_jpath(env, sharePath, NULL), *probe = map_jpath(env, sharePath, folder);
    const char *failed = base;
    int rc = check_access(base, 0);
    if (rc == 0 && !create && access(base, W_OK) != 0) rc = errno;
    if (rc == 0 && create) {
        failed = probe;
        if (mkdir(probe, 0777) != 0) rc = errno;
        else if (rmdir(probe) != 0) rc = errno;
    }
    if (rc) throw_errno(env, rc, 0, failed);
    free(base);
    free(probe);
    return rc ? win_code(rc, 0) : 0;
}

/* The caller reads driver details (class, version, OS ranges, hardware ids) out of JSON files the
 * Windows driver parser writes; there is no such parser here, so the scan fails the way the caller
 * records a failed scan. */
JNIEXPORT jobject JNICALL DRH(ScanDriverRepository)(JNIEnv *env, jobject self, jstring sharePath, jstring computer,
        jstring domain, jstring user, jstring password, jboolean isAD, jstring outFolder, jint flags, jstring since) {
    throw_sym(env, ERR_NOT_SUPPORTED, "Driver repository scan needs the Windows driver (INF) parser, which is not on this machine (error %d)", ERR_NOT_SUPPORTED);
    return NULL;
}

/* 0 when the share folder is reachable, else its Windows error code. */
JNIEXPORT jint JNICALL DRH(OpenNetworkConnection)(JNIEnv *env, jobject self, jstring sharePath, jstring computer,
        jstring domain, jstring user, jstring password, jboolean isAD) {
    char *path = map_jpath(env, sharePath, NULL);
    int rc = check_access(path, 0);
    free(path);
    return win_code(rc, 0);
}

JNIEXPORT jint JNICALL DRH(CloseNetworkConnection)(JNIEnv *env, jobject self, jstring sharePath) {
    return 0;
}

/* ================= OSDWinAccessProvider ================= */

/* No remote Windows computer is reachable from this stand-in. */
JNIEXPORT jboolean JNICALL OWA(isComputerReachableNativeCall)(JNIEnv *env, jobject self, jstring computer,
        jstring domain, jstring user, jstring password) {
    return JNI_FALSE;
}

/* -1 is the callers' "MST not generated". */
JNIEXPORT jlong JNICALL OWA(generateMST)(JNIEnv *env, jobject self, jstring msiPath, jstring tempMsiPath,
        jstring mstPath, jobject properties, jobject propertyNames) {
    return -1;
}

static void not_supported(JNIEnv *env, const char *what) {
    throw_sym(env, ERR_NOT_SUPPORTED, "%s needs Windows and is not supported on this machine (error %d)", what, ERR_NOT_SUPPORTED);
}

/* WMI on a remote Windows computer: not on this machine. */
JNIEXPORT jobject JNICALL Java_com_me_osd_winaccess_OSDWMIAccessProvider_getWindowsDirectoryNativeCall(JNIEnv *env,
        jobject self, jboolean isAD, jstring computer, jstring domain, jstring user, jstring password) {
    not_supported(env, "Reading the Windows directory over WMI");
    return NULL;
}

JNIEXPORT jint JNICALL OWA(installAgent)(JNIEnv *env, jobject self, jboolean isAD, jboolean silent, jint port,
        jstring computer, jstring user, jstring domain, jstring password, jstring windowsDir, jstring agentPath,
        jstring agentPath2, jstring serverFqdn, jstring serverIp, jint serverPort, jstring agentVersion,
        jstring serverName, jstring protocol, jint httpsPort, jlong flag) {
    not_supported(env, "Agent installation over the network");
    return ERR_NOT_SUPPORTED;
}

JNIEXPORT jint JNICALL OWA(ValidateAgent)(JNIEnv *env, jobject self, jboolean isAD, jboolean silent, jint port,
        jstring computer, jstring user, jstring domain, jstring password, jstring serverFqdn, jstring serverIp,
        jint serverPort, jstring serverName, jstring protocol, jint httpsPort, jlong flag, jstring windowsDir,
        jstring agentVersion) {
    not_supported(env, "Agent validation over the network");
    return ERR_NOT_SUPPORTED;
}

JNIEXPORT void JNICALL OWA(validateAndInstallAgent)(JNIEnv *env, jobject self, jboolean isAD, jstring computer,
        jstring user, jstring domain, jstring password, jstring fqdn, jstring ip, jint serverPort, jstring serverName,
        jstring protocol, jint httpsPort, jlong remoteOfficeId, jstring windowsDir, jstring agentVersion) {
    not_supported(env, "Agent installation over the network");
}

JNIEXPORT jint JNICALL OWA(CopyAgentInstallFiles)(JNIEnv *env, jobject self, jboolean isAD, jint port,
        jstring computer, jstring user, jstring domain, jstring password, jstring serverBinPath, jstring agentPath,
        jstring mstName, jstring targetConfig, jstring clientDataDir) {
    not_supported(env, "Copying agent files to a remote computer");
    return ERR_NOT_SUPPORTED;
}

JNIEXPORT jint JNICALL OWA(InstallOrUninstallOSDAgent)(JNIEnv *env, jobject self, jboolean isAD, jboolean install,
        jstring computer, jstring user, jstring domain, jstring password, jstring windowsDir, jstring serverIp,
        jint serverPort) {
    not_supported(env, "Agent installation over the network");
    return ERR_NOT_SUPPORTED;
}

/* Domain and workgroup enumeration: no domain, so no network elements. */
JNIEXPORT jobject JNICALL OWA(addNEChildren)(JNIEnv *env, jobject self, jstring domainController, jstring user,
        jstring password, jstring objName, jstring objPath, jint objType, jboolean isMarked) {
    return new_object(env, "java/util/ArrayList");
}

/* Callers pass the share path fourth and "is a file path" sixth. Returns 1 (full control) when the
 * folder (or file) is there and readable; otherwise throws, as the callers expect. */
JNIEXPORT jint JNICALL OWA(nativeIsShareAccessible)(JNIEnv *env, jobject self, jstring unused, jstring userWithDomain,
        jstring password, jstring sharePath, jboolean isLocked, jboolean isFilePath) {
    char *path = map_jpath(env, sharePath, NULL);
    int rc = check_access(path, isFilePath);
    if (rc) throw_errno(env, rc, isFilePath, path);
    free(path);
    return rc ? 0 : 1;
}

/* Callers pass the share path of the file or folder last. Returns 0, or the Windows error code. */
JNIEXPORT jint JNICALL OWA(DeleteFileFromRemote)(JNIEnv *env, jobject self, jboolean isAD, jstring computer,
        jstring user, jstring domain, jstring password, jstring filePath) {
    char *path = map_jpath(env, filePath, NULL);
    int rc = unlink(path) == 0 ? 0 : errno;
    free(path);
    return win_code(rc, 1);
}

JNIEXPORT jint JNICALL OWA(DeleteFolderFromRemote)(JNIEnv *env, jobject self, jboolean isAD, jstring computer,
        jstring user, jstring domain, jstring password, jstring folderPath) {
    char *path = map_jpath(env, folderPath, NULL);
    int rc = remove_tree(path);
    free(path);
    return win_code(rc, 0);
}

/* The report lives on a remote Windows computer: not copied. */
JNIEXPORT jboolean JNICALL OWA(copyReport)(JNIEnv *env, jobject self, jstring computer, jstring reportPath,
        jstring user, jstring domain, jstring password) {
    return JNI_FALSE;
}

/* Folders mounted from block devices other than the system disk "/". */
JNIEXPORT jobject JNICALL OWA(getDiskDrive)(JNIEnv *env, jobject self) {
    return mount_list(env, 0, 1);
}

/* No Windows PE / ADK tools are installed here. */
JNIEXPORT jstring JNICALL OWA(getPETools)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "{\"PEtoolDetail\":[]}");
}

static void pe_not_supported(JNIEnv *env, const char *what) {
    throw_sym(env, ERR_PE_TOOLS, "%s needs the Windows PE tools, which are not on this machine (error %d)", what, ERR_PE_TOOLS);
}

JNIEXPORT jstring JNICALL OWA(createPEMedia)(JNIEnv *env, jobject self, jstring mediaPath, jstring request,
        jint type, jstring serverHash) {
    pe_not_supported(env, "Building PE media");
    return NULL;
}

JNIEXPORT jstring JNICALL OWA(modifyPEMedia)(JNIEnv *env, jobject self, jstring mediaPath, jstring request,
        jstring settings, jstring imageDetails, jstring a5, jstring a6, jint type, jstring serverHash) {
    pe_not_supported(env, "Modifying PE media");
    return NULL;
}

/* false is the callers' "ISO / USB copy not made". */
JNIEXPORT jboolean JNICALL OWA(copyPEMedia)(JNIEnv *env, jobject self, jstring mediaPath, jstring target,
        jint mediaType, jboolean formatDisk, jstring toolPath, jint toolVersion, jint architecture) {
    return JNI_FALSE;
}

/* Returns the paths (as given) whose file is missing or unreadable. */
JNIEXPORT jobject JNICALL OWA(isFilesExisting)(JNIEnv *env, jobject self, jstring computer, jstring domain,
        jstring user, jstring password, jboolean isAD, jobjectArray files) {
    jobject list = new_object(env, "java/util/ArrayList");
    jsize n = files ? (*env)->GetArrayLength(env, files) : 0;
    for (jsize i = 0; list != NULL && i < n; i++) {
        jstring js = (jstring) (*env)->GetObjectArrayElement(env, files, i);
        char *given = jstr(env, js);
        if (given != NULL) {
            char *path = map_path(env, given, NULL);
            if (path == NULL || access(path, R_OK) != 0) list_add(env, list, given);
            free(path);
            free(given);
        }
        (*env)->DeleteLocalRef(env, js);
    }
    return list;
}

JNIEXPORT jstring JNICALL OWA(getSystemErrorMsg)(JNIEnv *env, jobject self, jlong id) {
    char msg[64];
    snprintf(msg, sizeof msg, "System error %lld", (long long) id);
    return (*env)->NewStringUTF(env, msg);
}

/* The OS drive: there is no Windows kits folder here. */
JNIEXPORT jstring JNICALL OWA(getPEInstallPath)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "/");
}

JNIEXPORT jstring JNICALL OWA(getOSDrive)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "/");
}

/* Nothing is ever mounted by this stand-in, so there is nothing to unmount. */
JNIEXPORT jboolean JNICALL OWA(unMountPEMedia)(JNIEnv *env, jobject self, jstring toolPath, jstring mountPath) {
    return JNI_TRUE;
}

/* Callers pass the share name third and the local folder fourth. The folder is created and the
 * share is a symbolic link <share root>/<share name> to it, so \\<server>\<share name> maps back
 * to the folder. Returns 0; throws 2118 when the share name is taken. */
JNIEXPORT jint JNICALL OWA(nativeCreateNetworkShare)(JNIEnv *env, jobject self, jstring unused1, jstring unused2,
        jstring shareName, jstring folderLocation, jboolean secure, jstring user, jstring password) {
    char *name = jstr(env, shareName);
    char *folder = map_jpath(env, folderLocation, NULL);
    char *root = share_root(env), *link = NULL;
    int rc = 0, code = 0;
    if (name == NULL || name[0] == '\0' || strchr(name, '/') || strchr(name, '\\') || asprintf(&link, "%s/%s", root, name) < 0) {
        link = NULL;
        throw_sym(env, 123, "Invalid share name %s (error 123)", name ? name : "(null)");
        code = 123;
    } else {
        struct stat st;
        if (lstat(link, &st) == 0) {
            throw_sym(env, ERR_DUPLICATE_SHARE, "Share name %s is already in use: %s (error %d)", name, link, ERR_DUPLICATE_SHARE);
            code = ERR_DUPLICATE_SHARE;
        } else if ((rc = mkdir_p(folder)) != 0) {
            throw_errno(env, rc, 0, folder);
        } else if (symlink(folder, link) != 0) {
            rc = errno;
            throw_errno(env, rc, 0, link);
        }
    }
    free(name);
    free(folder);
    free(root);
    free(link);
    return code ? code : win_code(rc, 0);
}

/* "<mount>/,<free bytes>" for "/" and every other folder mounted from a block device. */
JNIEXPORT jobject JNICALL OWA(getLocalDriveList)(JNIEnv *env, jobject self) {
    return mount_list(env, 1, 0);
}

/* Not in a domain: no details. */
JNIEXPORT jobject JNICALL OWA(getMachineDomainDetails)(JNIEnv *env, jobject self, jstring machine) {
    return new_object(env, "java/util/Hashtable");
}

JNIEXPORT jobject JNICALL OWA(getDomainControllerDetails)(JNIEnv *env, jobject self, jstring domain) {
    return new_object(env, "java/util/Hashtable");
}

/* The commands are Windows installer switches (vendor driver extraction): not run; the nonzero
 * code is the callers' failed exit status. */
JNIEXPORT jint JNICALL OWA(createProcess)(JNIEnv *env, jobject self, jstring command, jint waitForFinish) {
    return ERR_NOT_SUPPORTED;
}
