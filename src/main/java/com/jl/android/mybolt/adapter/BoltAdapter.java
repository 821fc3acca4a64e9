/*
 * Shows stored Bolt records as RecyclerView rows and wires each row's edit, delete and refresh
 * buttons. Each ViewHolder looks up the activity's coordinator layout, list and empty view, and
 * creates its own database helper and connection checker; onBindViewHolder hands these to the
 * click handlers. Edit opens LoginActivity with code 104 and the record's msisdn. Refresh runs
 * WebPageAsync with code 103 and the decrypted password. Delete asks for confirmation, then
 * removes the record from the list and the database and switches between the list and the empty
 * view.
 */
package com.jl.android.mybolt.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jl.android.mybolt.DatabaseHelper;
import com.jl.android.mybolt.LoginActivity;
import com.jl.android.mybolt.OnTaskCompleted;
import com.jl.android.mybolt.R;
import com.jl.android.mybolt.WebPageAsync;
import com.jl.android.mybolt.model.Bolt;
import com.jl.android.mybolt.utils.ConnectionDetector;
import com.jl.android.mybolt.utils.Encryptor;
import com.jl.android.mybolt.utils.TimeStampFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BoltAdapter extends RecyclerView.Adapter<BoltAdapter.ViewHolder> {
    /**
     * The list passed in is kept by reference, so add and remove also change the caller's list.
     */
    private List<Bolt> mBolts;

    public BoltAdapter(List<Bolt> bolts) {
        mBolts = bolts;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder casts this context to Activity, and refresh casts it to OnTaskCompleted.
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        View boltView = inflater.inflate(R.layout.item_bolt, parent, false);

        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(context, boltView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        final DatabaseHelper db = viewHolder.db;
        final ConnectionDetector cd = viewHolder.cd;
        final Bolt bolt = mBolts.get(position);
        final CoordinatorLayout coordinatorLayout = viewHolder.coordinatorLayout;
        final RecyclerView recyclerView = viewHolder.recyclerView;
        final LinearLayout emptyView = viewHolder.emptyView;

        // Set item views based on your views and data model
        ImageButton btnRefresh = viewHolder.btnRefresh;
        Button btnEdit = viewHolder.btnEdit;
        Button btnDelete = viewHolder.btnDelete;
        TextView tvMsisdn = viewHolder.tvMsisdn;
        TextView tvName = viewHolder.tvName;
        TextView tvValue = viewHolder.tvValue;
        TextView tvLatestUpdate = viewHolder.tvLatestUpdate;

        tvMsisdn.setText(bolt.getMsisdn());
        // The name is lowercased, its first six characters are dropped and the rest is uppercased;
        // for example "ABCDEFGHI" becomes "GHI".
        tvName.setText(bolt.getName().toLowerCase().substring(6).toUpperCase());
        // Reverses the encoding built by WebPageAsync: "A#B;C#D" is shown as "A", two tabs, "B",
        // then a line break and "C", two tabs, "D".
        tvValue.setText(bolt.getValue().replace("#", "\t\t").replace(";", "\n"));

        // updatedAt is parsed with this pattern; if parsing fails, date stays null and is passed
        // to the formatter as it is.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = format.parse(bolt.getUpdatedAt());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String latestUpdate = viewHolder.timeStampFormatter.format(viewHolder.context, date);

        tvLatestUpdate.setText(viewHolder.context.getString(R.string.latest_update, latestUpdate));

        // The snackbar is built on each bind but shown only after a confirmed delete.
        final Snackbar snackbar = Snackbar
            .make(coordinatorLayout, viewHolder.context.getString(R.string.success_delete_data), Snackbar.LENGTH_LONG);

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(viewHolder.context, LoginActivity.class);
                // Code 104 lets WebPageAsync overwrite the existing record and makes it finish
                // LoginActivity on success.
                i.putExtra("activity_code", 104);
                i.putExtra("msisdn", bolt.getMsisdn());
                viewHolder.context.startActivity(i);
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(viewHolder.context, recyclerView, emptyView, snackbar, db, bolt);
            }
        });

        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked when the button is clicked, not when the row is bound.
                viewHolder.isInternetPresent = cd.isConnectingToInternet();
                if (viewHolder.isInternetPresent) {
                    // The three URLs match urls[0], urls[1] and urls[2] in WebPageAsync: the page
                    // that issues the token, the login form target and the info page. Code 103
                    // updates the existing record and then calls back the activity.
                    new WebPageAsync(viewHolder.context, (OnTaskCompleted) viewHolder.context, bolt.getMsisdn(), Encryptor.decryptIt(bolt.getPassword()), 103)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://www.bolt.id/my-bolt", "https://www.bolt.id/my-bolt.login", "https://www.bolt.id/my-bolt-info-layanan");
                } else {
                    final Snackbar connectionSnackbar = Snackbar
                        .make(coordinatorLayout, viewHolder.context.getString(R.string.no_internet_connection), Snackbar.LENGTH_LONG);

                    connectionSnackbar.show();
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return mBolts.size();
    }

    /**
     * Updates only the adapter's list and notifies that one position; nothing is written to the
     * database.
     */
    public void add(Bolt bolt, int position) {
        mBolts.add(position, bolt);
        notifyItemInserted(position);
    }

    /**
     * The position is found with indexOf before removal, so the notification points at the row
     * that was actually removed.
     */
    public void remove(Bolt bolt) {
        int position = mBolts.indexOf(bolt);
        mBolts.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Builds and shows a confirmation dialog; only the OK button changes anything.
     */
    private void showDeleteDialog(final Context context, final RecyclerView recyclerView, final LinearLayout emptyView, final Snackbar snackbar, final DatabaseHelper db, final Bolt bolt) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(context.getString(R.string.dialog_message, bolt.getMsisdn()));

        String positiveText = context.getString(android.R.string.ok);
        builder.setPositiveButton(positiveText,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // positive button logic
                    int countData = db.getBoltByMsisdnCount(bolt.getMsisdn());
                    if (countData > 0) {
                        remove(bolt);
                        db.deleteBolt(bolt.getId());
                        snackbar.show();

                        // check the database here for empty data
                        int totalCount = db.getAllBolts().size();
                        if (totalCount > 0) {
                            recyclerView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            recyclerView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }

                        // The helper is closed after each confirmed delete.
                        db.closeDB();
                    }
                }
            });

        String negativeText = context.getString(android.R.string.cancel);
        builder.setNegativeButton(negativeText,
            new DialogInterface.OnClickListener() {
                // Cancel does nothing beyond the dialog closing itself.
                public void onClick(DialogInterface dialog, int which) {
                }
            });

        AlertDialog dialog = builder.create();

        // display dialog
        dialog.show();
    }

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        // Your holder should contain a member variable
        // for any view that will be set as you render a row
        public TextView tvMsisdn;
        public TextView tvName;
        public TextView tvValue;
        public TextView tvLatestUpdate;
        public Button btnDelete;
        public ImageButton btnRefresh;
        public Button btnEdit;
        /**
         * Holds the result of the last connectivity check made by the refresh button.
         */
        private Boolean isInternetPresent = false;
        private DatabaseHelper db;
        private ConnectionDetector cd;

        private CoordinatorLayout coordinatorLayout;
        private RecyclerView recyclerView;
        private LinearLayout emptyView;

        private TimeStampFormatter timeStampFormatter = new TimeStampFormatter();

        private Context context;

        public ViewHolder(Context context, View itemView) {
            super(itemView);
            // Storing the item views inside the view holder
            tvMsisdn = (TextView) itemView.findViewById(R.id.tv_msisdn);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvValue = (TextView) itemView.findViewById(R.id.tv_value);
            tvLatestUpdate = (TextView) itemView.findViewById(R.id.tv_latest_update);
            btnDelete = (Button) itemView.findViewById(R.id.btn_delete);
            btnRefresh = (ImageButton) itemView.findViewById(R.id.btn_refresh);
            btnEdit = (Button) itemView.findViewById(R.id.btn_edit);

            // These three views come from the activity's layout, not from the row, so every holder
            // points at the same coordinator layout, list and empty view.
            Activity mainActivity = (Activity) context;
            this.coordinatorLayout = (CoordinatorLayout) mainActivity.findViewById(R.id.coordinatorLayout);
            this.recyclerView = (RecyclerView) mainActivity.findViewById(R.id.recycler_view);
            this.emptyView = (LinearLayout) mainActivity.findViewById(R.id.empty_view);

            this.context = context;
            // Each holder creates its own database helper and connection checker from the
            // application context.
            db = new DatabaseHelper(this.context.getApplicationContext());
            cd = new ConnectionDetector(this.context.getApplicationContext());

            // Taps on the row itself go to this holder's onClick.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            final int position = getLayoutPosition();
        }
    }
}
