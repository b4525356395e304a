// Stand-in for the RBAC plug-in (written for this project): finds the group container of an owner through the registered locators.
package nectar.plugins.rbac.groups;

import hudson.ExtensionList;
import hudson.ExtensionPoint;

public abstract class GroupContainerLocator<T extends GroupContainer> implements ExtensionPoint {
    protected abstract boolean isLocatable(Class<?> clazz);

    public abstract GroupContainer get(Object owner);

    /** The first container a fitting locator gives, or null. */
    public static GroupContainer locate(Object owner) {
        if (owner == null) return null;
        for (GroupContainerLocator<?> l : ExtensionList.lookup(GroupContainerLocator.class)) {
            if (l.isLocatable(owner.getClass())) {
                GroupContainer c = l.get(owner);
                if (c != null) return c;
            }
        }
        return null;
    }
}
