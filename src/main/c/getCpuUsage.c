/*
 * Native part of tallaro.worker.bench.AdvancedCompPowerEstimator (Linux): the percentage of the
 * machine's CPU time that was available to the calling process, i.e. idle or spent by the process
 * itself, since the previous call and a sleep of one second unless skipSleep. The first call
 * without skipSleep measures over its sleep; the first call with skipSleep only starts measuring.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

/* CPU times in clock ticks: of the whole machine, of its idle time, of this process */
typedef struct { unsigned long long total, idle, self; } times_t;

static times_t previous;
static int havePrevious = 0;
static double highestMHz = 0;

/* returns 0 on success */
static int readTimes(times_t *t) {
    unsigned long long v[8] = {0}, utime, stime;
    char buf[1024], *p;
    FILE *f = fopen("/proc/stat", "r");
    int n;
    if (!f) return -1;
    n = fscanf(f, "cpu %llu %llu %llu %llu %llu %llu %llu %llu",
               &v[0], &v[1], &v[2], &v[3], &v[4], &v[5], &v[6], &v[7]);
    fclose(f);
    if (n < 4) return -1;
    t->total = v[0] + v[1] + v[2] + v[3] + v[4] + v[5] + v[6] + v[7];
    t->idle = v[3] + v[4]; /* idle + iowait */

    f = fopen("/proc/self/stat", "r");
    if (!f) return -1;
    n = fread(buf, 1, sizeof(buf) - 1, f);
    fclose(f);
    buf[n > 0 ? n : 0] = '\0';
    /* utime and stime are the 12th and 13th fields after the parenthesized command name */
    p = strrchr(buf, ')');
    if (!p || sscanf(p + 2, "%*c %*d %*d %*d %*d %*d %*u %*u %*u %*u %*u %llu %llu", &utime, &stime) != 2)
        return -1;
    t->self = utime + stime;
    return 0;
}

/* reads one number from a file; returns 0 if it cannot */
static double readNumber(const char *path) {
    double d = 0;
    FILE *f = fopen(path, "r");
    if (!f) return 0;
    if (fscanf(f, "%lf", &d) != 1) d = 0;
    fclose(f);
    return d;
}

/* current against highest CPU frequency; 1.0 where the machine does not tell and it is not guessed */
static double frequencyFactor(jboolean guess) {
    double cur = readNumber("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
    double max = readNumber("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
    char line[256];
    double mhz, sum = 0;
    int count = 0;
    FILE *f;

    if (cur > 0 && max > 0) return cur / max;
    if (!guess || !(f = fopen("/proc/cpuinfo", "r"))) return 1.0;
    /* guess: the mean current clock of all CPUs against the highest clock seen so far */
    while (fgets(line, sizeof(line), f)) {
        if (sscanf(line, "cpu MHz : %lf", &mhz) == 1) {
            sum += mhz;
            count++;
            if (mhz > highestMHz) highestMHz = mhz;
        }
    }
    fclose(f);
    return count ? sum / count / highestMHz : 1.0;
}

JNIEXPORT jdouble JNICALL Java_tallaro_worker_bench_AdvancedCompPowerEstimator_getCpuUsage
    (JNIEnv *env, jclass cls, jboolean regardFrequency, jboolean guessFrequency, jboolean skipSleep) {
    times_t now;
    double result;

    if (!havePrevious) {
        if (readTimes(&previous)) return -1;
        havePrevious = 1;
        if (skipSleep) return -1;
    }
    if (!skipSleep) sleep(1);
    if (readTimes(&now) || now.total == previous.total) return -1;
    result = 100.0 * ((now.idle - previous.idle) + (now.self - previous.self)) / (now.total - previous.total);
    previous = now;
    if (result > 100) result = 100;
    return regardFrequency ? result * frequencyFactor(guessFrequency) : result;
}
