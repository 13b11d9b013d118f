/*
 * Frees space in the cache's reports folder. It deletes generated spreadsheets and archives whose
 * names match fixed patterns and which are at least an hour old. candidates lists them oldest
 * first; available sums their sizes and clean deletes them.
 */
package pl.dalnozo.app;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class CacheFiles {
    private static final long HOUR = 3600000;
    private static final long MAX = 50 * 1024 * 1024;

    private static List<File> candidates(File cache, long now) throws IOException {
        File root = new File(cache, "reports");
        List<File> result = new ArrayList<>();
        // Returns nothing if the folder resolves somewhere else, for example through a symbolic
        // link. The per-file check below applies the same test to each child.
        if (!root.getCanonicalFile().equals(new File(cache.getCanonicalFile(), "reports"))) return result;
        File[] children = root.listFiles();
        if (children == null) return result;
        for (File file : children) {
            if (!file.isFile()) continue;
            if (!file.getCanonicalFile().equals(new File(root.getCanonicalFile(), file.getName()))) continue;
            if (!file.getName().matches("(raport-[a-zA-Z0-9-]+-\\d{4}-\\d{2}\\.xlsx|rkw-(daily|weekly|monthly|manual|update|upload|restore)-[a-zA-Z0-9-]+\\.zip)")) continue;
            if (now - file.lastModified() < HOUR) continue;
            result.add(file);
        }
        result.sort(Comparator.comparingLong(File::lastModified));
        return result;
    }

    public static synchronized long available(File cache, long now) throws IOException {
        long total = 0;
        for (File file : candidates(cache, now)) total += file.length();
        return total;
    }

    public static synchronized long clean(File cache, long now, boolean all) throws IOException {
        List<File> files = candidates(cache, now);
        long before = 0;
        for (File file : files) before += file.length();
        long removed = 0;
        for (File file : files) {
            // Unless all is set, a file is kept while it is under seven days old and the running
            // total is at most 50 MiB. Since the oldest files go first and the total shrinks with
            // each delete, 60 MiB of young files loses its oldest files until no more than 50 MiB
            // remain.
            if (!all && now - file.lastModified() < 7L * 24 * HOUR && before <= MAX) continue;
            long size = file.length();
            if (file.delete()) {
                removed += size;
                before -= size;
            }
        }
        return removed;
    }
}
