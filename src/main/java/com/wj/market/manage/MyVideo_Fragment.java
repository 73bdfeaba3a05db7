/*
 * Lists the device's video files with a thumbnail, size and duration, and lets the user open or
 * delete them. On activity creation, on reload and after each deletion, a new thread runs
 * initData, which posts the loaded list to mHandler. On the main thread the handler swaps in that
 * list, installs a fresh adapter and attaches the click and context-menu listeners. The adapter
 * reads vidos and the shared imageCache, and AsyncViewTask fills that cache with thumbnails off
 * the main thread. isLive stops a successful load from rebuilding the list once exit or onDestroy
 * has run, and recycleBitmaps frees the cached thumbnails.
 */
package com.wj.market.manage;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Video.Thumbnails;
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
import java.util.HashMap;

public class MyVideo_Fragment extends BaseFragment implements View.OnClickListener {
	private AQuery aQuery;
	private WjFileManager fm;
	/**
	 * Rows the adapter shows; null until the first load message arrives, which getCount treats as
	 * zero rows.
	 */
	private ArrayList<VideoInfo> vidos;
	private MyVideoAdapter adapter;
	/**
	 * Message codes for mHandler: success carries a non-empty list, failure carries a null or
	 * empty one.
	 */
	private final int LOAD_SUCCESS = 1;
	private final int LOAD_FAIL = 2;
	/**
	 * Thumbnails keyed by file path, written from AsyncViewTask background threads and read in
	 * getView on the main thread; a failed thumbnail can leave a null value, which getView treats
	 * as a miss.
	 */
	private HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();
	/**
	 * Set true in onActivityCreated and false in exit and onDestroy.
	 */
	public boolean isLive = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.myvideo_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		aQuery = new AQuery(getView());
		aQuery.id(R.id.myVideo_backButton_subView).clicked(this);
		aQuery.id(R.id.myVideo_search_btn).clicked(this);
		aQuery.id(R.id.myVideo_qrcode_btn).clicked(this);
		aQuery.id(R.id.myVideo_btn_reload).clicked(this);
		isLive = true;

		// 得到父布局
		LinearLayout update_ll = (LinearLayout) getView().findViewById(R.id.myVideo_ll);
		// 得到窗口高度
		int screenHeight = getActivity().getWindowManager().getDefaultDisplay()
				.getHeight();
		// 得到LinearLayout容器实体布局参数
		ViewGroup.LayoutParams lp = update_ll.getLayoutParams();
		// Screen height minus the converted value of 25; for example, a result of 38 on an
		// 800-pixel screen gives a height of 762.
		lp.height = screenHeight - CTools.getInstance().convertDipOrPx(25);
		// 为布局改变布局参数属性
		update_ll.setLayoutParams(lp);

		fm = WjFileManager.getInstance();
		// The loaded list comes back through mHandler, not through this call.
		new Thread(initData).start();
	}

	@Override
	public void onClick(View v) {
		// The back, search and QR cases cast the host to SubManaActivity, so this fragment only
		// works inside that activity.
		switch (v.getId()) {
		case R.id.myVideo_backButton_subView:
			((SubManaActivity) getActivity()).back();
			break;
		case R.id.myVideo_search_btn:
			((SubManaActivity) getActivity()).showView(3);
			break;
		case R.id.myVideo_qrcode_btn:
			((SubManaActivity) getActivity()).QRCode();
			break;
		case R.id.myVideo_btn_reload:
			// Each reload is a separate thread; when two overlap, each posts a message and the one
			// handled last decides what is shown.
			new Thread(initData).start();
			break;
		default:
			break;
		}
	}

	Runnable initData = new Runnable() {
		@Override
		public void run() {
			ArrayList<VideoInfo> list = fm.getAllMyVideo();
			// Only a null result triggers a scan; an empty cached list goes straight to LOAD_FAIL.
			if (list == null) {
				list = fm.ScanMyVideo();
			}
			// The list goes to mHandler, which alone replaces the field, on the UI thread.
			if (list != null && list.size() >= 1) {
				mHandler.obtainMessage(LOAD_SUCCESS, list).sendToTarget();
			} else {
				mHandler.obtainMessage(LOAD_FAIL, list).sendToTarget();
			}
		}
	};

	/**
	 * The menu holds a single delete item, and its id is not checked, so any selection deletes the
	 * pressed row's file from disk and from the file manager, then reloads.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		if (vidos != null && menuInfo.position < vidos.size()) {
			// The position is the pressed row's, read as it is.
			String filePath = vidos.get(menuInfo.position).filePath;
			// A failed delete is only printed; the entry is still removed from the manager and the
			// list still reloads.
			try {
				File tmpFile = new File(filePath);
				if (tmpFile.exists()) {
					tmpFile.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			aQuery.id(R.id.myVideo_loading).visibility(View.VISIBLE);
			fm.removeFile(3, filePath);
			new Thread(initData).start();
			// When a reload since the menu opened has shortened the list past the position, the
			// method falls through to return true and the selection is consumed without action.
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Created on the main thread, so handleMessage runs there and may touch views and vidos. Worker
	 * threads only send messages.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Each success builds a new adapter and re-attaches both listeners instead of
			// notifying the old adapter.
			case LOAD_SUCCESS:
				// After exit or onDestroy the loaded list is dropped and the views keep their old
				// state.
				if (isLive) {
					aQuery.id(R.id.myVideo_err).visibility(View.GONE);
					aQuery.id(R.id.myVideo_loading).visibility(View.GONE);
					vidos = (ArrayList<VideoInfo>) msg.obj;
					adapter = new MyVideoAdapter();
					aQuery.id(R.id.myVideo_list).adapter(adapter);
					aQuery.id(R.id.myVideo_list).getListView()
							.setOnCreateContextMenuListener(
									new View.OnCreateContextMenuListener() {
										@Override
										public void onCreateContextMenu(
												ContextMenu menu, View v,
												ContextMenu.ContextMenuInfo menuInfo) {
											menu.setHeaderTitle("操作");
											menu.add(0, 0, 0, "删除");
										}
									});
					aQuery.id(R.id.myVideo_list).itemClicked(
							new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									// The position indexes vidos as it is at click time.
									String filePath = vidos.get(position).filePath;
									File tmpFile = new File(filePath);
									if (tmpFile.exists()) {
										startActivity(WjFileManager.openFile(filePath));
									} else {
										Toast.makeText(getActivity(), "文件不存在",
												Toast.LENGTH_SHORT).show();
										aQuery.id(R.id.myVideo_loading)
												.visibility(View.VISIBLE);
										fm.removeFile(3, filePath);
										new Thread(initData).start();
									}
								}
							});
				}
				break;
			// Unlike success, failure updates the views even when isLive is false.
			case LOAD_FAIL:
				aQuery.id(R.id.myVideo_err).visibility(View.VISIBLE);
				aQuery.id(R.id.myVideo_loading).visibility(View.GONE);
				vidos = (ArrayList<VideoInfo>) msg.obj;
				// vidos is empty now; the list must be told, or its next touch or layout throws.
				if (adapter != null)
					adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Called by SubManaActivity.back before it finishes; it hides the list and blocks later
	 * successful loads from rebuilding it.
	 */
	public void exit() {
		isLive = false;
		aQuery.id(R.id.myVideo_list).visibility(View.INVISIBLE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isLive = false;
		recycleBitmaps();
	}

	/**
	 * Runs from both SubManaActivity.back and onDestroy; it recycles the bitmaps but leaves their
	 * entries in imageCache.
	 */
	public void recycleBitmaps() {
		for (Bitmap sb : imageCache.values()) {
			if (sb != null)
				sb.recycle();
		}
	}

	class MyVideoAdapter extends BaseAdapter {
		LayoutInflater li;

		public MyVideoAdapter() {
			li = LayoutInflater.from(getActivity());
		}

		@Override
		public int getCount() {
			// Reads the fragment's current vidos, so the count follows whatever list the handler
			// last set.
			return vidos == null ? 0 : vidos.size();
		}

		@Override
		public Object getItem(int position) {
			// Callers index vidos by position instead, so item and id are unused.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int positaion, View view, ViewGroup parent) {
			ViewHolder vh = null;
			if (view == null) {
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
			VideoInfo info = vidos.get(positaion);
			Bitmap sb = imageCache.get(info.filePath);
			vh.icon.setTag(info.filePath);
			if (sb != null) {
				vh.icon.setImageBitmap(sb);
			} else {
				vh.icon.setImageResource(R.drawable.ems_file);
				// Each uncached row starts its own task; a row shown again before its task ends
				// starts a second one for the same path.
				new AsyncViewTask().execute(vh.icon);
			}
			vh.title.setText(info.fileName);
			vh.size.setText(Formatter
					.formatFileSize(getActivity(), info.fileSize));
			vh.time.setText(fixTime(info.timeLong));
			return view;
		}

		/**
		 * Turns milliseconds into zero-padded hours, minutes and seconds. For example, 3725000
		 * gives 3725 s, so 1 hour, 125 % 60 is 2 minutes remainder 5, and the result is
		 * "01:02:05". Hours are not capped, so 100 hours prints "100".
		 */
		public String fixTime(long timestamp) {
			long time = timestamp / 1000;
			long hourl = time / 3600;
			long minutel = (time % 3600) / 60;
			long secondl = time % 60;
			String hour = null;
			String minute = null;
			String second = null;
			if (hourl >= 10) {
				hour = "" + hourl;
			} else {
				hour = "0" + hourl;
			}
			if (minutel >= 10) {
				minute = "" + minutel;
			} else {
				minute = "0" + minutel;
			}
			if (secondl >= 10) {
				second = "" + secondl;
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

		/**
		 * Builds a MINI_KIND video thumbnail in the background and caches it even if the row has
		 * moved on, so a later getView finds it.
		 */
		private class AsyncViewTask extends
				AsyncTask<ImageView, Void, Bitmap> {
			private ImageView mView;
			private String filePath;

			@Override
			protected Bitmap doInBackground(ImageView... views) {
				Bitmap drawable = null;
				mView = views[0];
				filePath = mView.getTag().toString();
				if (filePath != null) {
					// Checked again here because another task for the same path may have filled
					// the cache since getView looked.
					if (imageCache.containsKey(filePath)) {
						drawable = imageCache.get(filePath);
						if (drawable != null) {
							return drawable;
						}
					}
					try {
						drawable = ThumbnailUtils.createVideoThumbnail(
								filePath, Thumbnails.MINI_KIND);
						imageCache.put(filePath, drawable);
					} catch (Exception e) {
						drawable = null;
					}
				}
				return drawable;
			}

			@Override
			protected void onPostExecute(Bitmap drawable) {
				// Applies the bitmap only if the icon's tag still equals this task's path; if the
				// row was reused for another file, the result is dropped here but stays cached.
				if (drawable != null && mView != null
						&& mView.getTag().toString().equals(filePath)) {
					mView.setImageBitmap(drawable);
				}
			}
		}
	}
}
