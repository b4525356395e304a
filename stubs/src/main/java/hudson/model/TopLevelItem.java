// Stand-in for the build server's core (written for this project): an item held directly by the root.
package hudson.model;

public interface TopLevelItem extends Item, Describable<TopLevelItem> {
}
