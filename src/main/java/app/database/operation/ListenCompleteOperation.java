/*
 * Marks a listen as complete at a path from a non-user source, and narrows to a child by trimming
 * its path.
 */
package app.database.operation;

import app.database.core.Path;

import app.database.snapshot.ChildKey;

import app.database.utilities.Utilities;

public class ListenCompleteOperation extends Operation {

    public ListenCompleteOperation(OperationSource source, Path path) {
        super(OperationType.ListenComplete, source, path);
        // A user source fails this hard assertion at construction.
        Utilities.hardAssert(!source.isFromUser(), "Can't have a listen complete from a user source");
    }

    @Override
    public Operation operationForChild(ChildKey child) {
        // At the empty path every child gets the same completion; otherwise the front key is
        // dropped without being checked against the child.
        if (path.isEmpty()) {
            return new ListenCompleteOperation(this.source, Path.getEmptyPath());
        } else {
            return new ListenCompleteOperation(source, path.popFront());
        }
    }

    @Override
    public String toString() {
        return String.format("ListenComplete { path=%s, source=%s }", getPath(), getSource());
    }
}
