// Stand-in for the RBAC plug-in (written for this project): the groups page of a container's owner.
package nectar.plugins.rbac.groups;

import hudson.model.Action;

public class GroupContainerAction<C> implements Action {
    private final C container;

    public GroupContainerAction(C container) {
        this.container = container;
    }

    public C getContainer() {
        return container;
    }

    public String getUrlName() {
        return "groups";
    }
}
