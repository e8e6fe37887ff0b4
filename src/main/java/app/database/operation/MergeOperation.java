/*
 * Applies a compound write of several child values at a path. It splits per child into an
 * overwrite, a deeper merge, or null when the child is untouched.
 */
package app.database.operation;

import app.database.core.CompoundWrite;
import app.database.core.Path;

import app.database.snapshot.ChildKey;

public class MergeOperation extends Operation{

    /**
     * Writes are relative to path and keyed by child paths below it.
     */
    private final CompoundWrite children;

    public MergeOperation(OperationSource source, Path path, CompoundWrite children){
        super(OperationType.Merge, source, path);
        this.children = children;
    }

    @Override
    public Operation operationForChild(ChildKey child) {
        // At the empty path, the child's slice of the compound write decides which of the three
        // results is returned.
        if (path.isEmpty()) {
            CompoundWrite childTree = this.children.childCompoundWrite(new Path(child));
            if (childTree.isEmpty()) {
                // This child is unaffected
                return null;
            } else if (childTree.getRootWrite() != null) {
                // We have a snapshot for the child in question.  This becomes an overwrite of the child.
                return new OverwriteOperation(this.source, Path.getEmptyPath(), childTree.getRootWrite());
            } else {
                // This is a merge at a deeper level
                return new MergeOperation(this.source, Path.getEmptyPath(), childTree);
            }
        } else if (path.getFront().equals(child)) {
            // The path still leads through this child, so its front key is dropped and all writes
            // are kept.
            return new MergeOperation(this.source, path.popFront(), children);
        } else {
            // The path leads to a different child, so this one is unaffected; callers must handle
            // the null.
            return null;
        }
    }

    public CompoundWrite getChildren() {
        return children;
    }

    @Override
    public String toString() {
        return String.format("Merge { path=%s, source=%s, children=%s }", getPath(), getSource(), this.children);
    }
}
