/*
 * Shows the files that WjFileManager holds in a list, lets the user open a row or delete it from a
 * long-press menu, and sizes its main layout to the screen height. Loading runs the initData
 * Runnable on a new thread. It asks the manager for its stored entries, scans only when there are
 * none, and posts the result to mHandler on the UI thread. mHandler alone replaces files and
 * rebuilds the adapter and row listeners, while the click and context handlers read files by row
 * position. isLive, set in onActivityCreated and cleared by onDestroy or exit, decides whether a
 * successful load is shown.
 */
package com.wj.market.manage;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.wj.factory.CTools;
import com.wj.market.BaseFragment;
import com.wj.market.R;
import com.wj.market.fileScanService.FileInfo;
import com.wj.market.fileScanService.WjFileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MyFile_Fragment extends BaseFragment implements View.OnClickListener {
    private AQuery aQuery;
    /**
     * Message codes sent from initData to mHandler; a success carries the new list in obj, a
     * failure carries nothing.
     */
    private final int LOAD_SUCCESS = 1;
    private final int LOAD_FAIL = 2;
    /**
     * True from onActivityCreated until onDestroy or exit; a success message that arrives while it
     * is false is dropped, though a failure message still updates the views.
     */
    public boolean isLive = false;
    private WjFileManager fm;
    private MyFileAdapter mAdapter;
    /**
     * Backs the list view. It is refilled by mHandler with what initData found and indexed by
     * position in the adapter and in the click handlers.
     */
    private ArrayList<FileInfo> files = new ArrayList<FileInfo>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.myfile_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        aQuery = new AQuery(getView());
        // All four buttons go to onClick, which tells them apart by view id.
        aQuery.id(R.id.myFile_backButton_subView).clicked(this);
        aQuery.id(R.id.myFile_search_btn).clicked(this);
        aQuery.id(R.id.myFile_qrcode_btn).clicked(this);
        aQuery.id(R.id.myFile_btn_reload).clicked(this);
        isLive = true;
        LinearLayout update_ll = (LinearLayout) getView().findViewById(R.id.myFile_ll);
        int screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        ViewGroup.LayoutParams lp = update_ll.getLayoutParams();
        // Stretches the layout to the display height less 25 converted by CTools; on a 1280-pixel
        // display where that converts to 50, the height is 1230.
        lp.height = screenHeight - CTools.getInstance().convertDipOrPx(25);
        update_ll.setLayoutParams(lp);

        // fm must be set before the first load starts, since initData and every handler below use
        // it.
        fm = WjFileManager.getInstance();
        // Each load runs on its own thread, and the reload button and a delete start more, so
        // loads can overlap; the message mHandler handles last decides the list.
        new Thread(initData).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.myFile_backButton_subView:
                ((SubManaActivity) getActivity()).back();
                break;

            case R.id.myFile_search_btn:
                ((SubManaActivity) getActivity()).showView(3);
                break;

            case R.id.myFile_qrcode_btn:
                ((SubManaActivity) getActivity()).QRCode();
                break;

            case R.id.myFile_btn_reload:
                new Thread(initData).start();
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        // The position is the pressed row's. A reload since the menu opened may have shortened the
        // list; then nothing is deleted.
        if (menuInfo.position >= files.size()) {
            return true;
        }
        String filePath = files.get(menuInfo.position).filePath;
        // The disk delete comes first, and a failure is only logged; the entry is still dropped
        // from fm and the list reloaded.
        try {
            File tmpFile = new File(filePath);
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The loading view stays up until mHandler hides it.
        aQuery.id(R.id.myFile_loading).visibility(View.VISIBLE);
        // The removal is made before the reload thread starts, so that thread reads fm after it.
        fm.removeFile(4, filePath);
        new Thread(initData).start();
        return super.onContextItemSelected(item);
    }

    private class MyFileAdapter extends BaseAdapter {
        LayoutInflater li = LayoutInflater.from(getActivity());

        public MyFileAdapter() {
        }

        @Override
        public int getCount() {
            // Reads files at call time, so notifyDataSetChanged after files changes shows the new
            // size.
            return (files == null) ? 0 : files.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are read straight from files by position, so these two methods return
            // placeholders.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int positaion, View view, ViewGroup parent) {
            ViewHolder vh;
            // A recycled row already holds its ViewHolder in its tag, so the lookups by id run
            // only when a row is first inflated.
            if (view == null) {
                view = li.inflate(R.layout.cell_myfile, null);
                vh = new ViewHolder();
                vh.title = (TextView) view.findViewById(R.id.cell_myfile_title);
                vh.size = (TextView) view.findViewById(R.id.cell_myfile_filesize);
                vh.time = (TextView) view.findViewById(R.id.cell_myfile_time);
                view.setTag(vh);
            } else {
                vh = (ViewHolder) view.getTag();
            }

            FileInfo info = files.get(positaion);
            vh.title.setText(info.fileName);
            vh.size.setText(info.fileSize);
            vh.time.setText(info.fileTime);
            return view;
        }

        class ViewHolder {
            TextView title;
            TextView size;
            TextView time;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isLive = false;
    }

    /**
     * Hides the list and clears isLive so that a load still running does not show its result;
     * onActivityCreated is the only place that sets it true again.
     */
    public void exit() {
        isLive = false;
        aQuery.id(R.id.myFile_list).visibility(View.INVISIBLE);
    }

    Runnable initData = new Runnable() {

        @Override
        public void run() {
            // Stored entries come first; a scan runs only when the manager returns null, not when
            // it returns an empty map.
            HashMap<String, FileInfo> tmpMap = fm.getAllMyFile();
            if (tmpMap == null) {
                tmpMap = fm.ScanMyFile();
            }
            // The entries go to mHandler, which alone changes files, on the UI thread.
            if (tmpMap != null && tmpMap.size() >= 1) {
                // The values are copied into a new list, so row order follows the HashMap's
                // iteration order, which is not sorted.
                mHandler.obtainMessage(LOAD_SUCCESS, new ArrayList<FileInfo>(tmpMap.values())).sendToTarget();
            } else {
                mHandler.sendEmptyMessage(LOAD_FAIL);
            }
        }
    };

    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOAD_SUCCESS:
                    if (isLive) {
                        aQuery.id(R.id.myFile_err).visibility(View.GONE);
                        aQuery.id(R.id.myFile_loading).visibility(View.GONE);
                        // With no activity the method returns before files changes, so the loading
                        // view is hidden but the old rows stay.
                        if (getActivity() == null) {
                            return;
                        }
                        files = (ArrayList<FileInfo>) msg.obj;
                        // Each success builds a new adapter and sets the list listeners again
                        // instead of notifying the old adapter.
                        mAdapter = new MyFileAdapter();
                        aQuery.id(R.id.myFile_list).adapter(mAdapter);
                        aQuery.id(R.id.myFile_list)
                                .getListView()
                                .setOnCreateContextMenuListener(
                                        new View.OnCreateContextMenuListener() {

                                            @Override
                                            public void onCreateContextMenu(
                                                    ContextMenu conMenu,
                                                    View v,
                                                    ContextMenu.ContextMenuInfo menuInfo) {
                                                conMenu.setHeaderTitle("操作");
                                                // Group, item id and order are all 0, and
                                                // onContextItemSelected does not check the id, so
                                                // choosing this item deletes the pressed row.
                                                conMenu.add(0, 0, 0, "删除");
                                            }

                                        });
                        aQuery.id(R.id.myFile_list).itemClicked(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                                    View view, int position, long id) {
                                try {
                                    // openFile supplies the Intent for the path; any failure,
                                    // including no activity to handle it, becomes a short toast.
                                    startActivity(WjFileManager.openFile(files.get(position).filePath));
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(), "无法打开该文件", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                    break;

                case LOAD_FAIL:
                    // Runs whether or not isLive is set.
                    aQuery.id(R.id.myFile_err).visibility(View.VISIBLE);
                    aQuery.id(R.id.myFile_loading).visibility(View.GONE);
                    // No entries are left; the list must be told, or it keeps showing the old rows.
                    files.clear();
                    if (mAdapter != null)
                        mAdapter.notifyDataSetChanged();
                    break;

                default:
                    break;
            }
        }

    };

}
