// Stand-in for the platform's class: options for building filter columns.
package kd.bos.metadata.treebuilder;

public class FilterFieldBuildOption {

    private boolean compatibleProductMode;

    public void setCompatibleProductMode(boolean compatibleProductMode) {
        this.compatibleProductMode = compatibleProductMode;
    }
}
