/*
 * Compares two component lists position by position, treating missing positions as zero, and
 * returns 1 or -1 at the first difference, else 0; [1,2] against [1,2,0,1] gives -1.
 */
package app.core

fun compare(subversionsA: ArrayList<Int>, subversionsB: List<Int>): Int {
    val subversionCountA = subversionsA.size
    val subversionCountB = subversionsB.size
    // Missing components count as zero
    for (i in 0..subversionCountA.coerceAtLeast(subversionCountB)-1) {
        if ((if (i < subversionCountA) subversionsA[i] else 0) > (if (i < subversionCountB) subversionsB[i] else 0)) return 1
        if ((if (i < subversionCountA) subversionsA[i] else 0) < (if (i < subversionCountB) subversionsB[i] else 0)) return -1
    }
    return 0
}
