package com.cloudbees.plugins.updatecenter;

import hudson.model.AbstractItem;
import hudson.model.Descriptor;
import hudson.model.HealthReport;
import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.model.TopLevelItem;
import hudson.model.TopLevelItemDescriptor;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.servlet.ServletException;
import jenkins.model.Jenkins;
import net.sf.json.JSONObject;
import org.kohsuke.stapler.StaplerRequest;

/**
 * The item side of an update center: its properties, its descriptor, and {@link #init()} run whenever the host
 * creates or loads it.
 */
public abstract class AbstractUpdateCenter<T extends AbstractUpdateCenter<T>> extends AbstractItem
        implements TopLevelItem {

    private List<UpdateCenterProperty<?>> properties = new ArrayList<>();

    protected AbstractUpdateCenter(ItemGroup parent, String name) {
        super(parent, name);
    }

    protected Object readResolve() throws ObjectStreamException {
        if (properties == null) {
            properties = new ArrayList<>();
        }
        return this;
    }

    /** Rebuilds the transient state from disk; called on create and on load. */
    protected abstract void init();

    public abstract List<HealthReport> getBuildHealthReports();

    @Override
    public void onLoad(ItemGroup<? extends Item> parent, String name) throws IOException {
        super.onLoad(parent, name);
        init();
    }

    @Override
    public void onCreatedFromScratch() {
        super.onCreatedFromScratch();
        init();
    }

    @Override
    public TopLevelItemDescriptor getDescriptor() {
        return (TopLevelItemDescriptor) Jenkins.get().getDescriptorOrDie(getClass());
    }

    public List<UpdateCenterProperty<?>> getProperties() {
        return Collections.unmodifiableList(properties);
    }

    /** Binds one property per descriptor whose sub-form is present, keyed as the form names it. */
    protected void configureProperties(StaplerRequest req, JSONObject json)
            throws IOException, ServletException, Descriptor.FormException {
        List<UpdateCenterProperty<?>> result = new ArrayList<>();
        if (json != null) {
            for (UpdateCenterPropertyDescriptor d : UpdateCenterProperty.all()) {
                JSONObject o = json.optJSONObject(d.getId().replace('.', '-'));
                if (o != null) {
                    result.add(req.bindJSON(d.clazz, o));
                }
            }
        }
        properties = result;
    }
}
