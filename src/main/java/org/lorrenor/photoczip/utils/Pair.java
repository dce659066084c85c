/*
 * Wraps a File with its last-modified time, length and name, read once in the constructor, and
 * compares pairs by any one of these for the directory sorts in Utils. The Comparable compareTo
 * ranks every pair as equal, so any order comes only from the explicit compareToDate,
 * compareToSize and compareToName methods.
 */
package org.lorrenor.photoczip.utils;

import java.io.File;

class Pair implements Comparable {
    public long t;
    public long l;
    public String n;
    public File f;

    public Pair(File file) {
        f = file;
        t = f.lastModified();
        l = f.length();
        n = f.getName();
    }

    public int compareToDate(Object o) {
        long u = ((Pair) o).t;
        return (t < u) ? -1 : (t == u) ? 0 : 1;
    }

    public int compareToSize(Object o) {
        long u = ((Pair) o).l;
        return (l < u) ? -1 : (l == u) ? 0 : 1;
    }

    public int compareToName(Object o) {
        String u = ((Pair) o).n;
        return n.compareTo(u);
    }

    @Override
    public int compareTo(Object o) {
        return 0;
    }
}
