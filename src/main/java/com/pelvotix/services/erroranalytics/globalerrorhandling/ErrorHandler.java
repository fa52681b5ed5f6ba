package com.pelvotix.services.erroranalytics.globalerrorhandling;

import android.util.Log;

import com.pelvotix.services.erroranalytics.IErrorNotifier;
import com.pelvotix.services.erroranalytics.tools.Tools;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Default uncaught exception handler. It notifies first, then delegates to the handler that was
 * installed before it; an error reported through reportError is only notified.
 */
public class ErrorHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler originalHandler;
    private IErrorNotifier notifier;

    public ErrorHandler(Thread.UncaughtExceptionHandler originalHandler) {
        this.originalHandler = originalHandler;
    }

    public IErrorNotifier getNotifier() {
        return notifier;
    }

    public void setNotifier(IErrorNotifier notifier) {
        this.notifier = notifier;
    }

    public void reportError( Throwable errorToReport )
    {
        // No thread: the error was caught by the game, so it is not handed to the previous handler,
        // which would end the process.
        uncaughtException( null, errorToReport );
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        // The exception is null-checked because reportError passes whatever the caller gives, and
        // the thread because reportError passes none.
        Log.d(Tools.LOG_TAG,
                "Default thread exception handler caught something on thread " + (thread == null ? "null" : thread.getName()) +
                        " : \n" + (ex == null ? "null" : ex.toString()) + "\n");

        List<EAStackTraceElement> stacktrace = javaToCustomStacktrace(ex);
        // Placeholders are sent only when ex is null. A non-null exception with no message sends a
        // null message.
        String errorType = "<error in getting type>";
        String errorMessage = "<error in getting message>";
        if( ex != null )
        {
            errorType = ex.getClass().getName();
            errorMessage = ex.getMessage();
        }
        // Without a notifier the error is only logged and, if uncaught, forwarded, not recorded.
        if (notifier != null)
            notifier.notifyError(errorType, errorMessage, stacktrace, ex != null ? printableStackTrace(ex) : "");

        // Called last so the notifier runs before the previous handler, which may end the process.
        if( originalHandler != null && thread != null )
        {
            originalHandler.uncaughtException(thread, ex);
        }
    }

    private String printableStackTrace(Throwable ex) {
        StringWriter errors = new StringWriter();
        ex.printStackTrace(new PrintWriter(errors));
        return errors.toString();
    }

    private List<EAStackTraceElement> javaToCustomStacktrace(Throwable ex) {
        List<EAStackTraceElement> ourStacktrace = new ArrayList<EAStackTraceElement>();
        // A null throwable yields an empty stack trace rather than failing.
        if( ex == null )
        {
            return ourStacktrace;
        }
        StackTraceElement[] javaStacktrace = ex.getStackTrace();
        for( StackTraceElement ste : javaStacktrace )
        {
            // Class and method are joined into the method field as class.method
            ourStacktrace.add( new EAStackTraceElement(ste.getFileName(), ste.getClassName() + "." + ste.getMethodName(), ste.getLineNumber() ) );
        }
        return ourStacktrace;
    }
}
