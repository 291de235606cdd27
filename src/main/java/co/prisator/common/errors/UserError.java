package co.prisator.common.errors;

/**
 * Subclasses reassign _errorClass in instance initializers; "unclassified_error" is the default.
 */
public class UserError extends Throwable {
    protected String _errorClass = "unclassified_error";

    public UserError(String s) {
        super(s);
    }

    public UserError(Throwable throwable) {
        super(throwable);
    }

    public UserError(String message, Throwable throwable) {
        super(message, throwable);
    }

    public String getErrorClass() {
        return _errorClass;
    }

}
