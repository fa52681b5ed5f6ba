package com.pelvotix.services.erroranalytics;

import com.pelvotix.services.erroranalytics.globalerrorhandling.EAStackTraceElement;

import java.util.List;

/**
 * Receives each error that ErrorHandler catches or is asked to report.
 */
public interface IErrorNotifier {
    void notifyError(String error, String message, List<EAStackTraceElement> callstack, String rawStackTrace);
}
