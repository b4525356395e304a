// Working replacement of the update-center data library (written for this project): a version ordered by its dot/dash segments.
package com.cloudbees.jenkins.updates.versioning;

public final class VersionNumber implements Comparable<VersionNumber> {
    private final String value;
    private final String[] segments;

    public VersionNumber(String value) {
        this.value = value == null ? "" : value;
        this.segments = this.value.split("[.-]", -1);
    }

    // Segment by segment: numbers numerically, before text; a missing segment is lower;
    // versions whose segments all compare equal (e.g. 1.01 and 1.1) are ordered by their text.
    @Override
    public int compareTo(VersionNumber o) {
        for (int i = 0; i < Math.min(segments.length, o.segments.length); i++) {
            int c = compare(segments[i], o.segments[i]);
            if (c != 0) {
                return c;
            }
        }
        int c = Integer.compare(segments.length, o.segments.length);
        return c != 0 ? c : value.compareTo(o.value);
    }

    private static int compare(String a, String b) {
        boolean na = a.matches("\\d+"), nb = b.matches("\\d+");
        if (na && nb) {
            a = a.replaceFirst("^0+(?=.)", "");
            b = b.replaceFirst("^0+(?=.)", "");
            return a.length() != b.length() ? Integer.compare(a.length(), b.length()) : a.compareTo(b);
        }
        return na ? -1 : nb ? 1 : a.compareTo(b);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VersionNumber && value.equals(((VersionNumber) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
