package co.prisator.common.errors;

/**
 * Sets the error class to "account_error" for each instance.
 */
public class AccountError extends UserError {
    {
        _errorClass = "account_error";
    }

    public AccountError(Throwable throwable) {
        super(throwable);
    }

}
