package co.prisator.common.errors;

/**
 * Sets the error class to "account_error" when this class is initialized.
 */
public class AccountError extends UserError {
    static {
        _errorClass = "account_error";
    }

    public AccountError(Throwable throwable) {
        super(throwable);
    }

}
