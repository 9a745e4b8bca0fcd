/*
 * Spring MVC advice that turns exceptions raised while handling a request into a status and an
 * ErrorBody. Referral and reservation exceptions carry their own status and code. Counter-sale
 * blocks carry their code with a fixed 409, and every other type maps to a fixed status and code.
 * Spring picks the handler whose exception type is closest in the hierarchy, so a subclass with
 * its own handler uses that handler before the IllegalArgumentException or IllegalStateException
 * fallbacks.
 */
package com.jaltanex.ember.config;

import com.jaltanex.ember.cashregister.exception.CashShiftOverdueException;
import com.jaltanex.ember.counter.exception.CounterSaleBlockedException;
import com.jaltanex.ember.identity.exception.EmailNotVerifiedException;
import com.jaltanex.ember.identity.exception.InvalidPinException;
import com.jaltanex.ember.identity.exception.PinLockedException;
import com.jaltanex.ember.referral.exception.ReferralException;
import com.jaltanex.ember.reservation.exception.ReservationException;

import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.annotation.HandlerMethodValidationException;

/**
 * Turns the code's exceptions into the status and code they carry or name; the body is always
 * {@code {code, message}}.
 */
@RestControllerAdvice
public class ApiExceptionHandler {

    /**
     * Serialized as {"code": ..., "message": ...}. JwtAuthenticationFilter writes the same shape
     * by hand for its refusals.
     */
    public record ErrorBody(String code, String message) {
    }

    private static ResponseEntity<ErrorBody> error(HttpStatusCode status, String code, String message) {
        return ResponseEntity.status(status).body(new ErrorBody(code, message));
    }

    @ExceptionHandler(ReferralException.class)
    public ResponseEntity<ErrorBody> referral(ReferralException e) {
        // Status and code come from the exception itself, so each referral failure picks its own
        // HTTP status.
        return error(e.getStatus(), e.getCode(), e.getMessage());
    }

    @ExceptionHandler(ReservationException.class)
    public ResponseEntity<ErrorBody> reservation(ReservationException e) {
        return error(e.getStatus(), e.getCode(), e.getMessage());
    }

    @ExceptionHandler(CounterSaleBlockedException.class)
    public ResponseEntity<ErrorBody> counterSaleBlocked(CounterSaleBlockedException e) {
        // The code varies, for example NO_OPEN_SHIFT or CASH_NOT_ENOUGH, while the status stays
        // 409.
        return error(HttpStatus.CONFLICT, e.getCode(), e.getMessage());
    }

    @ExceptionHandler(CashShiftOverdueException.class)
    public ResponseEntity<ErrorBody> cashShiftOverdue(CashShiftOverdueException e) {
        return error(HttpStatus.CONFLICT, "CASH_SHIFT_OVERDUE", e.getMessage());
    }

    @ExceptionHandler(InvalidPinException.class)
    public ResponseEntity<ErrorBody> invalidPin(InvalidPinException e) {
        return error(HttpStatus.FORBIDDEN, "INVALID_PIN", e.getMessage());
    }

    @ExceptionHandler(PinLockedException.class)
    public ResponseEntity<ErrorBody> pinLocked(PinLockedException e) {
        // 423 Locked, which sets a locked PIN apart from a wrong one, which gets 403.
        return error(HttpStatus.LOCKED, "PIN_LOCKED", e.getMessage());
    }

    @ExceptionHandler(EmailNotVerifiedException.class)
    public ResponseEntity<ErrorBody> emailNotVerified(EmailNotVerifiedException e) {
        return error(HttpStatus.FORBIDDEN, "EMAIL_NOT_VERIFIED", e.getMessage());
    }

    @ExceptionHandler(ResourceNotFoundException.class)
    public ResponseEntity<ErrorBody> notFound(ResourceNotFoundException e) {
        return error(HttpStatus.NOT_FOUND, "NOT_FOUND", e.getMessage());
    }

    @ExceptionHandler(AuthenticationException.class)
    public ResponseEntity<ErrorBody> unauthorized(AuthenticationException e) {
        // Only exceptions that reach the controller layer land here. Failures inside the security
        // filter chain are answered by the chain's entry point or by the JWT filter.
        return error(HttpStatus.UNAUTHORIZED, "BAD_CREDENTIALS", e.getMessage());
    }

    @ExceptionHandler(AccessDeniedException.class)
    public ResponseEntity<ErrorBody> forbidden(AccessDeniedException e) {
        // This also catches @PreAuthorize refusals and TenantContextHolder.requireTenantId on a
        // request with no tenant.
        return error(HttpStatus.FORBIDDEN, "FORBIDDEN", e.getMessage());
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ResponseEntity<ErrorBody> invalidBody(MethodArgumentNotValidException e) {
        // Reports only the first field error, e.g. "email: must not be blank". When only
        // object-level errors exist, this is null and the exception's own message is used.
        FieldError field = e.getBindingResult().getFieldError();
        return error(HttpStatus.BAD_REQUEST, "VALIDATION_FAILED",
                field == null ? e.getMessage() : field.getField() + ": " + field.getDefaultMessage());
    }

    @ExceptionHandler(HandlerMethodValidationException.class)
    public ResponseEntity<ErrorBody> invalidParameters(HandlerMethodValidationException e) {
        return error(HttpStatus.BAD_REQUEST, "VALIDATION_FAILED", e.getMessage());
    }

    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<ErrorBody> badRequest(IllegalArgumentException e) {
        // Fallback for any IllegalArgumentException without a more specific handler.
        return error(HttpStatus.BAD_REQUEST, "BAD_REQUEST", e.getMessage());
    }

    @ExceptionHandler(IllegalStateException.class)
    public ResponseEntity<ErrorBody> conflict(IllegalStateException e) {
        // Fallback for any IllegalStateException without a more specific handler, reported as a
        // 409 conflict.
        return error(HttpStatus.CONFLICT, "CONFLICT", e.getMessage());
    }
}
