// Stand-in for the build server's core (written for this project): the descriptors of one describable type.
package hudson;

import hudson.model.Describable;
import hudson.model.Descriptor;
import java.util.List;

public class DescriptorExtensionList<T extends Describable<T>, D extends Descriptor<T>> extends ExtensionList<D> {
    public DescriptorExtensionList(List<D> list) {
        super(list);
    }
}
