// Stand-in for the build server's core (written for this project): the result of a form field check.
package hudson.util;

public final class FormValidation {
    public enum Kind { OK, ERROR }

    public final Kind kind;
    public final String message;

    private FormValidation(Kind kind, String message) {
        this.kind = kind;
        this.message = message;
    }

    public static FormValidation ok() {
        return new FormValidation(Kind.OK, null);
    }

    public static FormValidation error(String message) {
        return new FormValidation(Kind.ERROR, message);
    }
}
