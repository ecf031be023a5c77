package co.uk.synedex.android.phonetrack;

import android.content.Context;

import java.util.ArrayList;

public class ExpenseLog {
    public static final String[] RemovalQueries = {
        "LatLongCoords", "PositionTag", "Position", "ExpenseRecordPosition",
        "ExpenseRecordAttribute", "ExpenseRecord", "ExpenseLogRecord", "ExpenseLog",
        "UploadRequest",
    };

    /**
     * Each removal query runs in table order, with progress reported after each; cancelling aborts
     * the transaction and returns, leaving the log and the tree as they were.
     */
    public static void remove(int expenseLogId, Context context, PositionAndExpenseLogs.RemoveCallbacks callbacks) {
        DatabaseAccessor dba = new DatabaseAccessor(context);
        dba.setTransaction(true);
        PropertySet ps = new PropertySet();
        ps.set("expenseLogId", expenseLogId);
        for (int i = 0; i < RemovalQueries.length; i++) {
            dba.invoke("removeExpenseLog/"+RemovalQueries[i], ps);
            // Progress is computed before the step count advances; for 9 queries, step 4 reports
            // 100*4/9 = 44.
            callbacks.notifyProgress(100*i/RemovalQueries.length);
            if (callbacks.isCancelled()) {
                dba.abortTransaction();
                return;
            }
        }

        // Remove the root's child branches from the persisted tree.
        Integer rootPersistNodeId = dba.treeRootNode("Expense Details");
        if (rootPersistNodeId != null) {
            ArrayList<IntStringPair> children = dba.treeChildNodes(rootPersistNodeId);
            for (int i = 0; i < children.size(); i++) dba.removeTreeBranch(children.get(i).fst(), rootPersistNodeId);
        }

        callbacks.notifyProgress(100);
        dba.close();
        Logger.log("Removed expense log: "+expenseLogId, Logger.USAGE);
    }
}
