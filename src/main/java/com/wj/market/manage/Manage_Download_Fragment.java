/*
 * Shows a list of apps that are downloading and apps whose download has finished, and deletes the
 * entries the user checks. A background thread calls mainRefreshData once a second. That call
 * rebuilds ing_map and ed_map from CTools under lock_refresh and posts MAIN_REFRESH_DONE, whose
 * handler either creates the adapter or copies the map values into it. Checkboxes add download
 * URLs to m_deleteSet, and showUndoBar shows a bar with the selected count; pressing the bar's
 * action calls onUndo, which stops or removes those tasks on a worker thread and posts UNDO_DONE.
 * The polling thread, worker threads and UI thread share the maps, m_deleteSet and the adapter
 * lists, and every change to them is made while holding lock_refresh.
 */
package com.wj.market.manage;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.cocosw.undobar.UndoBarController;
import com.wj.downloadservice.Downloader;
import com.wj.downloadservice.DownloaderInfo;
import com.wj.factory.CTools;
import com.wj.factory.MyProgress;
import com.wj.market.BaseFragment;
import com.wj.market.MarketApplication;
import com.wj.market.R;
import com.wj.market.download.DownloaderOperator;
import com.wj.market.util.GloubVariables;
import com.wj.market.util.MarketConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class Manage_Download_Fragment extends BaseFragment implements UndoBarController.UndoListener {

    /**
     * Handler message codes: MAIN_REFRESH_DONE follows each data refresh, REFRESH follows a change
     * to the selection, ERROR carries a failed download's file name in obj, and UNDO_DONE follows
     * onUndo.
     */
    private static final int MAIN_REFRESH_DONE = 3302;

    private static final int REFRESH = 3303;

    /**
     * View types for the adapter's rows, also stored in currentGroup to mark which group the
     * pinned header shows. ListView needs view types from 0 to getViewTypeCount() - 1, so these
     * must stay 0, 1 and 2.
     */
    private static final int TYPE1_DOWNLOADING = 0;

    private static final int TYPE2_DOWNLOAD_GROUP = 1;

    private static final int TYPE3_DOWNLOADED = 2;

    private static final int ERROR = 54321;

    private static final int UNDO_DONE = 56;

    /**
     * Group whose title the pinned header shows, either TYPE1_DOWNLOADING or TYPE3_DOWNLOADED. The
     * scroll listener sets it, and a click on the pinned checkbox reads it to decide which entries
     * to select.
     */
    private int currentGroup = 0;

    private ListView download_elv;
    private TextView downloader_title;

    /**
     * Downloading entries keyed by download URL, cleared and refilled by every mainRefreshData;
     * the key is the same string that m_deleteSet stores.
     */
    private HashMap<String, DownloaderInfo> ing_map = new HashMap<String, DownloaderInfo>();

    /**
     * Finished downloads keyed by URL, rebuilt in the same locked block as ing_map.
     */
    private HashMap<String, DownloaderInfo> ed_map = new HashMap<String, DownloaderInfo>();

    /**
     * Static, so one monitor is shared by every instance of this fragment. It guards ing_map,
     * ed_map, m_deleteSet and the adapter's copied lists.
     */
    private static final byte[] lock_refresh = new byte[1];

    /**
     * Guards the check-and-switch of currentGroup and the header title in the scroll listener.
     */
    private static final byte[] lock_tmp = new byte[1];

    /**
     * Null until the first MAIN_REFRESH_DONE builds it and attaches it to download_elv.
     */
    private DownloaderAdapter adapter;

    /**
     * URLs of entries checked for deletion, possibly mixing downloading and finished ones.
     * checkUndoSet drops URLs that have left both maps, and onUndo empties the set.
     */
    private HashSet<String> m_deleteSet = new HashSet<String>();

    private AQuery aquery;

    /**
     * Loading indicator, shown until the first adapter is attached and again while onUndo works.
     */
    private LinearLayout m_loading;

    /**
     * True when the last refresh found at least one downloading entry.
     */
    private boolean hasDownloadTaskFlag = false;

    /**
     * Cleared in onDestroy. The polling loop, mainRefreshData, the handler and showProgressDialog
     * all check it, so none of them touch the views afterwards.
     */
    private boolean isLive = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.download_main_new, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isLive = true;
        // A view made again after onDestroyView needs a new adapter, set by the next refresh.
        adapter = null;

        m_loading = (LinearLayout) getView().findViewById(R.id.info_loading);

        aquery = new AQuery(getView());

        download_elv = (ListView) getView().findViewById(R.id.downloadList_list);

        downloader_title = (TextView) getView().findViewById(R.id.downloadList_group_title);

        // Checkbox on the pinned header above the list; what it selects depends on currentGroup at
        // click time.
        m_checkBox = (CheckBox) getView().findViewById(R.id.downloadlist_group_cb);
        m_checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final CheckBox cb = (CheckBox) v;
                switch (currentGroup) {

                    case TYPE1_DOWNLOADING:
                        // Runs on a worker thread, so the click handler does not wait on
                        // lock_refresh while a refresh holds it. The REFRESH message then redraws
                        // the row checkboxes and the undo bar.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                synchronized (lock_refresh) {
                                    // cb.isChecked() already holds the state after the click:
                                    // checked selects every downloading URL, unchecked clears
                                    // them, and finished entries stay as they were.
                                    if (cb.isChecked()) {
                                        for (DownloaderInfo info : ing_map.values()) {
                                            m_deleteSet.add(info.getUrlstr());
                                        }
                                    } else {
                                        for (DownloaderInfo info : ing_map.values()) {
                                            m_deleteSet.remove(info.getUrlstr());
                                        }
                                    }
                                }
                                mHandler.sendEmptyMessage(REFRESH);
                            }
                        }).start();
                        break;
                    case TYPE3_DOWNLOADED:
                        selectAllDownloaded(cb.isChecked());
                        break;
                }
            }
        });

        download_elv.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {

            }

            @Override
            public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                synchronized (lock_tmp) {
                    // Chooses the title from the first visible row. With n downloading entries,
                    // rows 0 to n belong to the downloading group and row n + 1 is the finished
                    // header. For n = 3, scrolling until row 4 is on top switches to the finished
                    // title, and scrolling back to row 3 or above switches back. Apart from row 0,
                    // the currentGroup checks make the text change only when that boundary is
                    // crossed.
                    if (firstVisibleItem == 0 || (firstVisibleItem <= ing_map.size() && currentGroup == TYPE3_DOWNLOADED)) {
                        downloader_title.setText("正在下载");
                        currentGroup = TYPE1_DOWNLOADING;
                    } else if (firstVisibleItem > ing_map.size() && currentGroup == TYPE1_DOWNLOADING) {
                        downloader_title.setText("下载完成");
                        currentGroup = TYPE3_DOWNLOADED;
                    }
                }
            }
        });

        // Polls the download state once a second for as long as this view is the fragment's. A
        // new view or isLive set to false in onDestroy ends this loop.
        final View view = getView();
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (isLive && getView() == view) {
                    mainRefreshData();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Adds or removes the URLs of every finished entry in m_deleteSet on a worker thread, then
     * posts REFRESH so the rows and the undo bar update on the UI thread. Downloading entries are
     * left untouched.
     */
    public void selectAllDownloaded(final boolean selected) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (lock_refresh) {
                    if (selected) {
                        for (DownloaderInfo info : ed_map.values()) {
                            m_deleteSet.add(info.getUrlstr());
                        }
                    } else {
                        for (DownloaderInfo info : ed_map.values()) {
                            m_deleteSet.remove(info.getUrlstr());
                        }
                    }
                }
                mHandler.sendEmptyMessage(REFRESH);
            }
        }).start();
    }

    /**
     * Handler bound to the looper of the thread that constructs the fragment. Worker threads post
     * message codes here, so view changes happen on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            // Messages still queued after onDestroy are dropped here.
            if (isLive) {
                switch (msg.what) {
                    case MAIN_REFRESH_DONE:
                        // The first refresh after the view is made builds the adapter and hides
                        // the loading indicator. Later refreshes copy the current map values into
                        // the adapter's own lists, so rows are drawn from copies and not from the
                        // maps that the polling thread clears.
                        if (adapter == null) {
                            adapter = new DownloaderAdapter(ing_map.values(), ed_map.values());
                            download_elv.setAdapter(adapter);
                            m_loading.setVisibility(View.GONE);
                        } else {
                            adapter.setDownloadingList(ing_map.values());
                            adapter.setDownloadedList(ed_map.values());
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case REFRESH:
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        // The selection changed, so the bar's count is updated as well.
                        showUndoBar();
                        break;
                    case ERROR:
                        Toast.makeText(getActivity(), msg.obj + "下载错误，可能是网络原因，请稍后再试", 100).show();
                        break;
                    case UNDO_DONE:
                        // After onUndo the header checkbox is unchecked, and the lists are rebuilt
                        // right away on the UI thread instead of waiting up to a second for the
                        // next poll.
                        m_checkBox.setChecked(false);
                        mainRefreshData();
                        m_tools.showDownloadingNotification();
                        m_loading.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), "操作完成", 1000).show();
                        break;
                }
            }
        };
    };

    /**
     * Shows the undo bar with the number of checked entries, or clears it when none are checked;
     * the bar's action leads to onUndo. Does nothing once the fragment has no activity.
     */
    public void showUndoBar() {
        if (getActivity() != null) {
            if (m_deleteSet.size() > 0) {
                UndoBarController.show(getActivity(), "您要删除" + m_deleteSet.size() + "条记录", this);
            } else {
                UndoBarController.clear(getActivity());
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops the polling loop and makes the handler ignore later messages before the fragment
        // goes away.
        isLive = false;
        adapter = null;
        super.onDestroy();
    }

    private CTools m_tools = CTools.getInstance();

    private DownloaderOperator m_downloaderOper = DownloaderOperator.getInstance();

    /**
     * Rebuilds both maps from CTools under lock_refresh, so the adapter, onUndo and the selection
     * threads never see half-filled maps, then posts MAIN_REFRESH_DONE. It is called once a second
     * from the polling thread and once from the UNDO_DONE handler on the UI thread.
     */
    private void mainRefreshData() {

        if (isLive) {
            synchronized (lock_refresh) {
                ing_map.clear();
                List<DownloaderInfo> ing_list = m_tools.getDownloadAppInfo(false);
                for (DownloaderInfo info : ing_list) {
                    // Downloading entries in the error state are left out of ing_map. Their app state
                    // is reset to -1, and an ERROR message carrying the file name is posted for
                    // the toast.
                    if (info.getState() == Downloader.ERROR) {
                        m_tools.setAppState(info.getPackageName(), info.getSoftId(), -1);
                        Message msg = mHandler.obtainMessage();
                        msg.obj = info.getFileName();
                        msg.what = ERROR;
                        mHandler.sendMessage(msg);
                    } else {
                        ing_map.put(info.getUrlstr(), info);
                        // Progress is a percentage from the download operator, and the completed
                        // size is derived from it. For a 5,000,000-byte file at 40 this gives 40 *
                        // 5,000,000 / 100 = 2,000,000 bytes, rounded down by integer division.
                        int progress = m_downloaderOper.getProgressByUrl(info.getUrlstr());
                        info.setProgress(progress);
                        info.setCompeleteSize(progress * info.getFileSize() / 100);
                    }
                }

                ed_map.clear();
                List<DownloaderInfo> ed_list = m_tools.getDownloadedAppInfo();
                for (DownloaderInfo info : ed_list) {
                    ed_map.put(info.getUrlstr(), info);
                }

                // Runs after both maps are rebuilt. Selections of entries that vanished from both
                // lists are dropped, so the undo bar count and the all-selected test in onUndo see
                // only listed entries.
                checkUndoSet();

                if (ing_map.size() > 0) {
                    hasDownloadTaskFlag = true;
                } else {
                    hasDownloadTaskFlag = false;
                }

                mHandler.sendEmptyMessage(MAIN_REFRESH_DONE);
            }
        }
    }

    /**
     * Removes through the iterator, because removing from m_deleteSet directly inside the loop
     * would throw ConcurrentModificationException. The caller holds lock_refresh.
     */
    private void checkUndoSet() {
        Iterator<String> iter = m_deleteSet.iterator();
        while (iter.hasNext()) {
            String url = iter.next();
            if (!ing_map.containsKey(url) && !ed_map.containsKey(url)) {
                iter.remove();
            }
        }
    }

    /**
     * Rows are laid out as a header at 0, the n downloading entries at 1 to n, a second header at
     * n + 1, then the m finished entries. With n = 3 and m = 2, getCount is 7; positions 1 to 3
     * map to ing_list indexes 0 to 2, and positions 5 and 6 map to ed_list indexes 0 and 1.
     */
    class DownloaderAdapter extends android.widget.BaseAdapter {

        /**
         * Own copies of the map values, filled under lock_refresh, so rows stay stable between
         * refreshes.
         */
        private List<DownloaderInfo> ing_list = new ArrayList<DownloaderInfo>();

        private List<DownloaderInfo> ed_list = new ArrayList<DownloaderInfo>();

        private LayoutInflater li;

        /**
         * Copies both collections while holding lock_refresh, so a refresh cannot clear the maps
         * partway through the copy. The inflater comes from the application context.
         */
        public DownloaderAdapter(Collection<DownloaderInfo> ing_list, Collection<DownloaderInfo> ed_list) {
            synchronized (lock_refresh) {
                this.ing_list.addAll(ing_list);
                this.ed_list.addAll(ed_list);
            }
            li = (LayoutInflater) MarketApplication.getMarketApplicationContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setDownloadingList(Collection<DownloaderInfo> downloadingList) {
            synchronized (lock_refresh) {
                this.ing_list.clear();
                this.ing_list.addAll(downloadingList);
            }
        }

        public void setDownloadedList(Collection<DownloaderInfo> downloadedList) {
            synchronized (lock_refresh) {
                this.ed_list.clear();
                this.ed_list.addAll(downloadedList);
            }
        }

        @Override
        public int getCount() {
            // The two extra rows are the group headers, which are shown even when a group is
            // empty; with no entries at all the count is 2.
            return ing_list.size() + ed_list.size() + 2;
        }

        @Override
        public Object getItem(int arg0) {
            // Rows are read by position straight from the lists in getView, not through getItem.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            // Holds lock_refresh while binding, so no other thread changes m_deleteSet or the
            // lists during the row's setup.
            synchronized (lock_refresh) {
                ViewHolder_Downloaded ed_vh = null;
                ViewHolder_Downloading ing_vh = null;
                ViewHolder_group group_vh = null;

                int type = getItemViewType(position);

                // A new row stores its view holder as the tag, and a recycled row reuses it.
                // getViewTypeCount lets ListView hand back only rows of the same type, so the tag
                // cast matches.
                if (convertView == null) {
                    switch (type) {
                        case TYPE1_DOWNLOADING:
                            convertView = li.inflate(R.layout.downloader_list_cell1, null);
                            ing_vh = new ViewHolder_Downloading();
                            ing_vh.cb_ing = (CheckBox) convertView.findViewById(R.id.downloadlist_cell1_cb);
                            ing_vh.iv_ing = (ImageView) convertView.findViewById(R.id.downloadlist_cell1_iv);
                            ing_vh.title_ing = (TextView) convertView.findViewById(R.id.downloadlist_cell1_title);
                            ing_vh.progress_ing = (MyProgress) convertView.findViewById(R.id.downloadlist_cell1_progress);
                            ing_vh.size_ing = (TextView) convertView.findViewById(R.id.downloadlist_cell1_size);
                            ing_vh.btn_ing = (Button) convertView.findViewById(R.id.downloadlist_cell1_btn);
                            convertView.setTag(ing_vh);
                            break;
                        case TYPE2_DOWNLOAD_GROUP:
                            convertView = li.inflate(R.layout.downloader_list_group, null);
                            group_vh = new ViewHolder_group();
                            group_vh.cb_group = (CheckBox) convertView.findViewById(R.id.downloadlist_group_cb);
                            convertView.setTag(group_vh);
                            break;
                        case TYPE3_DOWNLOADED:
                            convertView = li.inflate(R.layout.downloader_list_cell2, null);
                            ed_vh = new ViewHolder_Downloaded();
                            ed_vh.cb_ed = (CheckBox) convertView.findViewById(R.id.downloadlist_cell2_cb);
                            ed_vh.iv_ed = (ImageView) convertView.findViewById(R.id.downloadlist_cell2_iv);
                            ed_vh.title_ed = (TextView) convertView.findViewById(R.id.downloadlist_cell2_title);
                            ed_vh.verison_ed = (TextView) convertView.findViewById(R.id.downloadlist_cell2_verison);
                            ed_vh.size_ed = (TextView) convertView.findViewById(R.id.downloadlist_cell2_size);
                            ed_vh.btn_ed = (Button) convertView.findViewById(R.id.downloadlist_cell2_btn);
                            convertView.setTag(ed_vh);
                            break;
                    }
                } else {
                    switch (type) {
                        case TYPE1_DOWNLOADING:
                            ing_vh = (ViewHolder_Downloading) convertView.getTag();
                            break;
                        case TYPE2_DOWNLOAD_GROUP:
                            group_vh = (ViewHolder_group) convertView.getTag();
                            break;
                        case TYPE3_DOWNLOADED:
                            ed_vh = (ViewHolder_Downloaded) convertView.getTag();
                            break;
                    }
                }
                switch (type) {
                    case TYPE1_DOWNLOADING: {
                        // Position 1 is the first downloading entry, hence position - 1.
                        final DownloaderInfo di = ing_list.get(position - 1);
                        if (m_deleteSet.contains(di.getUrlstr())) {
                            ing_vh.cb_ing.setChecked(true);
                        } else {
                            ing_vh.cb_ing.setChecked(false);
                        }
                        // The listener is set on every bind because a recycled row still carries
                        // the previous entry's listener; this one captures this row's entry.
                        ing_vh.cb_ing.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CheckBox cb = (CheckBox) v;
                                synchronized (lock_refresh) {
                                    if (cb.isChecked()) {
                                        m_deleteSet.add(di.getUrlstr());
                                    } else {
                                        m_deleteSet.remove(di.getUrlstr());
                                    }
                                }
                                showUndoBar();
                            }
                        });

                        // With photos enabled, the icon is loaded from its URL with memory and
                        // file caching at a target width of 48, with R.drawable.woji as fallback.
                        // Otherwise that drawable is shown directly.
                        if (GloubVariables.isShowPhoto()) {
                            aquery.id(ing_vh.iv_ing).image(di.getIconUrl(), true, true, 48, R.drawable.woji, MarketConstants.DEFAULT_BITMAP,
                                    0);
                        } else {
                            aquery.id(ing_vh.iv_ing).image(R.drawable.woji);
                        }
                        
                        ing_vh.title_ing.setText(di.getFileName());
                        ing_vh.progress_ing.setProgress(di.getProgress());
                        long fileSize = di.getFileSize();
                        // A negative size means the size is not known yet, so placeholder text is
                        // shown instead of completed/total.
                        if (fileSize < 0) {
                            ing_vh.size_ing.setText("正在获取文件大小");
                        } else {
                            ing_vh.size_ing.setText(Formatter.formatFileSize(getActivity(), di.getCompeleteSize()) + "/"
                                    + Formatter.formatFileSize(getActivity(), fileSize));
                        }
                        // The button label comes from the state CTools holds for the app, looked
                        // up on each bind. Waiting and interrupted share one label, and any other
                        // state leaves the recycled label as it was.
                        switch (m_tools.getAppState(di.getPackageName(), di.getSoftId())) {
                            case Downloader.INTERRUPT:
                            case Downloader.WAITING:
                                ing_vh.btn_ing.setText("等待");
                                break;
                            case Downloader.PAUSE:
                                ing_vh.btn_ing.setText("继续");
                                break;
                            case Downloader.DOWNLOADING:
                                ing_vh.btn_ing.setText("暂停");
                                break;
                            case Downloader.ERROR:
                                ing_vh.btn_ing.setText("错误");
                                break;
                        }
                        ing_vh.btn_ing.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // State is read again at click time. Paused resumes the task and
                                // shows the waiting label, downloading pauses it, and other states
                                // do nothing.
                                int downloadState = m_tools.getAppState(di.getPackageName(), di.getSoftId());
                                Button btn = (Button) v;
                                switch (downloadState) {
                                    case Downloader.PAUSE:
                                        m_downloaderOper.continueTask(di.getUrlstr(), di.getFileName(), di.getPackageName(), di.getIconUrl(),
                                                di.getFileSize(), di.getVersion(), di.getVersionCode() + "", di.getSoftId());
                                        btn.setText("等待");
                                        break;
                                    case Downloader.DOWNLOADING:
                                        m_downloaderOper.pauseTaskByUrl(di.getUrlstr(), di.getPackageName(), di.getSoftId());
                                        btn.setText("继续");
                                        break;
                                }
                            }
                        });
                        break;
                    }

                    case TYPE2_DOWNLOAD_GROUP:
                        // Unchecked once nothing is selected, for example after onUndo clears
                        // m_deleteSet; otherwise the recycled checkbox keeps whatever state it
                        // had.
                        if (m_deleteSet.size() == 0) {
                            group_vh.cb_group.setChecked(false);
                        }
                        // Row 0's checkbox selects or clears the downloading items, the other
                        // header's the downloaded items.
                        group_vh.cb_group.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                CheckBox cb = (CheckBox) v;
                                if (position == 0) {
                                    synchronized (lock_refresh) {
                                        for (DownloaderInfo info : ing_map.values()) {
                                            if (cb.isChecked()) {
                                                m_deleteSet.add(info.getUrlstr());
                                            } else {
                                                m_deleteSet.remove(info.getUrlstr());
                                            }
                                        }
                                    }
                                } else {
                                    // selectAllDownloaded changes the set on a worker thread and
                                    // posts REFRESH when done, so the calls below may run first
                                    // and the later REFRESH draws the final state.
                                    selectAllDownloaded(cb.isChecked());
                                }
                                showUndoBar();
                                notifyDataSetChanged();
                            }
                        });
                        break;
                    case TYPE3_DOWNLOADED: {
                        final DownloaderInfo di;
                        // Both branches compute position - 2 - n, skipping the two headers and the
                        // n downloading rows; with n = 3, position 5 gives index 0.
                        if (ing_list.size() > 0) {
                            int index = position - 2 - ing_list.size();
                            if (index < 0) {
                                Log.e("DownloadList", position + " - " + ing_list.size());
                            }
                            di = ed_list.get(index);
                        } else {
                            di = ed_list.get(position - 2);
                        }
                        if (m_deleteSet.contains(di.getUrlstr())) {
                            ed_vh.cb_ed.setChecked(true);
                        } else {
                            ed_vh.cb_ed.setChecked(false);
                        }
                        ed_vh.cb_ed.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CheckBox cb = (CheckBox) v;
                                synchronized (lock_refresh) {
                                    if (cb.isChecked()) {
                                        m_deleteSet.add(di.getUrlstr());
                                    } else {
                                        m_deleteSet.remove(di.getUrlstr());
                                    }
                                }
                                showUndoBar();
                            }
                        });

                        if (GloubVariables.isShowPhoto()) {
                            aquery.id(ed_vh.iv_ed).image(di.getIconUrl(), true, true, 48, R.drawable.woji, MarketConstants.DEFAULT_BITMAP,
                                    0);
                        } else {
                            aquery.id(ed_vh.iv_ed).image(R.drawable.woji);
                        }

                        ed_vh.title_ed.setText(di.getFileName());
                        ed_vh.verison_ed.setText(di.getVersion());
                        ed_vh.size_ed.setText(Formatter.formatFileSize(getActivity(), di.getFileSize()));
                        ed_vh.btn_ed.setText("安装");

                        // Installs the saved APK if the file is still there. If not, it shows the
                        // missing path and deletes the finished task record.
                        ed_vh.btn_ed.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                String strPath = di.getSaveFilePath();
                                File tmpf = new File(strPath);
                                if (tmpf.exists()) {
                                    m_tools.installApk(getActivity(), strPath);
                                } else {
                                    Toast.makeText(getActivity(), strPath + " 未找到APK", Toast.LENGTH_SHORT).show();
                                    m_downloaderOper.deleteCompleteTask(di.getUrlstr(), di.getPackageName(), di.getSoftId());
                                }
                            }
                        });
                        break;
                    }
                }

                return convertView;
            }
        }

        /**
         * View holders cache each row type's child views, so a recycled row skips the findViewById
         * lookups.
         */
        class ViewHolder_group {
            CheckBox cb_group;
        }

        class ViewHolder_Downloaded {
            CheckBox cb_ed;
            ImageView iv_ed;
            TextView title_ed;
            TextView verison_ed;
            TextView size_ed;
            Button btn_ed;
        }

        class ViewHolder_Downloading {
            CheckBox cb_ing;
            ImageView iv_ing;
            TextView title_ing;
            MyProgress progress_ing;
            TextView size_ing;
            Button btn_ing;
        }

        @Override
        public int getViewTypeCount() {
            // Three row types: downloading, group header and finished.
            return 3;
        }

        // Row 0 and the row right after the downloading items are group headers
        @Override
        public int getItemViewType(int position) {
            // With n = 3, positions 0 and 4 are headers, 1 to 3 are downloading, and 5 onward are
            // finished.
            if (position == 0 || position == ing_list.size() + 1) {
                return TYPE2_DOWNLOAD_GROUP;
            } else if (position < ing_list.size() + 2) {
                return TYPE1_DOWNLOADING;
            }
            return TYPE3_DOWNLOADED;
        }

    }

    /**
     * Called by the undo bar when its action is pressed, and here it carries out the deletion of
     * every URL in m_deleteSet. The loading indicator is shown first, the work runs on a worker
     * thread under lock_refresh, and UNDO_DONE is posted at the end.
     */
    @Override
    public void onUndo(Parcelable token) {
        showProgressDialog();
        new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (lock_refresh) {
                    // Works on a copy, so the finished-entry pass can remove handled URLs from it
                    // while m_deleteSet stays intact until it is cleared below.
                    HashSet<String> tmpSet = (HashSet<String>) m_deleteSet.clone();
                    // After checkUndoSet, m_deleteSet holds only URLs from the two maps, so a
                    // count equal to both map sizes added together means every listed entry is
                    // selected. That case stops all tasks through the download service at once,
                    // resets each downloading app's state to -1, and removes each finished task
                    // and its file.
                    if (tmpSet.size() == ing_map.size() + ed_map.size()) {
                        GloubVariables.g_DownloadService.stopAllTask();
                        for (DownloaderInfo info : ing_map.values()) {
                            m_tools.setAppState(info.getPackageName(), info.getSoftId(), -1);
                        }
                        for (DownloaderInfo info : ed_map.values()) {
                            String strPath = info.getSaveFilePath();
                            m_downloaderOper.deleteCompleteTaskNoThread(info.getUrlstr(), info.getPackageName(), info.getSoftId());
                            File tmpf = new File(strPath);
                            if (tmpf.exists()) {
                                tmpf.delete();
                            }
                        }
                        ing_map.clear();
                        ed_map.clear();
                    } else {

                        // Finished entries go first: each record is deleted along with its APK
                        // file, and its URL is taken out of tmpSet, so the next loop sees only the
                        // rest.
                        for (Iterator<String> iterator = tmpSet.iterator(); iterator.hasNext();) {
                            String urlStr = iterator.next();
                            if (ed_map.containsKey(urlStr)) {
                                DownloaderInfo info = ed_map.get(urlStr);
                                String strPath = info.getSaveFilePath();
                                m_downloaderOper.deleteCompleteTask(info.getUrlstr(), info.getPackageName(), info.getSoftId());
                                File tmpf = new File(strPath);
                                if (tmpf.exists()) {
                                    tmpf.delete();
                                }
                                iterator.remove();
                            }
                        }

                        // Remaining URLs that belong to downloading entries have their tasks
                        // stopped; URLs in neither map are skipped.
                        for (String urlStr : tmpSet) {
                            if (ing_map.containsKey(urlStr)) {
                                DownloaderInfo info = ing_map.get(urlStr);
                                m_downloaderOper.stopTaskByUrl(urlStr, info.getPackageName(), info.getSoftId());
                            }
                        }
                    }
                    // Cleared while still holding the lock, before UNDO_DONE rebuilds the list.
                    m_deleteSet.clear();
                    mHandler.sendEmptyMessage(UNDO_DONE);
                }
            }
        }).start();
    }

    /**
     * Shows the loading indicator while onUndo runs; the UNDO_DONE handler hides it.
     */
    private void showProgressDialog() {
        if (isLive) {
            m_loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checkbox on the pinned header, found in onActivityCreated and unchecked after onUndo.
     */
    private CheckBox m_checkBox;

}
