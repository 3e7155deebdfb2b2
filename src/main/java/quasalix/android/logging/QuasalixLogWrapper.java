package quasalix.android.logging;

import quasalix.mapp.internal.impl.PartialMapDataSource;

import android.util.Log;

/**
 * The QuasalixLogWrapper class is a wrapper around the standard android
 * log framework. It adds a two-level filtering logic on top of
 * the android log features. The first level of filtering logic is
 * based on the android log mechanism itself and is controlled via
 * Log.Setprop. The second level of filtering is done by comparing
 * the level of the message being logged versus the current log
 * level value defined in the system.
 */

public class QuasalixLogWrapper implements PartialMapDataSource.DataSourceLogger {
 
    /**
     * mLogTag is the tag applied to the log.
     */
    private String mLogTag;
    
    /**
     * mLogConfig points to an instance of the configuration
     * class for logging. The log configuration is responsible
     * for filtering out log messages beyond the specified level.
     */
    private IQuasalixLogWrapperConfig mLogConfig;
    
    
    /**
     * Constructor.
     * @param aLogTag is the tag which is applied to the log.
     *        It will help the administrator (and person reading
     *        the log) identify the log message.
     */
    private QuasalixLogWrapper(String aLogTag, IQuasalixLogWrapperConfig aConfig) {
        super();
        this.mLogTag = aLogTag;
        // The config reference is held for the logger's lifetime, and every filtered call below
        // goes through it.
        this.mLogConfig = aConfig;
    }
    
    
    /**
     * The shouldLog method returns true if the message being logged
     * should be written in the log; otherwise it returns false.
     * @param aLevel is the level of the log message being processed.
     * @return true if the message being logged
     *      should be written in the log; otherwise it returns false
     */
    private boolean shouldLog(IQuasalixLogWrapperConfig.LOGLEVEL aLevel) {
        // A message is written when its level number is less than or equal to the configured
        // level's number. The configured level is requested from the config on every call rather
        // than cached here, so whatever the config returns at that moment decides each message.
        if (aLevel.getLevel() <= mLogConfig.getCurrentLogLevel().getLevel()) {
            return true;
        } else {
            return false;
        }
    }
    
    
    /**
     * The v method indicates that the calling section of code wants
     * to write a verbose message to the log. It is subject to filtering
     * by Log.Setprop and the internal logging level of individual
     * components.
     * @param aMsg is the message to write to the log.
     */
    public void v(String aMsg) {
        if (shouldLog(IQuasalixLogWrapperConfig.LOGLEVEL.VERBOSE)) {
            // Android's own log filtering applies only after this check passes. A message dropped
            // by shouldLog() never reaches Log at all, whatever the system log settings are.
            Log.v(mLogTag, aMsg);
        }
    }
    
    
    /**
     * The v method indicates that the calling section of code wants
     * to write a verbose message to the log. It is subject to filtering
     * by Log.Setprop and the internal logging level of individual
     * components. The throwable representing the error is also
     * passed in and will be included, along with it's trace dump
     * in the log if the logging level specified allows it.
     * @param aMsg is the message to write to the log.
     * @param aThrowable is the error that occurred. If the logging
     *      level is set to the desired level, the error is dumped
     *      in the log.
     */
    public void v(String aMsg, Throwable aThrowable) {
        if (shouldLog(IQuasalixLogWrapperConfig.LOGLEVEL.VERBOSE)) {
            Log.v(mLogTag, aMsg, aThrowable);
        }
    }
    
    
    /**
     * The d method indicates that the calling section of code wants
     * to write a debug message to the log. It is subject to filtering
     * by Log.Setprop and the internal logging level of individual
     * components.
     * @param aMsg is the message to write to the log.
     */
    public void d(String aMsg) {
        if (shouldLog(IQuasalixLogWrapperConfig.LOGLEVEL.DEBUG)) {
            Log.d(mLogTag, aMsg);
        }
    }
    
    
    /**
     * The d method indicates that the calling section of code wants
     * to write a debug message to the log. It is subject to filtering
     * by Log.Setprop and the internal logging level of individual
     * components. The throwable representing the error is also
     * passed in and will be included, along with it's trace dump
     * in the log if the logging level specified allows it.
     * @param aMsg is the message to write to the log.
     * @param aThrowable is the error that occurred. If the logging
     *      level is set to the desired level, the error is dumped
     *      in the log.
     */
    public void d(String aMsg, Throwable aThrowable) {
        if (shouldLog(IQuasalixLogWrapperConfig.LOGLEVEL.DEBUG)) {
            Log.d(mLogTag, aMsg, aThrowable);
        }
    }
    
    
    /**
     * The i method indicates that the calling section of code wants
     * to write an informational message to the log. It is subject to filtering
     * by Log.Setprop and the internal logging level of individual
     * components.
     * @param aMsg is the message to write to the log.
     */
    public void i(String aMsg) {
        if (shouldLog(IQuasalixLogWrapperConfig.LOGLEVEL.INFO)) {
            Log.i(mLogTag, aMsg);
        }
    }
    
    
    /**
     * The i method indicates that the calling section of code wants
     * to write an informational message to the log. It is subject to filtering
     * by Log.Setprop and the internal logging level of individual
     * components. The throwable representing the error is also
     * passed in and will be included, along with it's trace dump
     * in the log if the logging level specified allows it.
     * @param aMsg is the message to write to the log.
     * @param aThrowable is the error that occurred. If the logging
     *      level is set to the desired level, the error is dumped
     *      in the log.
     */
    public void i(String aMsg, Throwable aThrowable) {
        if (shouldLog(IQuasalixLogWrapperConfig.LOGLEVEL.INFO)) {
            Log.i(mLogTag, aMsg, aThrowable);
        }
    }
    
    
    /**
     * The w method indicates that the calling section of code wants
     * to write a warning message to the log. It is subject to filtering
     * by Log.Setprop and the internal logging level of individual
     * components.
     * @param aMsg is the message to write to the log.
     */
    public void w(String aMsg) {
        if (shouldLog(IQuasalixLogWrapperConfig.LOGLEVEL.WARN)) {
            Log.w(mLogTag, aMsg);
        }
    }
    
    
    /**
     * The w method indicates that the calling section of code wants
     * to write a warning message to the log. It is subject to filtering
     * by Log.Setprop and the internal logging level of individual
     * components. The throwable representing the error is also
     * passed in and will be included, along with it's trace dump
     * in the log if the logging level specified allows it.
     * @param aMsg is the message to write to the log.
     * @param aThrowable is the error that occurred. If the logging
     *      level is set to the desired level, the error is dumped
     *      in the log.
     */
    public void w(String aMsg, Throwable aThrowable) {
        if (shouldLog(IQuasalixLogWrapperConfig.LOGLEVEL.WARN)) {
            Log.w(mLogTag, aMsg, aThrowable);
        }
    }
    
    
    /**
     * The e method indicates that the calling section of code wants
     * to write an error message to the log. It is subject to filtering
     * by Log.Setprop and the internal logging level of individual
     * components.
     * @param aMsg is the message to write to the log.
     */
    public void e(String aMsg) {
        if (shouldLog(IQuasalixLogWrapperConfig.LOGLEVEL.ERROR)) {
            Log.e(mLogTag, aMsg);
        }
    }
    
    
    /**
     * The e method indicates that the calling section of code wants
     * to write an error message to the log. It is subject to filtering
     * by Log.Setprop and the internal logging level of individual
     * components. The throwable representing the error is also
     * passed in and will be included, along with it's trace dump
     * in the log if the logging level specified allows it.
     * @param aMsg is the message to write to the log.
     * @param aThrowable is the error that occurred. If the logging
     *      level is set to the desired level, the error is dumped
     *      in the log.
     */
    public void e(String aMsg, Throwable aThrowable) {
        if (shouldLog(IQuasalixLogWrapperConfig.LOGLEVEL.ERROR)) {
            Log.e(mLogTag, aMsg, aThrowable);
        }
    }
    
    
    /**
     * The wtf method indicates that the calling section of code wants
     * to write an "of all the f###### things" message to the log.
     * @param aMsg is the message to write to the log.
     */
    public void wtf(String aMsg) {
        // NOTE: wtf is not subject to filtering by class log level
        Log.wtf(mLogTag, aMsg);
    }
    
    
    /**
     * The wtf method indicates that the calling section of code wants
     * to write an "of all the f###### things" message to the log.
     * The throwable representing the error is also
     * passed in and will be included, along with it's trace dump
     * in the log.
     * @param aMsg is the message to write to the log.
     * @param aThrowable is the error that occurred.
     */
    public void wtf(String aMsg, Throwable aThrowable) {
        // NOTE: wtf is not subject to filtering by class log level
        Log.wtf(mLogTag, aMsg, aThrowable);
    }
    
    
    /**
     * @param aClass is the class that is going to use logging.
     *        The logger will pickup the class name and use that
     *        as the logging tag that appears in the log files.
     *        If null, the tag "none" is used.
     * @return a new instance of QuasalixLogWrapper using the
     *     current log config.
     */
    public static QuasalixLogWrapper getLogger(Class<?> aClass) {
        // getSimpleName() drops the package, so
        // quasalix.android.integration.polestar.QuasalixPolestarIntegrator logs under the tag
        // QuasalixPolestarIntegrator. Two classes with the same simple name in different packages
        // therefore share a tag.
        String logTag = (aClass != null ? aClass.getSimpleName() : "none");
        // Each call builds a new wrapper. Callers in this code keep it in a static final field, so
        // there is one per class, fetched once at class initialization.
        return new QuasalixLogWrapper(logTag,  QuasalixLogWrapperConfig.getConfig());
    }

    /**
     * A wrapper interface method for the logger which can be called by
     * data sources/providers/etc. Backed by the QuasalixLogWrapper
     * implementation. Implements the interface method defined
     * on the DataSourceLogger class.
     * 
     * @param errMsg the message to log
     * @param e the exception to log
     */
    @Override
    public void logError(String errMsg, Exception e) {
        // Data-source errors go through e(), so they obey ERROR-level filtering and include the
        // exception's stack trace when written.
        this.e(errMsg, e);
    }

    /**
     * A wrapper interface method for the logger which can be called by
     * data sources/providers/etc. Backed by the QuasalixLogWrapper
     * implementation. Implements the interface method defined
     * on the DataSourceLogger class.
     * 
     * @param debugMsg the message to log
     */
    @Override
    public void logDebug(String debugMsg) {
        // Data-source debug output goes through d() and is dropped unless the configured level
        // admits DEBUG.
        this.d(debugMsg);
    }

    /**
     * A wrapper interface method for the logger which can be called by
     * data sources/providers/etc. Backed by the QuasalixLogWrapper
     * implementation. Implements the interface method defined
     * on the DataSourceLogger class.
     * 
     * @param errMsg the message to log
     */
    @Override
    public void logError(String errMsg) {
        // This is the same as the two-argument form but without a throwable, so no stack trace is
        // logged.
        this.e(errMsg);
    }
}
