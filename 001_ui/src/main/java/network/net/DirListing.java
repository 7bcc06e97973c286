/*
 * Groups a directory path with two string lists, source and sink, and a long size; the fields are
 * final, but the lists are kept exactly as passed in.
 */
package network.net;

import java.util.List;

public class DirListing {

    public final String dir;
    public final List<String> source;
    public final List<String> sink;
    public final long listingSize;

    public DirListing(String dir, List<String> source, List<String> sink, long listingSize) {
        this.source = source;
        this.sink = sink;
        this.dir = dir;
        this.listingSize = listingSize;
    }
}
