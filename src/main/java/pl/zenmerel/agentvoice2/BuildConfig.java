package pl.zenmerel.agentvoice2;

public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "pl.zenmerel.agentvoice2";
    public static final String VERSION_NAME   = "1.0";
    public static final int VERSION_CODE      = 1;
    public static final String BUILT_AT       = "2026-09-06 11:49";
    public static final String SVN_REV        = "1252M";
}
