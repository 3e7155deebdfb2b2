package quasalix.mapp.internal.impl;

/**
 * A map data source that holds part of the map data.
 */
public class PartialMapDataSource {

    /** The logger that data sources and providers write their errors and debug output to. */
    public interface DataSourceLogger {
        public void logError(String errMsg, Exception e);

        public void logDebug(String debugMsg);

        public void logError(String errMsg);
    }
}
