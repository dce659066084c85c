/*
 * Holds one listed file's path, name, size, date and selection flag.
 */
package org.lorrenor.photoczip.fragment;

import java.util.Date;

public class CompressedItem {
    public String sdcardPath;
    public String fileName;
    public long fileSize;
    public Date fileDate;
    public boolean isSeleted = false;
}
