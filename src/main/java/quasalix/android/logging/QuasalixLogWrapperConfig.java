package quasalix.android.logging;

/**
 * The system-wide log configuration: one current level for every QuasalixLogWrapper, INFO until
 * it is set.
 */
public class QuasalixLogWrapperConfig implements IQuasalixLogWrapperConfig {

    private static final QuasalixLogWrapperConfig sConfig = new QuasalixLogWrapperConfig();

    private volatile LOGLEVEL mCurrentLogLevel = LOGLEVEL.INFO;

    public static QuasalixLogWrapperConfig getConfig() {
        return sConfig;
    }

    @Override
    public LOGLEVEL getCurrentLogLevel() {
        return mCurrentLogLevel;
    }

    public void setCurrentLogLevel(LOGLEVEL aLevel) {
        mCurrentLogLevel = aLevel;
    }
}
