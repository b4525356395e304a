// Stand-in for the RBAC plug-in (written for this project): holds the global config.
package nectar.plugins.rbac.strategy;

public final class RoleMatrixAuthorizationPlugin {
    private static volatile RoleMatrixAuthorizationConfig config = new RoleMatrixAuthorizationConfig();

    private RoleMatrixAuthorizationPlugin() {
    }

    public static RoleMatrixAuthorizationConfig getConfig() {
        return config;
    }

    public static void setConfig(RoleMatrixAuthorizationConfig config) {
        RoleMatrixAuthorizationPlugin.config = config;
    }
}
