// Stand-in for the RBAC plug-in (written for this project): the root page of the service accounts, shown to users who may read.
package nectar.plugins.rbac.sa;

import hudson.Extension;
import hudson.ExtensionList;
import hudson.model.Action;
import hudson.security.Permission;
import jenkins.model.Jenkins;

@Extension
public class ServiceAccountRootAction implements Action {
    public static ServiceAccountRootAction get() {
        return ExtensionList.lookupSingleton(ServiceAccountRootAction.class);
    }

    /** Null (no link) for a user who may not read. */
    public String getUrlName() {
        return Jenkins.get().hasPermission(Permission.READ) ? "service-accounts" : null;
    }
}
