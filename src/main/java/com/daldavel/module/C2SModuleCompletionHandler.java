package com.daldavel.module;

public interface C2SModuleCompletionHandler {
    void onComplete(C2SModuleArgument arg, C2SModuleError error);
}
