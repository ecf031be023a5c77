/*
 * Shows recorded expenses as an expandable tree of months, days and single expense records in a
 * list, and lets the user open or close branches, delete an expense and open the manual entry
 * form. TreeAdapter builds the tree from the database on creation and on every refresh. It
 * restores which branches are open from a persisted tree whose root node is named "Expense
 * Details", and toggling a branch adds or removes that branch in the persisted tree. Refreshes are
 * also triggered by recorder broadcasts received between onResume and onPause, and by the entry
 * form returning. A pending delete confirmation (its type and record id) is kept in instance state
 * so the dialog can be shown again after the activity is recreated.
 */
package co.uk.synedex.android.phonetrack;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ExpenseDetails extends Activity {
    /**
     * Tracks whether the receiver is currently registered, so onPause only unregisters after a
     * matching registerReceiver; unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean _serviceEventReceiverRegistered = false;

    TreeAdapter     _adapter     = null;
    ListView        _treeView    = null;

    private String      _alertDialogType     = null;
    private AlertDialog _alertDialog         = null;

    /**
     * Id of the expense record awaiting delete confirmation; -1 on a fresh start, and saved in
     * instance state so a recreated confirmation dialog still deletes the right record.
     */
    private int _objId  = 0;
    private int _id2    = 0;
    private int _relPos = 0;

    private static final int UPGRADE_PROMPT_REQUEST_CODE   = 1;
    /**
     * Matched in onActivityResult so the tree is rebuilt once the expense entry form finishes.
     */
    private static final int EXPENSE_ENTRY_FORM_REQUEST_CODE   = 2;

    private BroadcastReceiver _serviceEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            /* Retrieve event details from intent... */
            String eventType = intent.getStringExtra("eventType") ;
            // Only new leg and new stop events cause a refresh; any other event type, or an intent
            // without an "eventType" extra, is ignored.
            if (eventType != null && (eventType.equals("NEW_EXPENSE_LEG") || eventType.equals("NEW_EXPENSE_STOP"))) {
                // Posts the refresh to the UI thread, because it rebuilds the adapter data and
                // moves the list selection.
                ExpenseDetails.this.runOnUiThread(new Runnable() { public void run() {
                    ExpenseDetails.this.refresh();
                }});
            }
        }
    };

    /********************************************************************
     ********************************************************************
     **                       ACTIVITY OVERRIDES
     ********************************************************************
     ********************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reset before anything else, since a new instance has not registered the receiver yet;
        // onResume sets it again.
        _serviceEventReceiverRegistered = false;
        super.onCreate(savedInstanceState);

        // A fresh start has no pending dialog and no chosen record. A restored start reads back
        // the same keys that onSaveInstanceState writes.
        if (savedInstanceState == null) {
            _alertDialogType = null;

            _objId  = -1;
            _id2    = -1;
            _relPos = 0;
        } else {
            _alertDialogType = savedInstanceState.getString("alertDialogType");

            _objId  = savedInstanceState.getInt("objId");
            _id2    = savedInstanceState.getInt("id2");
            _relPos = savedInstanceState.getInt("relPos");
        }
        // Runs after the state is restored, because initLayout reshows the delete dialog when
        // _alertDialogType was saved.
        initLayout();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);

        // Both help items open a bundled HTML asset, at the anchor for this screen, through
        // BrowserPage.
        MenuItem menuItem = menu.findItem(R.id.GettingStartedMenuItem);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                BrowserPage.open("file:///android_asset/gettingStarted.html#expenseDetails", ExpenseDetails.this);
                return true;
            }
        });

        menuItem = menu.findItem(R.id.FAQ_MenuItem);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                BrowserPage.open("file:///android_asset/commonTasksAndQuestions.html#expenseDetails", ExpenseDetails.this);
                return true;
            }
        });

        menuItem = menu.findItem(R.id.RateMenuItem);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                ExpenseDetails.this.openMarket();
                return true;
            }
        });

        menuItem = menu.findItem(R.id.ContactUsMenuItem);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                ExpenseDetails.this.sendEmail();
                return true;
            }
        });

        return result;
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast relies on only expense rows being registered for context menus; getView
        // registers them as FrameLayoutWithContext views that carry "objId", "position" and
        // "node".
        FrameLayoutWithContext.FrameLayoutContextMenuInfo contextMenuInfo = (FrameLayoutWithContext.FrameLayoutContextMenuInfo) menuInfo;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.expense_context, menu);
        TreeNode<TreeAdapter.NodeData> node = (TreeNode<TreeAdapter.NodeData>) contextMenuInfo.properties().get("node");
        // Leaves only the item that applies: an open node offers Close, a closed node offers Open.
        menu.removeItem(node.getData().isOpen() ? R.id.Open : R.id.Close);
    }

    public boolean onContextItemSelected(MenuItem item) {
        FrameLayoutWithContext.FrameLayoutContextMenuInfo contextMenuInfo = (FrameLayoutWithContext.FrameLayoutContextMenuInfo) item.getMenuInfo();
        // Read for every item, although only Delete uses it; getView stores it from the row's "id"
        // attribute.
        int objId = (Integer) contextMenuInfo.properties().get("objId");
        switch (item.getItemId()) {
            // Open and Close do the same thing, since toggle looks at the node's current state and
            // flips it either way.
            case R.id.Open:
                int position = (Integer) contextMenuInfo.properties().get("position");
                TreeNode<TreeAdapter.NodeData> node = (TreeNode<TreeAdapter.NodeData>) contextMenuInfo.properties().get("node");
                _adapter.toggle(position, node);
                break;
            case R.id.Close:
                position = (Integer) contextMenuInfo.properties().get("position");
                node = (TreeNode<TreeAdapter.NodeData>) contextMenuInfo.properties().get("node");
                _adapter.toggle(position, node);
                break;
            case R.id.Delete:
                // The record id and dialog type are stored before the dialog is shown, so
                // onSaveInstanceState can keep them and initLayout can reshow the dialog after
                // recreation.
                _objId = objId;
                _alertDialogType = "RemoveExpenseRecord";
                showRemoveExpenseRecordAlert();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onResume() {
        super.onResume();

        // Registered only while the activity is in the foreground; onPause unregisters, so events
        // sent while paused cause no refresh.
        registerReceiver(_serviceEventReceiver, new IntentFilter("co.uk.synedex.android.phonetrack.RECORDER_EVENT"));
        _serviceEventReceiverRegistered = true;
    }

    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in onCreate.
        outState.putString("alertDialogType", _alertDialogType);

        outState.putInt("objId",  _objId);
        outState.putInt("id2",    _id2);
        outState.putInt("relPos", _relPos);

        super.onSaveInstanceState(outState);
    }

    public void onPause() {
        // The dialog window is dismissed and the reference dropped, while _alertDialogType is left
        // as it is, so saved state still records that the confirmation was pending.
        if (_alertDialog != null) {
            _alertDialog.dismiss();
            _alertDialog = null;
        }
        super.onPause();
        if (_serviceEventReceiverRegistered) {
            unregisterReceiver(_serviceEventReceiver);
            _serviceEventReceiverRegistered = false;
        }
    }

    public void onContentChanged() {
        super.onContentChanged();

        // setContentView calls this method before initLayout looks up the list, so _treeView can
        // still be null here. It is looked up now so the empty view can be attached, which the
        // list shows while the adapter count is 0.
        if (_treeView == null) {
            _treeView = (ListView) findViewById(R.id.expenseDetailsTreeView);
        }
        View emptyView = findViewById(R.id.emptyView);
        if (emptyView != null) _treeView.setEmptyView(emptyView);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes after the entry form returns, whatever its result code, so a newly entered
        // expense appears.
        if (requestCode == EXPENSE_ENTRY_FORM_REQUEST_CODE) {
            refresh();
        }
    }

    /********************************************************************
     ********************************************************************
     **                       ACTIVITY METHODS
     ********************************************************************
     ********************************************************************/    

    protected void refresh() {
        // Rebuilds the whole tree from the database; branches recorded in the persisted tree come
        // back open, others closed.
        _adapter.initNodes();
        _adapter.notifyDataSetChanged();

        // Ensure newly appearing entries are made visible.
        _treeView.setSelection(_adapter.getCount()-1);
    }
    
    protected void initLayout() {
        setContentView(R.layout.expense_details);
        _treeView = (ListView) findViewById(R.id.expenseDetailsTreeView);
        // Lets focusable child views inside rows take focus, rather than only the row as a whole.
        _treeView.setItemsCanFocus(true);

        _adapter = new TreeAdapter(this);
        // The adapter constructor has already built the tree, so getCount is valid for the
        // selection on the next line.
        _treeView.setAdapter(_adapter);

        // Position the selection on the last row.
        _treeView.setSelection(_adapter.getCount()-1);

        // Check if associated dialogs need to be restored.
        if (_alertDialogType != null) {
            // Reshows the confirmation after recreation; _objId was restored in onCreate, so Yes
            // still targets the same record.
            if (_alertDialogType.equalsIgnoreCase("RemoveExpenseRecord")) showRemoveExpenseRecordAlert();
        }

        View.OnClickListener addListener = new View.OnClickListener() {
            public void onClick(View v) {ExpenseDetails.this.openExpenseEntryForm();} };
        findViewById(R.id.EnterExpenseButton).setOnClickListener(addListener);
    }

    private void showRemoveExpenseRecordAlert() {
        // Both buttons clear _alertDialogType and _alertDialog before dismissing, so later state
        // saves no longer record a pending dialog.
        _alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.RemoveExpenseRecordDialogTitle)
                .setMessage(R.string.ConfirmationMessage)
                .setIcon(R.drawable.alert_dialog_icon)
                .setCancelable(true)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        _alertDialogType = null;
                        _alertDialog = null;
                        dialog.dismiss();
                        // Uses the _objId field rather than a captured value, so the id restored
                        // after recreation is the one deleted.
                        deleteExpense(_objId);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        _alertDialogType = null;
                        _alertDialog = null;
                        dialog.dismiss();
                    }
                })
                .create();
        _alertDialog.show();
    }

    /**
     * Removes the expense record and the "ExpenseLogRecord" associations whose "expenseRecId" is
     * this id, using one accessor with transaction mode on. The tree is then rebuilt, after the
     * accessor is closed, so the deleted row and any emptied day or month disappear.
     */
    protected void deleteExpense(int objId) {
        DatabaseAccessor dba = new DatabaseAccessor(this);
        dba.setTransaction(true);

        dba.removeExpenseRecord(objId);
        dba.removeAssoc(null, null, "expenseRecId", objId, "ExpenseLogRecord");

        dba.close();

        refresh();
    }

    public void openExpenseEntryForm() {
        // The form opens only when FeatureSet grants "MANUAL_ENTRY_EDIT"; otherwise nothing is
        // started here.
        if (FeatureSet.checkRightToAccess("MANUAL_ENTRY_EDIT", 1, this)) {
            Intent intent = new Intent().setClass(this, ExpenseEntryForm.class);
            startActivityForResult(intent, EXPENSE_ENTRY_FORM_REQUEST_CODE);
        }
    }

    public void openMarket() {
        // A market: URI for this app's package, which opens its store listing in an app that
        // handles that scheme.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=co.uk.synedex.android.phonetrack"));
        startActivity(intent);
    }

    protected void sendEmail() {
        // A plain-text send intent with a preset recipient and subject, wrapped in a chooser so
        // the user picks the mail app.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"mail@contact.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "SyneDex Contact Message");
        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    /********************************************************************
     ********************************************************************
     **                  INTERNAL CLASS DECLARATIONS
     ********************************************************************
     ********************************************************************/

    private class TreeAdapter extends BaseAdapter {
        /**
         * Per-node payload: the attribute map of the database row, the tree level, whether the
         * node is open, and the persisted tree node id, which is -1 until the node is matched to
         * or added to the persisted tree.
         */
        private class NodeData {
            Map<String, String> _attrs;
            int _type;
            boolean _open;
            int _persistId;

            public NodeData(Map<String, String> attrs, int type) {
                this._attrs = attrs;
                this._type  = type;
                this._open  = false;
                this._persistId = -1;
            }

            public String getAttr(String key) {
                return _attrs.get(key);
            }

            public int type() {
                return _type;
            }

            public boolean isOpen() {
                return _open;
            }

            public void toggleOpen() {
                _open = !_open;
            }

            public int getPersistId() {
                return _persistId;
            }

            public void setPersistId(int persistId) {
                this._persistId = persistId;
            }
        }

        /**
         * Root of the in-memory tree; the root itself is never drawn as a row.
         */
        TreeNode<NodeData> _tree;
        Context _context;

        /**
         * Each child's level is its parent's level plus one, so a child's type tells which query
         * loads its own children.
         */
        private static final int EXPENSE_DETAILS_ROOT_LEVEL = 0;
        private static final int EXPENSE_DETAILS_MONTH_LEVEL = 1;
        private static final int EXPENSE_DETAILS_DAY_LEVEL = 2;
        private static final int EXPENSE_DETAILS_EXPENSE_LEVEL = 3;

        public TreeAdapter(Context context) {
            super();
            _context = context;
            initNodes();
        }

        /**
         * Builds a fresh tree on every call, so refresh discards all previous in-memory nodes and
         * their open flags and recovers them from the persisted tree.
         */
        public void initNodes() {
            DatabaseAccessor dba = new DatabaseAccessor(_context);

            Map<String, String> attrs = new TreeMap<>();
            attrs.put("name", "Expense Details");
            NodeData rootNode = new NodeData(attrs, EXPENSE_DETAILS_ROOT_LEVEL);

            int rootPersistId;
            // Looks up the persisted root by name; when none exists it is created along with its
            // tree, and only that path switches on transaction mode.
            Integer rootPersistIdWrapped = dba.treeRootNode(rootNode.getAttr("name"));
            if (rootPersistIdWrapped == null) {
                dba.setTransaction(true);
                rootPersistId = dba.addTreeNode(rootNode.getAttr("name"));
                dba.addTree(rootPersistId);
            } else rootPersistId = rootPersistIdWrapped.intValue();

            rootNode.setPersistId(rootPersistId);
            _tree = new TreeNode<>(rootNode);
            // recurse is true here, so every branch recorded as open in the persisted tree is
            // reopened and loaded down to its leaves.
            addChildNodes(_tree, true, dba);
            dba.close();
        }

        public void addChildNodes(TreeNode<NodeData> treeNode, boolean recurse, DatabaseAccessor dba) {
            String name = treeNode.getData().getAttr("name");
            int type = treeNode.getData().type();
            ArrayList<Map<String, String>> rows = null;
            // The node's "name" attribute selects the months of a day or month query.
            // Expense-level nodes, or any other level, have no children, so the method returns
            // before touching rows.
            switch (type) {
                case EXPENSE_DETAILS_ROOT_LEVEL:
                    rows = dba.getExpenseMonths();
                    break;
                case EXPENSE_DETAILS_MONTH_LEVEL:
                    rows = dba.getMonthExpenseDays(name);
                    break;
                case EXPENSE_DETAILS_DAY_LEVEL:
                    rows = dba.getDayExpenses(name);
                    break;
                default:
                    return;
            }
            // Each row becomes one child at the next level down; for example, a root with three
            // rows from getExpenseMonths gets three month nodes, all closed.
            for (int i = 0; i < rows.size(); i++) {
                Map<String, String> attrs = rows.get(i);
                // The starting value is always replaced, because only the three levels handled
                // below reach this loop.
                int rowType = EXPENSE_DETAILS_ROOT_LEVEL;
                switch (type) {
                    case EXPENSE_DETAILS_ROOT_LEVEL:rowType = EXPENSE_DETAILS_MONTH_LEVEL;break;
                    case EXPENSE_DETAILS_MONTH_LEVEL:rowType = EXPENSE_DETAILS_DAY_LEVEL;break;
                    case EXPENSE_DETAILS_DAY_LEVEL:rowType = EXPENSE_DETAILS_EXPENSE_LEVEL;break;
                }
                NodeData nodeData = new NodeData(attrs, rowType);
                TreeNode<NodeData> childTreeNode = new TreeNode<>(nodeData);
                treeNode.addChild(childTreeNode);
            }

            // Persisted children of this node are the branches that were open. Each one is matched
            // by name against the new children; a match gets its persist id, is marked open and is
            // filled recursively. Persisted entries with a null name, or with no matching child,
            // are skipped, and unmatched children stay closed with id -1.
            if (recurse) {
                List<TreeNode<NodeData>> children =  treeNode.getChildren();

                ArrayList<IntStringPair> rootChildPersistIds = dba.treeChildNodes(treeNode.data.getPersistId());

                for (int i = 0; i < rootChildPersistIds.size(); i++) {
                    IntStringPair persistIdAndName = rootChildPersistIds.get(i);

                    for (int k = 0; k < children.size(); k++) {
                        TreeNode<NodeData> child = children.get(k);
                        if (persistIdAndName.snd() != null && persistIdAndName.snd().equals(child.data.getAttr("name"))) {
                            child.data.setPersistId(persistIdAndName.fst());
                            child.data.toggleOpen();
                            addChildNodes(child, true, dba);
                            // Stops at the first child with that name, so if two children share a
                            // name only the first is reopened.
                            break;
                        }
                    }
                }
            }
        }

        public int getCount() {
            // The root node is counted by nodeCount but never shown as a row, so one is subtracted; an
            // empty tree with only the root gives a count of 0.
            return _tree.nodeCount()-1;
        }

        /**
         * The position itself serves as both item and id; rows are resolved from the tree in
         * getView, not through these.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Retrieve node corresponding to the selected position.
            int rowIndex = position+1;
            // Row positions skip the root, so list position 0 is tree row 1; the root itself is
            // never drawn, which is also why the count is nodeCount minus one.
            TreeNode<NodeData> node = _tree.visit(rowIndex, new TreeNode.NodePosition(0));

            View v = null;
            boolean contextMenuAllowed = false;
            // Months and days get label rows; expense rows get a detail view and a context menu.
            // Any other type, such as the root, yields null.
            switch (node.getData().type()) {
                case EXPENSE_DETAILS_MONTH_LEVEL:
                    v = getMonthView(node.getData(), convertView);
                    break;
                case EXPENSE_DETAILS_DAY_LEVEL:
                    v = getDayView(node.getData(), convertView);
                    break;
                case EXPENSE_DETAILS_EXPENSE_LEVEL:
                    v = getExpenseView(node.getData(), node.getData().isOpen(), position, convertView);
                    contextMenuAllowed = true;
                    break;
                default:
                    return null;
            }

            if (contextMenuAllowed) {
                FrameLayoutWithContext frameLayout = (FrameLayoutWithContext) v;
                FrameLayoutWithContext.FrameLayoutContextMenuInfo contextMenuInfo =
                        (FrameLayoutWithContext.FrameLayoutContextMenuInfo) frameLayout.getContextMenuInfo();
                // The row's "id" attribute must parse as an int; it is stored for Delete, while
                // position and node are stored for Open and Close.
                contextMenuInfo.properties().set("objId", Integer.parseInt(node.getData().getAttr("id")));
                contextMenuInfo.properties().set("position", position);
                contextMenuInfo.properties().set("node", node);
                ExpenseDetails.this.registerForContextMenu(v);
            }

            // Every row gets a listener that toggles its node, so tapping a month or day expands
            // or collapses it and tapping an expense switches between compact and full detail.
            ClickListener listener = new ClickListener(position, node);
            v.setOnClickListener(listener);
            return v;
        }

        private class ClickListener implements View.OnClickListener {
            private int _position;
            TreeNode<NodeData> _node;
            ClickListener(int position, TreeNode<NodeData> node) {
                _position = position;
                _node = node;
            }
            public void onClick(View v) {
                v.invalidate();
                toggle(_position, _node);
            }
        }

        public void setText(int id, View v, String text) {
            TextView textView = (TextView) v.findViewById(id);
            textView.setText(text);
        }

        public void setLatLongText(int id, View v, double value, boolean isLatitude) {
            TextView textView = (TextView) v.findViewById(id);
            textView.setText(Nav.formatLatLong(value, isLatitude));
        }

        /**
         * Prefers the place name PlaceHelper finds for the coordinates, and falls back to the
         * row's "posTag". A null or empty result hides the tag view.
         */
        public void setTagText(double latitude, double longitude, NodeData nodeData, int id, View v, PlaceHelper ph) {
            String tag = ph.placeName(latitude, longitude);
            if (tag == null) tag = nodeData.getAttr("posTag");
            TextView textView = (TextView) v.findViewById(id);
            if (tag != null && tag.length() > 0) {
                textView.setText(tag);
            } else {
                // Hide the tag view when there is no tag.
                textView.setVisibility(View.GONE);
            }
        }

        /**
         * Reuses convertView only when its id equals layoutTypeId, the id of the wanted layout's
         * root; otherwise a new view is inflated. If the layout has no R.id.label child, its root
         * must itself be a TextView.
         */
        public View getItemView(String text, int layoutId, int layoutTypeId, View convertView) {
            View v = convertView;
            if (v == null || v.getId() != layoutTypeId) {
                LayoutInflater inflater = ExpenseDetails.this.getLayoutInflater();
                v = inflater.inflate(layoutId, null);
            }

            TextView textView = (TextView) v.findViewById(R.id.label);
            if (textView != null) {
                textView.setText(text);
            } else {
                textView = (TextView) v;
                textView.setText(text);
            }
            return v;
        }

        public View getMonthView(NodeData nodeData, View convertView) {
            // Joins the month name for the numeric "month" attribute with the "year" attribute;
            // for example "month" "3" and "year" "2021" give DateNames.monthName(3, false)
            // followed by " 2021".
            String name = DateNames.monthName(Integer.parseInt(nodeData.getAttr("month")), false) + " " + nodeData.getAttr("year");
            return getItemView(name, R.layout.expenses_month, R.id.expensesMonthLayout, convertView);
        }

        public View getDayView(NodeData nodeData, View convertView) {
            // "dateTime" holds seconds and Date expects milliseconds, so 1000000000 becomes
            // 1000000000000.
            Date expenseDate = new Date(Long.parseLong(nodeData.getAttr("dateTime")) * 1000l);

            // The label is the day name, the short locale date, and the day's expense count in
            // brackets.
            String name = DateNames.dayName(Integer.parseInt(nodeData.getAttr("day")), true) + " "
                    + java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(expenseDate) + " (" + nodeData.getAttr("count") + ")";
            return getItemView(name, R.layout.expenses_day, R.id.expensesDayLayout, convertView);
        }

        public View getExpenseView(NodeData nodeData, boolean open, int position, View convertView) {
            View v = null;

            // Open expenses use the full layout with type, description and position; closed ones
            // use the compact layout showing only time and amount.
            int resource = R.layout.expense_closed;
            if (open) resource = R.layout.expense;

            v = convertView;
            if (v == null || v.getId() != resource) {
                LayoutInflater inflater = ExpenseDetails.this.getLayoutInflater();
                v = inflater.inflate(resource, null);
            }

            setText(R.id.time, v, nodeData.getAttr("time"));
            // The stored amount is shown after the locale's currency symbol, without reformatting.
            setText(R.id.amount, v, LocaleSpecific.getCurrencySymbol() + nodeData.getAttr("amount"));

            if (open) {
                setText(R.id.typeText, v, nodeData.getAttr("type"));
                setText(R.id.descriptionText, v, nodeData.getAttr("description"));

                // A database accessor and PlaceHelper are opened only for open rows, to look up
                // the place name, and are closed before returning.
                DatabaseAccessor dba = new DatabaseAccessor(_context);
                PlaceHelper ph = new PlaceHelper(dba);

                // Coordinates are parsed from the row's strings; a missing or non-numeric value
                // throws NumberFormatException.
                Double latitude = Double.parseDouble(nodeData.getAttr("latitude"));
                setLatLongText(R.id.latitudeText, v, latitude, true);
                Double longitude = Double.parseDouble(nodeData.getAttr("longitude"));
                setLatLongText(R.id.longitudeText, v, longitude, false);
                setTagText(latitude, longitude, nodeData, R.id.tagText, v, ph);

                ph.close();
                dba.close();
            }
            return v;
        }

        /**
         * Opening records the node in the persisted tree under its parent's persist id, then loads
         * one level of children; recurse is false, so they start closed. Closing removes the
         * node's persisted branch and its in-memory children. The open flag is flipped only
         * afterwards, because both branches test its old value.
         */
        public void toggle(int position, TreeNode<NodeData> node) {
            DatabaseAccessor dba = new DatabaseAccessor(_context);
            dba.setTransaction(true);

            boolean addNodes = true;
            // Remove/add nodes as required.
            TreeNode<NodeData> parentNode = _tree.parent(node);
            if (!node.data.isOpen()) {
                int persistId = dba.addTreeNode(node.data.getAttr("name"));
                node.data.setPersistId(persistId);
                dba.addAssoc("parentNodeId", parentNode.data.getPersistId(), "childNodeId", persistId, "TreeParentChildNode");
                addChildNodes(node, false, dba);
            } else {
                dba.removeTreeBranch(node.data.getPersistId(), parentNode.data.getPersistId());
                node.removeChildren();
                addNodes = false;
            }
            node.data.toggleOpen();

            dba.close();
            // Called after the tree has changed, so the list asks for the new count and redraws
            // the rows.
            notifyDataSetChanged();
            if (addNodes) {
                // Scroll the list view to display the opened node.
                _treeView.setSelection(position+1);
                _treeView.setSelection(position);
            }
        }
    }
}
