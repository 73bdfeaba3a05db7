/*
 * Shows the device's photos grouped by the folder that holds them: first a list of folders, then,
 * after a tap, a grid of that folder's pictures. A background runnable reads photo records from
 * WjFileManager, groups them by parent directory and posts the map to mHandler. On the UI thread,
 * mHandler installs the folder adapter and wires the scroll, click and context-menu listeners.
 * When scrolling stops, pageImgLoad queues thumbnail decodes on a three-thread pool, and each
 * decoded bitmap goes into a 15-entry access-ordered cache whose evicted entries drop into a
 * soft-reference map. onActivityCreated must run before any loading, because it creates AQuery,
 * the pool and the first-level cache.
 */
package com.wj.market.manage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.wj.factory.CTools;
import com.wj.market.BaseFragment;
import com.wj.market.R;
import com.wj.market.fileScanService.PhotoInfo;
import com.wj.market.fileScanService.WjFileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 我的照片
 *
 */
public class MyPhoto_Fragment extends BaseFragment
		implements OnClickListener {
	
	private AQuery aQuery;
	
	// 相册点击二级目录
	private boolean subPage = false;
	/**
	 * Adapter of the second-level grid; its constructor also points subLists at the tapped
	 * folder's list, the same object as tmpList.
	 */
	private SubPhotoAdapter subAda;
	private ArrayList<PhotoInfo> subLists;
	
	/**
	 * Message codes handled by mHandler; initData sends the load codes, and loadImage and back
	 * send the refresh codes.
	 */
	private final int LOAD_SUCCESS = 1;
	private final int LOAD_FAIL = 2;
	private final int REFRESH1 = 4;
	private final int REFRESH2 = 5;
	
	/**
	 * Set true in onActivityCreated and false in exit and onDestroy; while false, mHandler ignores
	 * load results and refresh requests.
	 */
	public boolean isLive = false;
	
	// 最大缓存数
	private final int MAX_CAPACITY = 15;
	private final int DELAY_BEFORE_PURGE = 5*1000; // in milliseconds
	
	private WjFileManager fm;
	
	/**
	 * This folder is always the first row of the folder list, even with no photos, in which case
	 * it shows the default icon and a count of 0.
	 */
	private final String DCIM_PAHT = Environment.getExternalStorageDirectory() + "/DCIM/Camera";
	
	private MyPhotoAdapter mAdapter;
	/**
	 * Parent directory path to the photos in it; mHandler replaces the whole map on each
	 * successful load.
	 */
	private HashMap<String, ArrayList<PhotoInfo>> photos = new HashMap<String, ArrayList<PhotoInfo>>();
	/**
	 * Row order of the folder list, rebuilt by each MyPhotoAdapter constructor; a row position
	 * indexes this list and then photos.
	 */
	private ArrayList<String> pathList = new ArrayList<String>();
	/**
	 * Receives bitmaps evicted from the first level; the collector may clear a referent, and
	 * getFromSecondLevelCache then drops the stale entry.
	 */
	private ConcurrentHashMap<String,SoftReference<Bitmap>> mSecondLevelCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
	/**
	 * Holds at most MAX_CAPACITY bitmaps in least-recently-used order; it is built in
	 * onActivityCreated and guarded by its own monitor.
	 */
	private LinkedHashMap<String,Bitmap> mFirstLevelCache;
	private boolean isScrolling = false;
	/**
	 * Photos of the folder tapped last; grid clicks and the delete menu index into it by cell
	 * position.
	 */
	private ArrayList<PhotoInfo> tmpList;
	
	// 第一个可见项
	private int _start_index;
	// 最后一个可见项
	private int _end_index;
	
	/**
	 * Fixed pool of three threads that runs loadImage decodes, so at most three files are decoded
	 * at once.
	 */
	private ExecutorService pool;
	
	/**
	 * Runs off the UI thread; it starts on the first load, on the reload button and after each
	 * removal of a photo.
	 */
	Runnable initData = new Runnable() {
		@Override
		public void run() {
			WjFileManager fm = WjFileManager.getInstance();
			ArrayList<PhotoInfo> list = fm.getAllMyPhoto();
			if (list == null) {
				// No cached record list exists yet, so the manager scans storage instead.
				list = fm.ScanMyPhoto();
			}
			// Grouped into a new map, so a reload after a delete does not keep removed entries. The
			// map goes to mHandler, which alone replaces photos, on the UI thread.
			HashMap<String, ArrayList<PhotoInfo>> groups = new HashMap<String, ArrayList<PhotoInfo>>();
			if (list != null) {
				Iterator<PhotoInfo> it = list.iterator();
				while (it.hasNext()) {
					PhotoInfo tmpItem = it.next();
					File imgFile = new File(tmpItem.filePath);
					// The parent directory is the group key, so /sdcard/DCIM/Camera/a.jpg and
					// /sdcard/DCIM/Camera/b.jpg land in the same list.
					String parentPath = imgFile.getParent();
					if (groups.containsKey(parentPath)) {
						ArrayList<PhotoInfo> tmpList = groups.get(parentPath);
						tmpList.add(tmpItem);
						groups.put(parentPath, tmpList);
					} else {
						ArrayList<PhotoInfo> tmpList = new ArrayList<PhotoInfo>();
						tmpList.add(tmpItem);
						groups.put(parentPath, tmpList);
					}
				}
				mHandler.obtainMessage(LOAD_SUCCESS, groups).sendToTarget();
			} else {
				// Even a scan gave no list, so the error view is shown.
				mHandler.sendEmptyMessage(LOAD_FAIL);
			}
		}
	};
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment, so each
	 * case below runs there and may touch views.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			
			case LOAD_SUCCESS:
				aQuery.id(R.id.myPhoto_err).visibility(View.GONE);
				aQuery.id(R.id.myPhoto_loading).visibility(View.GONE);
				// If the activity is gone or the fragment was marked dead, LOAD_FAIL is reposted
				// instead of building adapters.
				if (getActivity() != null && isLive) {
					
					// 更新二级目录的数据
					if (subPage && subAda != null) {
						// The grid adapter keeps its own list, already changed by the delete, so
						// it only needs a redraw, not the new map.
						subAda.notifyDataSetChanged();
						Log.e("H3c", "进来了啊...");
					}
					photos = (HashMap<String, ArrayList<PhotoInfo>>) msg.obj;
					// The new adapter rebuilds pathList from the map just installed, so row
					// positions match the new data.
					mAdapter = new MyPhotoAdapter();
					aQuery.id(R.id.myPhoto_list).adapter(mAdapter);
					aQuery.id(R.id.myPhoto_list).scrolled(new OnScrollListener(){

						@Override
						public void onScrollStateChanged(AbsListView view,
								int scrollState) {
							switch (scrollState) {
							// 滚动停止
							case OnScrollListener.SCROLL_STATE_IDLE:
								// Thumbnails are decoded only once scrolling stops, using the
								// range that onScroll last recorded.
								pageImgLoad(mAdapter,_start_index, _end_index);
								break;
							default:
								break;
							}
						}
						
						@Override
						public void onScroll(AbsListView view,
								int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {
							// The end index is clamped to the last valid index; for example, first
							// 10, 8 visible and 18 total give 18, which becomes 17.
							_start_index = firstVisibleItem;
							_end_index = firstVisibleItem + visibleItemCount;
							if (_end_index >= totalItemCount) {
								_end_index = totalItemCount - 1;
							}
						}
					});
					aQuery.id(R.id.myPhoto_list).itemClicked(new OnItemClickListener(){
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Rows follow pathList order, so position selects the folder key.
							tmpList = photos.get(pathList.get(position));
							if ((tmpList != null && tmpList.size() >= 1)
									|| getActivity() == null) {
								// Switching to the second level hides the folder list and installs
								// a new grid adapter over the tapped folder's photos.
								subPage = true;
								aQuery.id(R.id.myPhoto_list).visibility(View.GONE);
								subAda = new SubPhotoAdapter(tmpList);
								aQuery.id(R.id.mySubPhoto_list).adapter(subAda);
								// A long press offers one menu item, id 0, which
								// onContextItemSelected handles as a delete.
								aQuery.id(R.id.mySubPhoto_list).getGridView().setOnCreateContextMenuListener(
										new OnCreateContextMenuListener() {
											
											@Override
											public void onCreateContextMenu(ContextMenu menu, View v,
													ContextMenuInfo menuInfo) {
												menu.setHeaderTitle("操作");
												menu.add(0, 0, 0, "删除");
											}
										});
								aQuery.id(R.id.mySubPhoto_list).scrolled(new OnScrollListener() {
									
									@Override
									public void onScrollStateChanged(AbsListView view,
											int scrollState) {
										switch (scrollState) {
										// 滚动停止
										case OnScrollListener.SCROLL_STATE_IDLE:
											pageImgLoad(subAda,_start_index, _end_index);
											break;
										default:
											break;
										}
									}
									
									@Override
									public void onScroll(AbsListView view,
											int firstVisibleItem, int visibleItemCount,
											int totalItemCount) {
										// Shares _start_index and _end_index with the folder list,
										// because only one of the two lists is visible at a time.
										_start_index = firstVisibleItem;
										_end_index = firstVisibleItem + visibleItemCount;
										if (_end_index >= totalItemCount) {
											_end_index = totalItemCount - 1;
										}
									}
								});
								aQuery.id(R.id.mySubPhoto_list).itemClicked(new OnItemClickListener(){

									@Override
									public void onItemClick(AdapterView<?> parent,
											View view, int position, long id) {
										String filePath = tmpList.get(position).filePath;
										File tmpFile = new File(filePath);
										// An existing file is opened with the intent that
										// WjFileManager.openFile builds; no activity starts when
										// that intent is null.
										if (tmpFile.exists()) {
											Intent intent = WjFileManager.openFile(filePath);
											if (intent != null) {
												startActivity(intent);
											}
										} else {
											Toast.makeText(getActivity(), "文件不存在", Toast.LENGTH_SHORT).show();
											aQuery.id(R.id.myPhoto_loading).visibility(View.VISIBLE);
											// The file is gone, so it is dropped from the
											// manager's records and from the folder list, and then
											// the map is reloaded.
											fm.removeFile(1,filePath);
											// The modulo keeps the index inside the list; with 4
											// items, position 4 maps to 0.
											tmpList.remove(position % tmpList.size());
											new Thread(initData).start();
										}
										
									}
									
								});
								// Loads the first MAX_CAPACITY cells at once, so the first screen
								// gets thumbnails before any scroll.
								pageImgLoad(subAda,0, MAX_CAPACITY);
							} else {
								Toast.makeText(getActivity(), "该目录下没有图片", Toast.LENGTH_SHORT).show();
							}
						}
					});
					// Same first-screen preload for the folder thumbnails.
					pageImgLoad(mAdapter,0, MAX_CAPACITY);
				} else {
					sendEmptyMessage(LOAD_FAIL);
				}
				break;
				
			case REFRESH1:
				// Sent after each decode and by back; it is ignored when no folder adapter exists
				// yet.
				if (mAdapter != null && isLive) {
					mAdapter.notifyDataSetChanged();
				}
				break;
				
			case REFRESH2:
				if (subAda != null && isLive) {
					subAda.notifyDataSetChanged();
				}
				break;
				
			case LOAD_FAIL:
				aQuery.id(R.id.myPhoto_err).visibility(View.VISIBLE);
				aQuery.id(R.id.myPhoto_loading).visibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Not attached to container here; the fragment manager attaches the returned view itself.
		View v = inflater.inflate(
				R.layout.myphoto_fragment, container, false);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// AQuery is built on the fragment's root view, which getView returns only after
		// onCreateView.
		aQuery = new AQuery(getView());
		isLive = true;
		
		aQuery.id(R.id.myPhoto_backButton_subView).clicked(this);
		aQuery.id(R.id.myPhoto_search_btn).clicked(this);
		aQuery.id(R.id.myPhoto_qrcode_btn).clicked(this);
		aQuery.id(R.id.myPhoto_btn_reload).clicked(this);
		
		LinearLayout update_ll = (LinearLayout) getView().findViewById(R.id.myPhoto_ll);
		int screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
		ViewGroup.LayoutParams lp = update_ll.getLayoutParams();
		// Sizes the main layout to the screen height minus 25 dp, converted to pixels by CTools.
		lp.height = screenHeight - CTools.getInstance().convertDipOrPx(25);
		update_ll.setLayoutParams(lp);
		
		pool = Executors.newFixedThreadPool(3);
		
		// Initial capacity 7, load factor 0.75, and access order true, so each get or put moves an
		// entry to the tail and the eldest is the least recently used.
		mFirstLevelCache = new LinkedHashMap<String,Bitmap>(7,0.75f,true){
			
			private static final long serialVersionUID = 1L;
			
			@Override
			protected boolean removeEldestEntry(
					java.util.Map.Entry<String, Bitmap> eldest) {
				boolean retVal = false;
				// The put that makes 16 entries moves the eldest into the soft map and removes it,
				// keeping the first level at 15.
				if (size() > MAX_CAPACITY) {
					mSecondLevelCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
					retVal = true;
				}
				return retVal;
			}
		};
		
		fm = WjFileManager.getInstance();
		new Thread(initData).start();
	}
	
	@Override
	public void onClick(View v) {
		// Each button case casts the host to SubManaActivity, so the fragment must be hosted by
		// that activity type.
		switch (v.getId()) {
			
		case R.id.myPhoto_backButton_subView:
			((SubManaActivity) getActivity()).back();
			break;
			
		case R.id.myPhoto_search_btn:
			((SubManaActivity) getActivity()).showView(3);
			break;
			
		case R.id.myPhoto_qrcode_btn:
			((SubManaActivity) getActivity()).QRCode();
			break;

		case R.id.myPhoto_btn_reload:
			new Thread(initData).start();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns true when it handled the back press by leaving the grid level; false tells the
	 * caller nothing was done here.
	 */
	public boolean back() {
		boolean retVal = false;
		if (subPage) {
			subPage = false;
			aQuery.id(R.id.myPhoto_list).visibility(View.VISIBLE);
			mHandler.sendEmptyMessage(REFRESH1);
			retVal = true;
		}
		return retVal;
	}
	
	public void exit() {
		isLive = false;
		// Marks the fragment dead so pending messages stop touching views, and hides the folder
		// list.
		aQuery.id(R.id.myPhoto_list).visibility(View.INVISIBLE);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Carries the position of the long-pressed grid cell.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		if (!(tmpList != null && tmpList.size() >= 1)) {
			// Consumes the selection, because there is nothing to delete.
			return true;
		}
		String filePath = tmpList.get(menuInfo.position % tmpList.size()).filePath;
		try {
			File tmpFile = new File(filePath);
			if (tmpFile.exists()) {
				// The result of delete is not checked; the record is removed and the map reloaded
				// either way.
				tmpFile.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		aQuery.id(R.id.myPhoto_loading).visibility(View.VISIBLE);
		tmpList.remove(menuInfo.position % tmpList.size());
		fm.removeFile(1,filePath);
		new Thread(initData).start();
		return super.onContextItemSelected(item);
	}
	
	/**
	 * One row per folder; getItem yields the path of the folder's first photo, which serves as its
	 * thumbnail.
	 */
	class MyPhotoAdapter extends BaseAdapter {

		LayoutInflater li;
		public MyPhotoAdapter() {
			li = LayoutInflater.from(getActivity());
			pathList.clear();
			// The camera folder is added first; the other keys follow in HashMap iteration order,
			// so their order is not fixed between loads.
			pathList.add(DCIM_PAHT);
			Set<String> paths = photos.keySet();
			Iterator<String> it = paths.iterator();
			while (it.hasNext()) {
				String tmpItem = it.next();
				// Skips the camera folder, since it was already added as row 0.
				if (!tmpItem.equals(DCIM_PAHT)) {
					pathList.add(tmpItem);
				}
			}
		}
		@Override
		public int getCount() {
			return pathList.size();
		}
		
		@Override
		public Object getItem(int position) {
			// Returns null when a folder key has no list, which pageImgLoad skips; otherwise it
			// returns the first photo's path.
			return pathList.get(position) != null 
					&& null != photos.get(pathList.get(position)) ? 
							photos.get(pathList.get(position)).get(0).filePath : null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int positaion, View view, ViewGroup parent) {
			ViewHolder vh;
			if (view == null) {
				view = li.inflate(R.layout.mygallery_cell, null);
				vh = new ViewHolder();
				
				vh.rl = (RelativeLayout) view.findViewById(R.id.mygallery_cell_rl);
				vh.icon = (ImageView) view.findViewById(R.id.mygallery_cell_img);
				vh.title = (TextView) view.findViewById(R.id.mygallery_cell_name);
				vh.size = (TextView) view.findViewById(R.id.mygallery_cell_size);
				
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			String info = pathList.get(positaion);
			AQuery aq = new AQuery(view);
			// The title is the last path segment, so "/sdcard/DCIM/Camera" shows as "Camera".
			vh.title.setText(info.substring(info.lastIndexOf("/") + 1));
			
			ArrayList<PhotoInfo> infos = photos.get(info);
			
			if (null != infos && infos.size() > 0) {
				String filePath = infos.get(0).filePath;
				// Only the caches are read here; a missing thumbnail shows a placeholder until
				// loadImage decodes it and posts REFRESH1.
				Bitmap btm = getBitmapFromCache(filePath);
				if (btm != null) {
					vh.icon.setImageBitmap(btm);
				} else {
					vh.icon.setImageResource(R.drawable.ems_file);
				}
				// The count shown is the number of photos grouped under this folder.
				vh.size.setText(String.valueOf(infos.size()));
			} else {
				// 默认图片
				aq.id(vh.icon).image(R.drawable.icon);
				vh.size.setText("0");
			}
			
			return view;
		}
		
		class ViewHolder {
			RelativeLayout rl;
			ImageView icon;
			TextView title;
			TextView size;
		}
	}
	
	/**
	 * Stores its list in the outer field subLists, which pageImgLoad reads to bound the grid
	 * range.
	 */
	class SubPhotoAdapter extends BaseAdapter {

		LayoutInflater li;
		public SubPhotoAdapter(ArrayList<PhotoInfo> list) {
			li = LayoutInflater.from(getActivity());
			subLists = list;
		}

		@Override
		public int getCount() {
			return null == subLists ? 0 : subLists.size();
		}
		
		@Override
		public Object getItem(int position) {
			// Returns a file path, which pageImgLoad casts to String and passes to loadImage.
			return subLists.get(position).filePath;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int positaion, View view, ViewGroup parent) {
			ViewHolder vh;
			if (view == null) {
				view = li.inflate(R.layout.mysubgallery_cell, null);
				vh = new ViewHolder();
				
				vh.icon = (ImageView) view.findViewById(R.id.mysubGallery_img);
				
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			PhotoInfo info = subLists.get(positaion);
			String filePath = info.filePath;
			vh.icon.setImageResource(R.drawable.ems_file);
			Bitmap btm = getBitmapFromCache(filePath);
			if (btm != null) {
				vh.icon.setImageBitmap(btm);
			} else {
				vh.icon.setImageResource(R.drawable.ems_file);
			}
			
			return view;
			
		}
		class ViewHolder {
			ImageView icon;
		}
	}
	
	// 从可见范围前 3 项开始加载缩略图
	private void pageImgLoad(Adapter adapter,int start_index,int end_index) {
		// Starts three items before the first visible one, but not below 0; a start of 10 gives 7,
		// and a start of 2 gives 0.
		int index = start_index - 3;
		if (index < 0) {
			index = 0;
		}
		// An end within 3 of the list size is extended to the size; with 20 folders, an end of 18
		// becomes 20, while 15 on a 40-item list stays 15.
		if (adapter instanceof MyPhotoAdapter && end_index + 3 >= pathList.size()) {
			end_index = pathList.size();
		} else if (adapter instanceof SubPhotoAdapter && end_index + 3 >= subLists.size()) {
			end_index = subLists.size();
		}
		
		for (int i = index; i < end_index;i ++) {
			// Each adapter's getItem returns a file path or null.
			final String curr_item = (String) adapter.getItem(i);
			if (curr_item != null) {
				loadImage(curr_item);
			}
		}
	} 
	
	private void loadImage(final String info) {
		pool.submit(new Runnable() {
			
			@Override
			public void run() {
				
				// 加载图片
				// 已在缓存中则跳过
				if (null != getFromFirstLevelCache(info) 
						|| null != mSecondLevelCache.get(info)) {
					return;
				}
				
				FileInputStream fs = null;
				
				try {
					
					BitmapFactory.Options option = new BitmapFactory.Options();
					
					/* 不去真的解析图片，只是获取图片的头部信息，包含宽高等 */
					option.inJustDecodeBounds = true;
					
					// A bounds-only decode fills outWidth and outHeight without allocating pixels.
					BitmapFactory.decodeFile(info, option);
					
					// Both sides must exceed a threshold; 1200x900 fails the first test but passes
					// the second, giving 10, while 3000x150 matches none and decodes at full size.
					if (option.outWidth > 1000 && option.outHeight > 1000) {
						option.inSampleSize = 5 * 5;
					} else if (option.outWidth > 800 && option.outHeight > 800) {
						option.inSampleSize = 2 * 5;
					} else if (option.outWidth > 600 && option.outHeight > 600) {
						option.inSampleSize = 6;
					} else if (option.outWidth > 400 && option.outHeight > 400) {
						option.inSampleSize = 2 * 2;
					} else if (option.outWidth > 200 && option.outHeight > 200) {
						option.inSampleSize = 2;
					}
					
					option.inPurgeable = true;
					option.inInputShareable = true;
					option.inDither = false;
					
					/* 解析到内存 */
					option.inJustDecodeBounds = false;
					
					try {
						fs = new FileInputStream(new File(info));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}

					// The second decode reads through the descriptor of a fresh stream, which the
					// finally block closes.
					Bitmap drawable = BitmapFactory.decodeFileDescriptor(
							fs.getFD(), null, option);
					
					// The pool's threads and the UI thread share the access-ordered map.
					synchronized (mFirstLevelCache) {
						mFirstLevelCache.put(info, drawable);
					}
					
					// Refreshes whichever level is showing, so the new thumbnail replaces its
					// placeholder.
					if (subPage) {
						mHandler.sendEmptyMessage(REFRESH2);
					} else {
						mHandler.sendEmptyMessage(REFRESH1);
					}
					
				} catch (Exception e) {
					throw new RuntimeException(e);
				} finally {
					if (fs != null) {
						try {
							fs.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}
	
	/**
	 * Checks the strong cache first, then the soft cache; it returns null when neither holds a
	 * live bitmap.
	 */
	public Bitmap getBitmapFromCache(String url) {
		Bitmap bitmap = getFromFirstLevelCache(url);
		if (bitmap == null) {
			bitmap = getFromSecondLevelCache(url);
		}
		return bitmap;
	}
	
	private Bitmap getFromFirstLevelCache(String url) {
		synchronized (mFirstLevelCache) {
			final Bitmap bitmap = mFirstLevelCache.get(url);
			if (bitmap != null) {
				// Re-inserting the entry moves it to the most-recently-used end, so it is evicted
				// last.
				mFirstLevelCache.remove(url);
				mFirstLevelCache.put(url, bitmap);
			}
			return bitmap;
		}
	}
	
	private Bitmap getFromSecondLevelCache(String url) {
		Bitmap bitmap = null;
		SoftReference<Bitmap> softReference = mSecondLevelCache.get(url);
		if (softReference != null) {
			bitmap = softReference.get();
			if (bitmap == null) {
				// The collector cleared this bitmap, so the entry is dropped; a later loadImage
				// can then decode it again.
				mSecondLevelCache.remove(url);
			}
		}
		return bitmap;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		isLive = false;
		// Frees the cached bitmaps on a separate thread so onDestroy returns at once.
		new Thread(mDestroyCache).start();
	}

	Runnable mDestroyCache = new Runnable() {

		@Override
		public void run() {
			Log.e("H3c","recyele start..");
			// clear the cache
			try {
				// A concurrent change to the map during iteration is caught and logged; the
				// finally block still clears the first level.
				for (Bitmap bmp : mFirstLevelCache.values()) {
					if (bmp != null) {
						bmp.recycle();
					}
				}
			} catch (Exception e) {
				Log.e(getClass().getName(),"concurrentModify:"+e);
			} finally {
				mFirstLevelCache.clear();
			}
			for(SoftReference<Bitmap> sbmp : mSecondLevelCache.values()) {
				if (sbmp != null && sbmp.get() != null) {
					// Recycles only the soft entries whose bitmaps are still reachable.
					sbmp.get().recycle();
				}
			}
			mSecondLevelCache.clear();
			Log.e("H3c","recyele done..");
		}
		
	};
	
	/**
	 * Starts the same cache teardown that onDestroy runs.
	 */
	public void recycleBitmap() {
		new Thread(mDestroyCache).start();
	}
	
}
