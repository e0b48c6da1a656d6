// Stand-in for the sticky-headers library (not served): marks an adapter item that acts as a header.
package com.brandongogetap.stickyheaders.exposed;

public interface StickyHeader {
}
