/*
 * Lists the music entries that WjFileManager holds, with name, formatted size and duration, and
 * lets the user play a row or delete it from a long-press menu. initData runs on a new thread,
 * takes the manager's stored list or scans when there is none, and posts the result to mHandler on
 * the UI thread. mHandler replaces musics, sets a new adapter and attaches the row listeners.
 * Tapping a row whose file is gone drops it from the manager and reloads. isLive decides whether a
 * successful load is shown.
 */
package com.wj.market.manage;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.wj.factory.CTools;
import com.wj.market.BaseFragment;
import com.wj.market.R;
import com.wj.market.fileScanService.VideoInfo;
import com.wj.market.fileScanService.WjFileManager;

import java.io.File;
import java.util.ArrayList;

public class MyMusic_Fragment extends BaseFragment implements
		View.OnClickListener {
	private AQuery aQuery;
	private final int LOAD_SUCCESS = 1;
	private final int LOAD_FAIL = 2;
	/**
	 * Set in onActivityCreated and cleared in onDestroy and exit; only the LOAD_SUCCESS branch
	 * checks it.
	 */
	public boolean isLive = false;
	private MyMusicAdapter adapter;
	private WjFileManager fm;
	/**
	 * Null until the first load. mHandler replaces it as a whole with what initData found, so a
	 * null or empty result also empties the adapter.
	 */
	private ArrayList<VideoInfo> musics;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.mymusic_fragment,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		aQuery = new AQuery(getView());
		aQuery.id(R.id.myMusic_backButton_subView).clicked(this);
		aQuery.id(R.id.myMusic_search_btn).clicked(this);
		aQuery.id(R.id.myMusic_qrcode_btn).clicked(this);
		aQuery.id(R.id.myMusic_btn_reload).clicked(this);
		isLive = true;

		LinearLayout update_ll = (LinearLayout) getView().findViewById(
				R.id.myMusic_ll);
		int screenHeight = getActivity().getWindowManager()
				.getDefaultDisplay().getHeight();
		ViewGroup.LayoutParams lp = update_ll.getLayoutParams();
		// Same sizing as the file list: display height less 25 converted by CTools.
		lp.height = screenHeight - CTools.getInstance().convertDipOrPx(25);
		update_ll.setLayoutParams(lp);

		fm = WjFileManager.getInstance();
		// fm is assigned just above because initData reads it on the new thread.
		new Thread(initData).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.myMusic_backButton_subView:
			((SubManaActivity) getActivity()).back();
			break;

		case R.id.myMusic_search_btn:
			((SubManaActivity) getActivity()).showView(3);
			break;

		case R.id.myMusic_qrcode_btn:
			((SubManaActivity) getActivity()).QRCode();
			break;

		case R.id.myMusic_btn_reload:
			// Starts a further thread; overlapping loads are settled by whichever message mHandler
			// handles last.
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
		// The position is the pressed row's. If a reload since the menu opened has shortened the
		// list past it, the event is consumed and nothing is deleted.
		if (musics != null && menuInfo.position < musics.size()) {
			String filePath = musics.get(menuInfo.position).filePath;

			// A failed disk delete is only logged; the entry is still dropped from fm and the list
			// reloaded.
			try {
				File tmpFile = new File(filePath);
				if (tmpFile.exists()) {
					tmpFile.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The loading view shows until the reload finishes.
			aQuery.id(R.id.myMusic_loading).visibility(View.VISIBLE);
			// 2 is passed here where the file list passes 4; the tap handler below passes 2 as
			// well.
			fm.removeFile(2, filePath);
			new Thread(initData).start();
			return super.onContextItemSelected(item);
		}
		// Returning true consumes the event, so a stale position goes no further.
		return true;
	}

	class MyMusicAdapter extends BaseAdapter {
		LayoutInflater li = LayoutInflater.from(getActivity());

		public MyMusicAdapter() {
		}

		@Override
		public int getCount() {
			return (musics == null) ? 0 : musics.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int positaion, View view, ViewGroup parent) {
			ViewHolder vh;
			if (view == null) {
				// Rows share the cell_myfile layout with the file list.
				view = li.inflate(R.layout.cell_myfile, null);
				vh = new ViewHolder();
				vh.icon = (ImageView) view.findViewById(R.id.cell_myfile_icon);
				vh.title = (TextView) view.findViewById(R.id.cell_myfile_title);
				vh.size = (TextView) view
						.findViewById(R.id.cell_myfile_filesize);
				vh.time = (TextView) view.findViewById(R.id.cell_myfile_time);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}

			VideoInfo info = musics.get(positaion);
			vh.title.setText(info.fileName);
			// Formatter turns the byte count into a short string with a unit, so 1572864 bytes
			// show as about 1.5 MB.
			vh.size.setText(Formatter.formatFileSize(getActivity(),
					info.fileSize));
			vh.time.setText(fixTime(info.timeLong));
			return view;
		}

		// Formats a duration in milliseconds as hh:mm:ss
		public String fixTime(long timestamp) {
			// Only whole seconds count: 3725000 ms gives 3725 s, then 1 hour, 2 minutes and 5
			// seconds, shown as 01:02:05.
			long time = timestamp / 1000;
			long hourl = time / (60 * 60);
			long minutel = time % (60 * 60) / 60;
			long secondl = time % 60;
			String hour;
			// Each part is padded only when it is below 10, so 100 or more hours print with all
			// their digits, and 360000000 ms shows as 100:00:00.
			if (hourl >= 10) {
				hour = hourl + "";
			} else {
				hour = "0" + hourl;
			}
			String minute;
			if (minutel >= 10) {
				minute = minutel + "";
			} else {
				minute = "0" + minutel;
			}
			String second;
			if (secondl >= 10) {
				second = secondl + "";
			} else {
				second = "0" + secondl;
			}
			return hour + ":" + minute + ":" + second;
		}

		class ViewHolder {
			TextView title;
			ImageView icon;
			TextView size;
			TextView time;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isLive = false;
	}

	public void exit() {
		isLive = false;
		aQuery.id(R.id.myMusic_list).visibility(View.INVISIBLE);
	}

	Runnable initData = new Runnable() {

		@Override
		public void run() {
			// A scan runs only when the stored list is null; an empty stored list goes straight to
			// LOAD_FAIL.
			ArrayList<VideoInfo> list = fm.getAllMyMusic();
			if (list == null) {
				list = fm.ScanMyMusic();
			}
			// The list goes to mHandler, which alone replaces the field, on the UI thread.
			if (list != null && list.size() >= 1) {
				mHandler.obtainMessage(LOAD_SUCCESS, list).sendToTarget();
			} else {
				// The failure still carries list, which may be null or empty, and mHandler stores
				// it as musics.
				mHandler.obtainMessage(LOAD_FAIL, list).sendToTarget();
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
					aQuery.id(R.id.myMusic_err).visibility(View.GONE);
					aQuery.id(R.id.myMusic_loading).visibility(View.GONE);
					// The adapter reads musics by position, so the field is replaced before the
					// new adapter is set.
					musics = (ArrayList<VideoInfo>) msg.obj;
					adapter = new MyMusicAdapter();
					aQuery.id(R.id.myMusic_list).adapter(adapter);
					aQuery.id(R.id.myMusic_list)
							.getListView()
							.setOnCreateContextMenuListener(
									new View.OnCreateContextMenuListener() {

										@Override
										public void onCreateContextMenu(
												ContextMenu conMenu, View v,
												ContextMenu.ContextMenuInfo menuInfo) {
											conMenu.setHeaderTitle("操作");
											conMenu.add(0, 0, 0, "删除");
										}
									});
					aQuery.id(R.id.myMusic_list).itemClicked(
							new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									// The file is checked at tap time, since it may have gone
									// after the last load.
									String filePath = musics.get(position).filePath;
									File tmpFile = new File(filePath);
									if (tmpFile.exists()) {
										startActivity(WjFileManager
												.openFile(filePath));
									} else {
										Toast.makeText(getActivity(), "文件不存在",
												Toast.LENGTH_SHORT).show();
										// A missing file is treated like a delete: the loading
										// view shows, the entry is dropped from fm with 2, and a
										// new load starts.
										aQuery.id(R.id.myMusic_loading)
												.visibility(View.VISIBLE);
										fm.removeFile(2,
												filePath);
										new Thread(initData).start();
									}
								}
							});
				}
				break;

			case LOAD_FAIL:
				// Unlike the success branch, this one does not check isLive.
				aQuery.id(R.id.myMusic_err).visibility(View.VISIBLE);
				aQuery.id(R.id.myMusic_loading).visibility(View.GONE);
				musics = (ArrayList<VideoInfo>) msg.obj;
				// musics is empty now; the list must be told, or its next touch or layout throws.
				if (adapter != null)
					adapter.notifyDataSetChanged();
				break;

			default:
				break;
			}
		}

	};

}
