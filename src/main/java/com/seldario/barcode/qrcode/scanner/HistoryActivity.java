/*
 * Shows the saved scan history as a list, with a toolbar and an Appodeal banner. onCreate builds
 * the list and then starts a HistoryLoader, which fetches entries through AppUtils.getAdManager
 * and passes them to showHistory. showHistory replaces the progress view with either the rows or
 * the empty view. The adapter's items list is the one store the rows are drawn from. Clearing
 * everything, deleting one row and opening details each run a task: a failure shows its message in
 * a Snackbar, and a success updates that list and the empty view.
 */
package com.seldario.barcode.qrcode.scanner;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appodeal.ads.Appodeal;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import unnamed.AppUtils;
import unnamed.BannerEvent;
import unnamed.BarcodeResultDialog;
import unnamed.BaseActivity;
import unnamed.BaseTask;
import unnamed.Dialog;
import unnamed.DialogAction;
import unnamed.EventManager;
import unnamed.HistoryItem;
import unnamed.ProgressTask;
import unnamed.OnBannerEvent;
import unnamed.ScanTask;

/**
 * The activity is registered on the EventManager bus from onCreate until onDestroy, so banner
 * events can reach bannerCallback.
 */
public class HistoryActivity extends BaseActivity {
    public RecyclerView recyclerView;
    /**
     * Shown from the moment a HistoryLoader is constructed until showHistory hides it.
     */
    public View progressView;
    /**
     * Made visible whenever the adapter ends up with no rows after a load, a clear-all or a
     * delete.
     */
    public View emptyView;
    public HistoryAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        try {
            // If registration throws, the failure is swallowed and the screen still opens, just
            // without banner events.
            EventManager.getInstance().getBus().register(this);
        } catch (Throwable ignored) {
        }
        progressView = findViewById(R.id.progress_container);
        emptyView = findViewById(R.id.empty);
        recyclerView = findViewById(R.id.list_result);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, inserts and removals take effect at once, without animation.
        recyclerView.setItemAnimator(null);

        // The list starts empty, and rows arrive only through showHistory.
        adapter = new HistoryAdapter(new ArrayList<HistoryItem>());
        recyclerView.setAdapter(adapter);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // This must come after the findViewById calls, because the HistoryLoader constructor sets
        // the visibility of progressView and emptyView; any earlier and those fields would still
        // be null.
        new HistoryLoader(this).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_history, menu);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Shows the banner again each time the screen returns to the foreground, and ignores
            // any error from the ad library.
            Appodeal.show(this, Appodeal.BANNER_VIEW);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            // Empties the backing list without notifying the RecyclerView, since the screen is
            // being torn down.
            adapter.clear();
        }
        try {
            EventManager.getInstance().getBus().unregister(this);
        } catch (Throwable ignored) {
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_action_clear) {
            // With no rows, the clear action does nothing and no confirmation dialog appears.
            if (adapter.getItemCount() > 0) {
                Dialog.Builder builder = new Dialog.Builder(this);
                builder.title(getString(R.string.alert_erase_history_title));
                builder.content(getString(R.string.alert_erase_history_message));
                builder.positiveText(getString(R.string.alert_ok));
                builder.negativeText(getString(R.string.alert_cancel));
                builder.onPositive(new Dialog.Callback() {
                    @Override
                    public void onClick(Dialog dialog, DialogAction which) {

                        new ProgressTask<Throwable>(HistoryActivity.this, getString(R.string.alert_loading_title), getString(R.string.wait_message)) {
                            @Override
                            public void onPostExecute(Throwable error) {
                                super.onPostExecute(error);
                                if (error != null) {
                                    Snackbar.make(recyclerView, error.getMessage(), Snackbar.LENGTH_LONG).show();
                                } else {
                                    // Rows are removed only after clearHistory succeeds, so on
                                    // failure they stay on screen next to the error Snackbar.
                                    adapter.clearAndNotify();
                                }
                            }

                            @Override
                            public Throwable doInBackground() {
                                try {
                                    AppUtils.getAdManager(HistoryActivity.this.getApplicationContext()).clearHistory();
                                } catch (Throwable e) {
                                    // The failure is returned as the task result rather than
                                    // thrown, and onPostExecute shows its message.
                                    return e;
                                }
                                return null;
                            }
                        }.execute();

                    }
                });
                builder.show();
            }
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every menu item, including ones this method does not handle.
        return true;
    }

    public void showHistory(List<HistoryItem> items) {
        progressView.setVisibility(View.GONE);
        // Clearing first keeps a repeated load from appending duplicates. clearAndNotify also
        // makes emptyView visible, which the check below then corrects.
        adapter.clearAndNotify();
        adapter.addItems(items);

        // For example, a load of 3 entries leaves 3 rows and hides emptyView. A failed load leaves
        // items null, addItems skips it, and emptyView stays visible.
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    // Loads the saved history in the background and hands it to the activity if it is still alive.
    public static class HistoryLoader extends BaseTask<Throwable> {
        /**
         * Filled by doInBackground, and left null if the activity was already gone or loading
         * threw.
         */
        public List<HistoryItem> items;
        /**
         * A weak reference, so the task does not keep a finished activity from being garbage
         * collected.
         */
        public WeakReference<HistoryActivity> activityRef;

        public HistoryLoader(HistoryActivity activity) {
            this.activityRef = new WeakReference<>(activity);
            // The progress view appears, and any empty message disappears, as soon as the loader
            // is created, before execute is called.
            activity.progressView.setVisibility(View.VISIBLE);
            activity.emptyView.setVisibility(View.GONE);
        }

        @Override
        public void onPostExecute(Throwable error) {
            // If the activity has already been collected, the result is dropped.
            if (activityRef.get() == null) return;
            if (error != null) {
                Snackbar.make(activityRef.get().recyclerView, error.getMessage(), Snackbar.LENGTH_LONG).show();
            }
            // This runs even after an error, so the progress view is still hidden; items is then
            // null and addItems ignores it.
            activityRef.get().showHistory(items);
        }

        @Override
        public Throwable doInBackground() {
            try {
                if (activityRef.get() != null) {
                    // This call gets the activity itself as the context, whereas the other tasks
                    // pass the application context.
                    items = AppUtils.getAdManager(activityRef.get()).loadHistory();
                }
            } catch (Throwable e) {
                return e;
            }
            return null;
        }
    }

    @OnBannerEvent
    public void bannerCallback(BannerEvent event) {
        // Only events reporting a shown banner trigger a re-show. runOnUiThread makes the call on
        // the UI thread, whatever thread delivered the event.
        if (event.isShown()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Appodeal.show(HistoryActivity.this, Appodeal.BANNER_VIEW);
                    } catch (Throwable ignored) {
                    }
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Shows the banner again whenever this configuration callback runs.
            Appodeal.show(this, Appodeal.BANNER_VIEW);
        } catch (Throwable ignored) {
        }
    }

    public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ItemViewHolder> {
        /**
         * Shared by the row listeners and the delete task. Every change to it is followed by a
         * matching notify call, except in clear.
         */
        public final List<HistoryItem> items;

        public HistoryAdapter(List<HistoryItem> items) {
            this.items = items;
        }

        public void clearAndNotify() {
            // The count is read before clearing, because afterwards it would be 0 and the removal
            // notice would cover no rows; 5 rows give notifyItemRangeRemoved(0, 5).
            int itemCount = getItemCount();
            items.clear();
            notifyItemRangeRemoved(0, itemCount);
            // Marks the list as empty, so any caller that adds rows afterwards, such as
            // showHistory, must set this visibility again.
            emptyView.setVisibility(View.VISIBLE);
        }

        public void clear() {
            items.clear();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = getLayoutInflater().inflate(R.layout.item_barcode_history, parent, false);
            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, int position) {
            final HistoryItem item = items.get(position);
            // The icon and the title are both chosen from the barcode format and the value format
            // together.
            holder.icon.setImageResource(AppUtils.getBarcodeIconRes(item.getFormat(), item.getValueFormat()));
            holder.title.setText(AppUtils.getBarcodeTitleRes(item.getFormat(), item.getValueFormat()));
            holder.subtitle.setText(item.getText());
            holder.time.setText(AppUtils.formatTime(item.getTime(), "-"));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, not taken from the bind-time position,
                    // because removals shift rows without rebinding them. NO_POSITION means the
                    // holder no longer has an adapter position.
                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        showDetails(items.get(holder.getAdapterPosition()));
                    }
                }
            });

            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is checked once when the popup opens and again when an entry is
                    // picked, because the row can disappear while the popup is open.
                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        PopupMenu popup = new PopupMenu(HistoryActivity.this, v);
                        getMenuInflater().inflate(R.menu.menu_list_item, popup.getMenu());
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Captured as a final value so the delete task removes the row
                                // that was chosen when the entry was picked.
                                final int position = holder.getAdapterPosition();
                                if (position != RecyclerView.NO_POSITION) {
                                    final HistoryItem historyItem = items.get(position);
                                    if (item.getItemId() == R.id.menu_action_details) {
                                        showDetails(historyItem);
                                    } else if (item.getItemId() == R.id.menu_action_delete) {
                                        // The item is deleted from storage first, and its row
                                        // leaves the list only if that succeeds.
                                        new ProgressTask<Throwable>(HistoryActivity.this, getString(R.string.alert_loading_title), getString(R.string.wait_message)) {
                                            @Override
                                            public Throwable doInBackground() {
                                                try {
                                                    AppUtils.getAdManager(HistoryActivity.this.getApplicationContext()).deleteItem(historyItem);
                                                } catch (Throwable e) {
                                                    return e;
                                                }
                                                return null;
                                            }

                                            @Override
                                            public void onPostExecute(Throwable error) {
                                                super.onPostExecute(error);
                                                if (error != null) {
                                                    Snackbar.make(recyclerView, error.getMessage(), Snackbar.LENGTH_LONG).show();
                                                } else {
                                                    // Because position is an int, this calls the index
                                                    // overload of remove; notifyItemRemoved then shifts
                                                    // the rows below it up.
                                                    items.remove(position);
                                                    adapter.notifyItemRemoved(position);
                                                    if (adapter.getItemCount() == 0) {
                                                        emptyView.setVisibility(View.VISIBLE);
                                                    } else {
                                                        emptyView.setVisibility(View.GONE);
                                                    }
                                                }
                                            }
                                        }.execute();
                                    }
                                }
                                // The popup click counts as handled for every entry, including
                                // unrecognised ones.
                                return true;
                            }
                        });
                        popup.show();
                    }
                }
            });

        }

        public void addItems(Collection<HistoryItem> items) {
            // Null or empty input is ignored, so no empty insert notice is sent.
            if (items != null && items.size() > 0) {
                int position = this.items.size();
                this.items.addAll(items);
                // For example, 2 existing rows plus 3 new ones give notifyItemRangeInserted(2, 3).
                notifyItemRangeInserted(position, items.size());
            }
        }

        /**
         * Loads the barcode from the item's image path in a ScanTask. On success it opens
         * BarcodeResultDialog with that barcode and the item's time; on failure it shows the error
         * in a Snackbar.
         */
        public final void showDetails(final HistoryItem item) {

            new ScanTask(HistoryActivity.this) {
                // Written by doInBackground and read by onPostExecute once the task finishes.
                Barcode barcode = null;

                @Override
                public void onPostExecute(Throwable error) {
                    super.onPostExecute(error);
                    if (error != null) {
                        Snackbar.make(recyclerView, error.getMessage(), Snackbar.LENGTH_LONG).show();
                    } else {
                        // A random UUID gives each shown dialog its own fragment tag.
                        BarcodeResultDialog.newInstance(barcode, item.getTime()).show(HistoryActivity.this.getSupportFragmentManager(), UUID.randomUUID().toString());
                    }
                }

                @Override
                public Throwable doInBackground() {
                    try {
                        barcode = AppUtils.getAdManager(HistoryActivity.this.getApplicationContext()).loadBarcode(item.getImagePath());
                        // A missing barcode becomes an error, so the result dialog never gets
                        // null. A QR code selects the QR-code message; every other type selects the
                        // image message.
                        if (barcode == null)
                            return new Exception(HistoryActivity.this.getString(item.getFormat() == Barcode.QR_CODE ? R.string.alert_qrcode_not_found : R.string.alert_image_not_found));
                    } catch (Throwable e) {
                        return e;
                    }
                    return null;
                }
            }.execute();
        }

        /**
         * Looks up the row's views once per inflated row, so binding does not search the layout
         * again.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public TextView title;
            public TextView subtitle;
            public TextView time;
            public ImageView icon;
            public View menuButton;

            public ItemViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.icon);
                title = itemView.findViewById(R.id.title);
                subtitle = itemView.findViewById(R.id.subtitle);
                time = itemView.findViewById(R.id.time);
                menuButton = itemView.findViewById(R.id.menuImageView);
            }
        }

    }

}
