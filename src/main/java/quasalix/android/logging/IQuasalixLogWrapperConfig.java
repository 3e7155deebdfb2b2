package quasalix.android.logging;

/**
 * The log configuration that QuasalixLogWrapper asks, on each call, for the level up to which
 * messages are written.
 */
public interface IQuasalixLogWrapperConfig {

    /**
     * Log levels, most severe first. A message is written when its level number is less than or
     * equal to the current level's number.
     */
    public static enum LOGLEVEL {
        ERROR(1), WARN(2), INFO(3), DEBUG(4), VERBOSE(5);

        private final int mLevel;

        private LOGLEVEL(int aLevel) {
            mLevel = aLevel;
        }

        public int getLevel() {
            return mLevel;
        }
    }

    public LOGLEVEL getCurrentLogLevel();
}
