// Stand-in for the build server's core (written for this project): a model object with persisted actions plus those from TransientActionFactory extensions.
package hudson.model;

import hudson.ExtensionList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import jenkins.model.TransientActionFactory;

public abstract class Actionable extends AbstractModelObject {
    private volatile List<Action> actions;

    /** A mutable copy of the persisted actions. */
    public List<Action> getActions() {
        List<Action> a = actions;
        return a == null ? new ArrayList<>() : new ArrayList<>(a);
    }

    public List<Action> getAllActions() {
        List<Action> r = getActions();
        for (TransientActionFactory<?> f : ExtensionList.lookup(TransientActionFactory.class)) {
            if (f.type().isInstance(this)) r.addAll(createFor(f));
        }
        return r;
    }

    private <T> Collection<? extends Action> createFor(TransientActionFactory<T> f) {
        return f.createFor(f.type().cast(this));
    }

    public <T extends Action> T getAction(Class<T> type) {
        for (Action a : getAllActions()) {
            if (type.isInstance(a)) return type.cast(a);
        }
        return null;
    }
}
