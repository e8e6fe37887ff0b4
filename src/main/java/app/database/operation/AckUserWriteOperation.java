/*
 * Represents the acknowledgement or revert of a user write, together with a tree of affected
 * paths. It narrows itself to one child as operations descend a path, first by trimming its path
 * and then by trimming the affected tree.
 */
package app.database.operation;

import app.database.core.Path;

import app.database.snapshot.ChildKey;

import app.database.utilities.ImmutableTree;
import app.database.utilities.Utilities;

public class AckUserWriteOperation extends Operation {

    /**
     * A value at the root of this tree means every location below it is affected.
     */
    private final ImmutableTree affectedTree;
    private final boolean revert;


    public AckUserWriteOperation(Path path, ImmutableTree affected_tree, boolean revert) {
        super(OperationType.AckUserWrite, OperationSource.USER, path);
        this.affectedTree = affected_tree;
        this.revert = revert;
    }


    @Override
    public Operation operationForChild(ChildKey child) {
        // While the path is not empty, the child must be its first key, and the path loses that
        // key; the tree and revert flag carry over unchanged.
        if (!path.isEmpty()) {
            Utilities.hardAssert(path.getFront().equals(child), "operationForChild called for unrelated child.");
            return new AckUserWriteOperation(path.popFront(), affectedTree, revert);
        } else if (affectedTree.getValue() != null) {
            Utilities.hardAssert(affectedTree.getChildren().isEmpty(), "affectedTree should not have overlapping affected paths.");
            // All child locations are affected as well; just return same operation.
            return this;
        } else {
            // At the empty path with no root value, the child's subtree becomes the new affected
            // tree.
            ImmutableTree childTree = affectedTree.subtree(new Path(child));
            return new AckUserWriteOperation(Path.getEmptyPath(), childTree, revert);
        }
    }

    public ImmutableTree getAffectedTree() {
        return affectedTree;
    }

    public boolean isRevert() {
        return revert;
    }

    @Override
    public String toString() {
        return String.format("AckUserWrite { path=%s, revert=%s, affectedTree=%s }", getPath(), this.revert, this.affectedTree);
    }
}
