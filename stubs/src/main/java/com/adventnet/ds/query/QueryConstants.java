// Stand-in for the host server's persistence layer: the comparator numbers the in-memory store's criteria understand.
package com.adventnet.ds.query;

/** Comparators of a Criteria (the same numbers the code also passes as literals). */
public interface QueryConstants {
    int EQUAL = 0;
    int NOT_EQUAL = 1;
    int GREATER_EQUAL = 4;
    int GREATER_THAN = 5;
    int LESS_EQUAL = 6;
    int LESS_THAN = 7;
    int IN = 8;
    int NOT_IN = 9;
}
