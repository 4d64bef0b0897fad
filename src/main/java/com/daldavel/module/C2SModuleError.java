package com.daldavel.module;

/** The outcome of a C2S call; the no-argument form stands for success. */
public class C2SModuleError {

    public enum Code {
        Success,
        Unknown,
        InvalidArg,
        InvalidJsonFormat,
        FailOperation,
        NotSupported,
        NetworkError,
        NeedInitialize,
        NeedLogin,
        NeedRestore,
        CancelOperation,
        OperationPending,
        RestoreNotOwnedItem,
        ServerResponseFail,
        FailConvertToJsonFormat,
        FailInitialization,
        NeedGuestLogin
    }

    private final String message;
    private final Code code;

    public C2SModuleError() {
        this("", Code.Success);
    }

    public C2SModuleError(String message, Code code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public Code getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "C2SModuleError{code=" + code + ", message=" + message + "}";
    }
}
