/*
 * Replaces the node at a path with a snapshot, and narrows to a child either by trimming the path
 * or by taking the snapshot's immediate child.
 */
package app.database.operation;

import app.database.core.Path;

import app.database.snapshot.ChildKey;
import app.database.snapshot.Node;

public class OverwriteOperation extends Operation {

    private final Node snapshot;

    public OverwriteOperation(OperationSource source, Path path, Node snapshot) {
        super(OperationType.Overwrite, source, path);
        this.snapshot = snapshot;
    }

    @Override
    public Operation operationForChild(ChildKey child) {
        // At the empty path the child's value comes from the snapshot; otherwise the front key is
        // dropped without being checked against the child.
        if (path.isEmpty()) {
            return new OverwriteOperation(source, Path.getEmptyPath(), snapshot.getImmediateChild(child));
        } else {
            return new OverwriteOperation(source, path.popFront(), snapshot);
        }
    }

    public Node getSnapshot() {
        return snapshot;
    }

    @Override
    public String toString() {
        return String.format("Overwrite { path=%s, source=%s, snapshot=%s }", getPath(), getSource(), this.snapshot);
    }
}
